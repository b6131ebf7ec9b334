/*
 * Shows one playlist of audio tracks in a RecyclerView with a transport bar (play, pause,
 * previous, next, shuffle, repeat, seek bar) and drives playback through a bound AudioService. The
 * playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by Audio286073_PlaylistManager. That service takes and returns playlists through its
 * static slot and reports back by broadcasts that PlaylistManagerReceiver handles. Playback
 * changes reach the screen through AudioServiceReceiver broadcasts and a one-second
 * progressUpdater poll. Shuffle and repeat modes persist in the "com.lorririx.myapps.AudioActivity"
 * preferences and are copied into both the activity's playlist and the service's. A per-track
 * context menu sets sounds through SetRingtoneService after a permission chain carried in
 * pendingRequest/pendingRequestArg, shares, shows a track-info dialog and drives
 * AudioCacheService; binding and receivers live from onStart to onStop.
 */
package com.lorririx.myapps;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio286073 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getThemeIndex, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int themeIndex = -1;
    /**
     * Vertical scroll offset of the track-info dialog; onSaveInstanceState captures it and
     * onPrepareDialog restores it with a posted scrollTo, while showTrackInfo resets it to 0 for a
     * new item.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the dialog-2 contents that setTrackInfo fills; they survive
     * recreation through the saved bundle, and onPrepareDialog hides any section whose string is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null from the context-menu choice until showTrackInfo
     * runs, and saved as "GettingTrackInfo" so a recreated activity can restart the fetch when
     * dialog 3 is prepared again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task for the info dialog; the progress dialog's cancel listener and onDestroy
     * cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    private int toolbarColor;
    /**
     * Last text put in the title view; kept so it can be restored after recreation and compared
     * against R.string.no_track when playback stops.
     */
    private String statusText;
    /**
     * Display rotation read in onCreate; stays -1 if no display was returned.
     */
    private int lastRotation;
    /**
     * True only for a launch without saved state; whichever of onServiceConnected or refreshList
     * first has both a playlist and a service auto-plays track 0 and clears it, so the auto-start
     * happens at most once.
     */
    private boolean initialLaunch;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a sound assignment
     * waiting on a permission step; -1 in either means nothing is pending, and every exit path of
     * the permission chain resets both.
     */
    private int pendingRequest = -1;
    private int pendingRequestArg = -1;
    private boolean serviceBound = false;
    /**
     * Taken from the binder's serviceReference when the connection arrives; null before that and after
     * onDestroy, so every use is null-checked.
     */
    private AudioService audioService;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the controls; applyToolbarTheme recomputes both, and the shuffle and repeat icons
     * use activeColor when their mode is on and inactiveColor when off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Guards onStart against issuing a second bindService while the first connection has not
     * arrived yet; onStop clears it together with serviceBound.
     */
    private boolean serviceStarted = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private Playlist playlist;
    /**
     * Phase of the elapsed-time blink; flipped on every BlinkController tick.
     */
    private boolean timeBlinkOn = false;
    private BlinkController progressBlinker;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * The receivers are non-null exactly while registered, between onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private PlaybackSyncTask syncTask;
    /**
     * True while the track-info dialog (id 2) is open; either way of closing it clears the flag.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Uri of the last live stream whose info fetch failed; isNewStreamUri uses it so the same stream
     * is not fetched again, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadStreamUri;
    /**
     * Whether the track arrays describe a playlist that must be expanded by the playlist manager;
     * set in onCreate or restored from the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefresh;
    /**
     * Records a refresh-progress request made before refreshMenuItem existed, so
     * onCreateOptionsMenu can apply it once the menu is built.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; dialog
     * changes from fetch callbacks go through it.
     */
    private final Handler handler;
    private CacheServiceConnection cacheServiceRef;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Polls the service every second while playing; see the constructor.
     */
    private Runnable progressUpdater;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;

    /**
     * The constructor only builds the callbacks; each captures this activity, and the service
     * connections take effect once onStart or playTrackAt binds with them.
     */
    public Audio286073() {
        // Each tick of progressBlinker swaps the elapsed-time view between VISIBLE (0) and
        // INVISIBLE (4), so while paused the time flashes; the pace is set inside BlinkController.
        this.progressBlinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (timeBlinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    timeBlinkOn = !timeBlinkOn;
                }
            }
        });
        this.handler = new Handler();
        this.lastRotation = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is expected to be a ServiceBinder whose serviceReference holds the running
                // service.
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                // Refresh the seek bar first so position, duration and buttons reflect the service
                // as soon as it is bound.
                updateSeekBar();
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                // Reconciles the two playlists: a non-empty service list that is the same playlist
                // replaces the activity's instance so index and state follow what is playing; an
                // empty or missing service list receives ours; a different non-empty list is left
                // untouched.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            // Resetting retries and switching auto-play off keeps the service from
                            // starting on its own just because it got a playlist.
                            audioService.playlistErrorCount = 0;
                            audioService.setPlayWhenLoaded(false);
                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playlistErrorCount = 0;
                        audioService.setPlayWhenLoaded(false);
                    }

                    // The first-launch auto-play happens here only when the playlist was already
                    // loaded before the connection arrived; otherwise refreshList does it once the
                    // list shows up. Either way it needs a stopped service, or one paused on
                    // another playlist.
                    if (initialLaunch) {
                        if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                            playTrackAt(0);
                        }
                        initialLaunch = false;
                    }
                }

                updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Runs on the seek bar's queue; a position of -1 from the service shows "0:00" in
                // the text.
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormat.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }

                        // The poll reschedules itself only while playing, so pausing or stopping
                        // ends the loop until updateSeekBar posts it again.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // As soon as the cache service is bound it loads this activity's cache file,
                // "Audio286073_cache.dat".
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheServiceBound = true;
                audioCacheService.queueFile("Audio286073_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheServiceBound = false;
                // Disconnection also drops cacheServiceRef.
                cacheServiceRef = null;
            }
        };
    }

    /**
     * Builds the share text for one item and wraps it in R.string.listening_to; for title "T",
     * artist "A", album "B" and no year the inner text is "T (A, B)", with the uri appended after
     * a space when hasShareableUrl is true.
     */
    private String describeItem(AudioItem item) {
        String description;
        if (item != null) {
            description = item.title;
            // With no title the text is just the uri, or empty when there is none; the details in
            // parentheses are added only when at least one of artist, album or year is non-empty.
            if (description != null && description.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined by ", " in the fixed order artist, album, year; for example
                // only a year "Y" gives "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = description + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    description = details + ")";
                }

                if (item.hasShareableUrl()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }

                    description = description + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    description = item.uri;
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }

        // The result always passes through the formatted resource, so even an empty description
        // becomes the resource text with an empty argument.
        return this.getString(R.string.listening_to, description);
    }

    // Request codes: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
    private void requestSoundPermission(int requestCode, int itemIndex) {
        // The choice is stored before anything else so the permission callbacks, which receive
        // only the request code, can recover the track index.
        this.pendingRequest = requestCode;
        this.pendingRequestArg = itemIndex;
        // A return of 0 is PERMISSION_GRANTED; without storage write access the request is either
        // explained first or requested directly, with the request code passed through to
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE; the request code is read back
                            // from pendingRequest, which still holds the value stored above.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio286073.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                break;
                            // -2 is BUTTON_NEGATIVE; declining, any other button and cancelling
                            // all clear the pending choice so a later result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingRequestArg = -1;
                                break;
                            default:
                                pendingRequest = -1;
                                pendingRequestArg = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingRequestArg = -1;
                    }
                };
                this.showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Already granted: request codes 1, 2, 3 become sound types 1, 2, 4, the only values
            // setAsSound and getSoundTypeName accept.
            switch (requestCode) {
                case 1:
                    this.setAsSound(itemIndex, 1);
                    break;
                case 2:
                    this.setAsSound(itemIndex, 2);
                    break;
                case 3:
                    this.setAsSound(itemIndex, 4);
                    break;
                default:
                    break;
            }

            this.pendingRequest = -1;
            this.pendingRequestArg = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON if it is no older than maxAgeMillis; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver
     * expand the playlist from resources.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.lorririx.myapps.Audio286073.PlaylistManager.action.LOAD", null, this, Audio286073_PlaylistManager.class);
        intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", "Audio286073_playlist.json");
        intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the dialog strings from a stream reply; both null and the object StreamInfo.empty()
     * returns (compared by reference) fall to the title-only branch with no stream section.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty stream title is placed two line breaks below the item title, so the
            // dialog shows the item name and then what the stream is playing.
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            String status = this.getString(R.string.metadata_status_online);
            // A status of 0 shows the offline text; any other value shows online.
            if (info.streamStatus == 0) {
                status = this.getString(R.string.metadata_status_offline);
            }

            this.trackInfoShoutcast = status + lineSeparator
                    + this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                    + this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                    + this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                    + this.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared here, so onPrepareDialog hides those sections
        // for every item shown through this path.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called from fetch callbacks; it clears the task and pending item at once, and posts the
     * dialog switch so it runs on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds a fresh one and runs onPrepareDialog again.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable the button already shows.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the activity's playlist and to the service's playlist separately, because
     * they can be different objects.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is reshuffled only when there is no activity list or isSameInstance
            // says the two orders differ, after the activity's own list was shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isSameInstance(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        // Stored by enum name with a synchronous commit, so getShuffleMode can read it back
        // through valueOf right away.
        SharedPreferences preferences = this.getSharedPreferences("com.lorririx.myapps.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The service takes the mode through its setter while the activity's playlist field is written
     * directly; the preference is what getRepeatMode reads later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences preferences = this.getSharedPreferences("com.lorririx.myapps.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The callers' click listeners tell the buttons apart by the which code and their cancel
     * listener covers dismissal without a button, so every way out of the dialog acts on or clears
     * pendingRequest.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when the service is playing and
     * its playlist is this activity's, so playback of another list still offers play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static with the activity passed in so PlaybackSyncTask can call it; true only when the cache
     * service is bound, the uri is non-empty and a file exists at the cache path for that uri.
     */
    static boolean isCachedFile(Audio286073 activity, String uri) {
        return activity.audioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.audioCacheService.getPath(uri)).exists();
    }

    /**
     * True for any non-null uri other than the last failed one, so a stream that failed once shows
     * empty info without another network fetch; a null uri gives false.
     */
    private boolean isNewStreamUri(String uri) {
        return uri != null && !uri.equals(this.lastBadStreamUri);
    }

    /**
     * Positive opens the system write-settings screen for this package with request code 50;
     * onActivityResult re-checks the permission and, if granted, continues with
     * requestSoundPermission using the stored code and index.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequest = requestCode;
        this.pendingRequestArg = itemIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorririx.myapps"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequest = -1;
                        pendingRequestArg = -1;
                        break;
                    default:
                        pendingRequest = -1;
                        pendingRequestArg = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingRequestArg = -1;
            }
        };
        this.showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the track that is
     * playing; callers set this.playlist to the same list just before calling.
     */
    private void applyPlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkConsistency();
                // When the service holds a different playlist altogether the method returns
                // without touching it; otherwise it locates the playing track in the new list.
                if (!currentPlaylist.isSameInstance(this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // The service list's own index is trusted only when its item equals the
                    // service's current item; otherwise the current item is searched in the new
                    // list by item, then by uri, so a track at index 3 of the old list and 5 of
                    // the new one yields 5.
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = playlist.indexOfItem(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's index as it was.
                    if (playlist.isValidIndex(currentTrack)) {
                        playlist.setCurrentIndex(currentTrack);
                    }
                }

                // The new list takes over the service's playback state so row icons keep showing
                // the track as playing or paused.
                playlist.playbackState = this.audioService.getPlaybackState();
            }

            // Reached also when the service has no playlist yet; it then simply receives the new
            // one with a retry count of 0.
            this.audioService.setPlaylist(playlist);
            this.audioService.playlistErrorCount = 0;
        }
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast is created on first use and its
     * text replaced.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means no explicit color: the active tint then comes from the text color of the
     * toolbar theme, if the theme attribute resolves.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.activeColor = color;
        }

        // The inactive tint starts equal to the active one and is replaced by a theme-derived
        // variant only when a toolbar theme exists.
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }

        // Play, pause, previous, next, title and both times get the active tint; shuffle and
        // repeat start inactive until updateModeIcons sets them by mode.
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    // soundType: 1 = ringtone, 2 = notification sound, 4 = alarm sound.
    private void setAsSound(int index, int soundType) {
        // Checks run in order: external storage mounted, a playlist, a valid index, not a live
        // stream, and a phone radio for ringtones; each failure shows a long toast naming the
        // reason.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String message = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneRadio() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the sound type;
                        // its outcome comes back as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.lorririx.myapps.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.lorririx.myapps.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.lorririx.myapps.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this one.
     */
    private void setTotalTime(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Plays one track by index: the activity list moves to it, then the service gets the list and
     * a play intent carrying TRACK_INDEX.
     */
    private void playTrackAt(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        // The item is read from the adapter, whose positions match playlist indexes; with no
        // adapter yet, or no bound service, nothing is played.
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playlistErrorCount = 0;
            this.audioService.setPlayWhenLoaded(false);
            // Sent through startService so the service keeps playing after this activity unbinds.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lorririx.myapps.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes updateSeekBar take the now-playing text from
            // the service, since it sets the title only while titleView is null.
            this.titleView = null;
            // Not bound yet: binding now lets onServiceConnected refresh the controls; already
            // bound: refresh at once.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only 1, 2 and 4; anything else throws IllegalArgumentException, which is why request
     * code 3 is turned into 4 before reaching setAsSound.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 4:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * statusText is stored even when no title view exists yet, so the text survives to the next
     * save and restore.
     */
    private void setTitleText(String titleText) {
        this.statusText = titleText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(titleText);
        }
    }

    /**
     * Re-expands the playlist from the resource arrays: an empty builder with path, modes and
     * owner is put in the manager's static slot, and the service fills it from the four arrays and
     * saves the JSON afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorririx.myapps.Audio286073.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio286073_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio286073/playlist_772035_712673_286073";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio286073_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio286073_track_files);
        intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio286073_track_titles);
        intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio286073_track_descriptions);
        intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio286073_track_types);
        intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", "Audio286073_playlist.json");
        intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so row views are
     * reused.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                AudioListAdapter adapter =
                        new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio286073);
                this.recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Restores the scroll position that saveListPosition stored under "listIndex" in this
            // activity's own preferences, 0 if none.
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.initialLaunch && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||: auto-play starts when the service is stopped, or when
                // it is paused on a different playlist; anything already playing is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }

                // Cleared once playlist and service both exist, whether or not playback was
                // started.
                this.initialLaunch = false;
            }
        }
    }

    /**
     * The stored name must be a RepeatMode constant as written by setRepeatMode; the default is
     * OFF, and the fallbacks below apply only if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.lorririx.myapps.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup for shuffle under "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.lorririx.myapps.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
     * playlist's state name and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the service's playlist is the same
     * playlist; most playback controls and broadcasts are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the check always passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Forces the time view back to VISIBLE, since stopping mid-blink could otherwise leave it
     * hidden.
     */
    private void stopBlinking() {
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE; a missing TelephonyManager counts as having a radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With no menu item yet the request is remembered in progressWhenReady and applied by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Zeroes the bar and the elapsed text, looking the bar up again if onStop dropped it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * The bar is looked up on every call because onStop clears the field; it is enabled only while
     * the service is playing this activity's playlist.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // With a track loaded the maximum comes from the duration, and the title is filled
                // from the service only when no title view is cached (see playTrackAt).
                if (this.audioService.isTrackLoaded()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormat.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormat.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // Starts the once-per-second poll only while playing; the poll stops itself
                    // when playback stops.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list; the
                        // elapsed text follows the thumb in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Button visibility follows the service each time the bar is refreshed.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static slot and asks it to write the JSON; the
     * SAVED broadcast that follows needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorririx.myapps.Audio286073.PlaylistManager.action.SAVE", null, this, Audio286073_PlaylistManager.class);
        intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", "Audio286073_playlist.json");
        Audio286073_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    /**
     * Both icons follow the stored preferences rather than the playlist objects.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            this.playTrackAt(position);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Group ids carry the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
        // item ids carry the track position; onContextItemSelected decodes both.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the feature flag and a phone radio, matching the check
            // setAsSound repeats.
            if (this.ringtoneEnabled && this.hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio286073_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the static checker shared by all instances.
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission; the result code is ignored and the permission is checked
        // directly.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Continues with the storage step only when both the code and the index were kept;
                // denial clears them.
                if (this.pendingRequest != -1 && this.pendingRequestArg != -1) {
                    this.requestSoundPermission(this.pendingRequest, this.pendingRequestArg);
                }
            } else {
                this.pendingRequest = -1;
                this.pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands the activity's playlist to the service and starts at its current
                    // index, or 0 with no playlist, with PLAYER_TYPE 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playlistErrorCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.lorririx.myapps.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorririx.myapps.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this list; otherwise
                // they just move the activity list's index and redraw rows, so the selection
                // changes without sound.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
                // playlist field.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 marks an item that is not about a track, which the base class handles.
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Each sound entry first checks the write-settings grant; with it the storage
                    // step runs at once and the break skips the write-settings request, without it
                    // that request runs and resumes later through onActivityResult.
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSoundPermission(1, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSoundPermission(2, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestSoundPermission(3, itemId);
                            break;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                case 4:
                    // Shares describeItem's text as plain text through ACTION_SEND; a missing
                    // playlist or item shows a toast and sends nothing.
                    if (this.shareEnabled) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String description = this.describeItem(item);
                                String shareText = description.length() == 0
                                        ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeIndex))
                                        : description;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.trackType.isLiveStream();
                            // The item is stored before showDialog(3), whose onPrepareDialog reads
                            // pendingTrackItem to start the right fetch.
                            this.pendingTrackItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        // Groups 11 and 12 download a cacheable non-stream item, 11 with auto-play
                        // and 12 without; they call the bound cache service directly, otherwise
                        // they send an intent so the service starts and does it.
                        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.lorririx.myapps.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorririx.myapps.extra.FROM_URI", item.uri);
                                intent.putExtra("com.lorririx.myapps.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.trackType.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, false);
                                break;
                            }

                            Intent intent = new Intent("com.lorririx.myapps.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorririx.myapps.extra.FROM_URI", item.uri);
                            intent.putExtra("com.lorririx.myapps.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrackAt(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrackAt(itemId);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop apply only when the chosen row is the current track of the
                    // list the service is playing.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playlistErrorCount = 0;
                        this.audioService.setPlayWhenLoaded(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playlistErrorCount = 0;
                        this.audioService.setPlayWhenLoaded(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // Restart seeks to 0 when the row is playing and resets the stored cache
                        // position either way, when a cache service is bound; rows are redrawn
                        // only if something changed.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playlistErrorCount = 0;
                            this.audioService.setPlayWhenLoaded(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete removes the cached file through the bound service, or by a DELETE
                    // intent when it is not bound.
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(item.uri);
                                break;
                            }

                            Intent intent = new Intent("com.lorririx.myapps.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorririx.myapps.extra.FROM_URI", item.uri);
                            this.startService(intent);
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class and its answer is returned as is; every
                    // handled group reports true.
                    return super.onContextItemSelected(menuItem);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio286073_activity_title);
        // The controls come from a ViewStub; if inflation returns nothing the stub is hidden with
        // GONE (8).
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since the recycler view is used below without a
        // null check.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1) {
            this.themeIndex = AppUtils.getThemeIndex(this);
        }

        boolean trackInfoPending;
        // A saved bundle restores the track-info dialog state, the title text and the refresh
        // flags; trackInfoPending is true when a fetch was in progress or the dialog was open.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = this.pendingTrackItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Only a launch without saved state counts as initial, so rotation does not restart
        // playback at track 0.
        this.initialLaunch = savedInstanceState == null;
        // First start of the playlist manager: an expandable list is loaded from JSON with a
        // 24-hour limit (86400000 ms), or with 0 when the info dialog was involved; otherwise the
        // list is built from the resource arrays right here and shown.
        if (!Audio286073_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio286073_track_types, R.array.Audio286073_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                this.startPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio286073/playlist_772035_712673_286073";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio286073_track_files,
                        R.array.Audio286073_track_titles, R.array.Audio286073_track_descriptions,
                        R.array.Audio286073_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            // Manager already started: a fresh launch recomputes the flags that a restore would
            // have supplied, and an expansion still running shows the refresh progress.
            if (savedInstanceState == null) {
                this.needRefresh = this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio286073_track_types, R.array.Audio286073_track_files);
            }

            if (Audio286073_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // 3 is STREAM_MUSIC, so the hardware volume keys adjust media volume while this screen is
        // shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setupContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes the tints come from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Dialog 2 is the track-info view, inflated once per dialog build and kept in
                // trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Dialog 3 is the indeterminate progress shown while fetching; cancelling it
                // aborts the task and removes the dialog so the next showDialog(3) builds and
                // prepares a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with SHOW_AS_ACTION_ALWAYS (2) and given the
        // share icon.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; keeping its reference here lets a
        // deferred progress request be applied now.
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The player service is unbound in onStop; here the info task is cancelled and the service
        // reference dropped.
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh first saves the scroll position, then re-expands the playlist from
                // resources.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText = "";
                // Share text prefers the service's now-playing text, skipping the no-track
                // placeholder string, and appends a shareable uri; with no track it describes the
                // playlist's current item, and if all that is empty it names the app.
                if (this.audioService != null && this.audioService.isTrackLoaded()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }

                String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeIndex))
                        : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle entries apply the mode but report false, so the base class also sees
                // them.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Anything not handled here goes to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause keeps the scroll position and playback index even if the process is
        // later killed.
        this.saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 shows each of the artist, album, year, stream and description sections
        // (heading, divider, text) only when its string is non-empty.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title is replaced by the no-title resource rather than hiding the
                    // section.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description text has been
                            // laid out, otherwise the offset could be clipped.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for the pending item each time it is prepared, including
            // after recreation restores pendingTrackItem.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams are fetched as HTML only when the uri is not the last failure; a
                // failure records the uri and shows the dialog without stream details.
                if (item.trackType.isLiveStream()) {
                    if (this.isNewStreamUri(item.uri)) {
                        this.pendingTrackItem = item;
                        HtmlFetchTask.ItemListener streamListener = new HtmlFetchTask.ItemListener() {
                            @Override
                            public final void onLookupResult(StreamInfo result) {
                                if (result != null) {
                                    showTrackInfo(item, result);
                                } else {
                                    lastBadStreamUri = item.uri;
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            }
                        };
                        HtmlFetchTask fetchTask = new HtmlFetchTask(streamListener);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    // For non-stream items the listener ignores the task's result, so the dialog
                    // shows only the item title and description.
                    TrackInfoCallback metadataListener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataListener);
                        this.trackInfoTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Assets are opened under the playlist folder when one is set: folder
                            // "music" and uri "a.mp3" give "music/a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataListener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        showToast(getString(R.string.error_could_not_get_selected_item));
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the shuffle and repeat submenu entries from the stored preferences each
                // time the menu is shown.
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // A first grant result of 0 is PERMISSION_GRANTED; codes 1, 2, 3 map to sound
                // types 1, 2, 4 for the stored track index.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestArg, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestArg, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestArg, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending choice is cleared after every result, granted or not.
        this.pendingRequest = -1;
        this.pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are rechecked when the activity comes back: an expanded but
        // unsaved list is expanded again, a saved one is reloaded if no older than 24 hours.
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio286073_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        // These keys must match the ones onCreate reads back, including "LastBad7Html".
        outState.putString("LastBad7Html", this.lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog scroll offset is read only while the info dialog is open.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds only when not bound and no bind is already under way; the START action and
        // PLAYER_TYPE 0 create the service if needed, and onServiceConnected completes setup.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.lorririx.myapps.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorririx.myapps.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if none is live, with the DEFAULT category on its
        // filter, and onStop unregisters all three.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorririx.myapps.broadcast.STATE_CHANGED");
            filter.addAction("com.lorririx.myapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorririx.myapps.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorririx.myapps.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorririx.myapps.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorririx.myapps.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorririx.myapps.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorririx.myapps.Audio286073.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorririx.myapps.Audio286073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorririx.myapps.Audio286073.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorririx.myapps.Audio286073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorririx.myapps.Audio286073.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // On a first start the service is usually not bound yet, so the bar stays disabled until
        // onServiceConnected refreshes it.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist that has not been saved yet is written out before leaving.
        if (this.playlistExpandable && !Audio286073_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // Unbinding leaves a service started through startService running; clearing serviceStarted
        // lets the next onStart bind again.
        if (this.serviceBound || this.serviceStarted) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again, and the refresh progress
        // is hidden.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int colorSwatch, int textColor) {
        // -1 means no swatch; otherwise the controls bar takes the toolbar color, and the controls
        // are tinted with the text color, or theme-derived when it is -1.
        if (colorSwatch != -1) {
            this.toolbarColor = colorSwatch;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, the layout whose ids the rest of this class looks up.
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorririx.myapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorririx.myapps.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies playlists the manager produced; whether the service also gets the new list is
         * decided before this.playlist is replaced.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean assignToService = true;
            String action = intent.getAction();
            if ("com.lorririx.myapps.Audio286073.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // No service, or a service holding a different playlist, means the new list is not
                // assigned to it; a service with no playlist does get it.
                if (Audio286073.this.audioService == null
                        || Audio286073.this.audioService.getPlaylist() != null
                        && !Audio286073.this.audioService.getPlaylist().isSamePlaylist(Audio286073.this.playlist)) {
                    assignToService = false;
                }

                // The modes come from the preferences and override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = Audio286073.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio286073.this.getShuffleMode();
                Playlist loaded = Audio286073_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio286073.this.playlist = loaded;
                    Audio286073.this.playlist.repeatMode = repeatMode;
                    Audio286073.this.playlist.shuffleMode = shuffleMode;
                    // applyPlaylist carries the playing track over; the list is then shown, icons
                    // updated and saved again.
                    Audio286073.this.applyPlaylist(Audio286073.this.playlist);
                    Audio286073.this.refreshList();
                    Audio286073.this.updateModeIcons();
                    Audio286073.this.savePlaylist();
                    if (assignToService) {
                        Audio286073.this.audioService.setPlaylist(Audio286073.this.playlist);
                        Audio286073.this.audioService.playlistErrorCount = 0;
                    }

                    Audio286073.this.updateSeekBar();
                    // If the service is paused on this list, the elapsed time starts blinking
                    // right away.
                    if (Audio286073.this.audioService != null && Audio286073.this.isPlayingCurrentPlaylist()
                            && Audio286073.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio286073.this.startBlinking();
                    }
                }
            } else if ("com.lorririx.myapps.Audio286073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                Audio286073.this.expandPlaylist();
            } else if ("com.lorririx.myapps.Audio286073.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio286073.this.audioService == null
                        || Audio286073.this.audioService.getPlaylist() != null
                        && !Audio286073.this.audioService.getPlaylist().isSamePlaylist(Audio286073.this.playlist)) {
                    assignToService = false;
                }

                Playlist.RepeatMode repeatMode = Audio286073.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio286073.this.getShuffleMode();
                Playlist expanded = Audio286073_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio286073.this.playlist = expanded;
                    Audio286073.this.playlist.repeatMode = repeatMode;
                    Audio286073.this.playlist.shuffleMode = shuffleMode;
                    Audio286073.this.applyPlaylist(Audio286073.this.playlist);
                    Audio286073.this.refreshList();
                    Audio286073.this.updateModeIcons();
                    // Expansion already saved the file (SAVE_AFTER_EXPANDING), so no savePlaylist
                    // here; the refresh progress ends whether or not a list came back.
                    if (assignToService) {
                        Audio286073.this.audioService.setPlaylist(Audio286073.this.playlist);
                        Audio286073.this.audioService.playlistErrorCount = 0;
                    }
                }

                Audio286073.this.hideRefreshAction();
            } else if (!"com.lorririx.myapps.Audio286073.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorririx.myapps.Audio286073.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status needs a reaction, ending the refresh progress;
                // other statuses are ignored.
                String status = intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio286073.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another list's playback does not change this screen.
            String action = intent.getAction();
            if (Audio286073.this.isPlayingCurrentPlaylist()) {
                if ("com.lorririx.myapps.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.lorririx.myapps.extra.STATE");
                    intent.getIntExtra("com.lorririx.myapps.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button and resets the bar
                        // and time to zero.
                        case Preparing:
                            if (Audio286073.this.audioService != null) {
                                Audio286073.this.setTitleText(Audio286073.this.audioService.getNowPlayingText());
                            }

                            Audio286073.this.updatePlayPauseButtons(true);
                            Audio286073.this.stopBlinking();
                            if (Audio286073.this.seekBar != null) {
                                Audio286073.this.seekBar.setProgress(0);
                            }

                            Audio286073.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio286073.this.resetProgress();
                            Audio286073.this.updatePlayPauseButtons(false);
                            Audio286073.this.stopBlinking();
                            // On stop the title is cleared unless it already shows the no-track
                            // text.
                            if (Audio286073.this.statusText != null
                                    && !Audio286073.this.statusText.equals(Audio286073.this.getString(R.string.no_track))) {
                                Audio286073.this.setTitleText("");
                            }
                            break;
                        case Playing:
                            // Playing refreshes the whole bar, which also restarts the one-second
                            // poll.
                            Audio286073.this.updateSeekBar();
                            Audio286073.this.updatePlayPauseButtons(true);
                            Audio286073.this.stopBlinking();
                            break;
                        case Paused:
                            Audio286073.this.updatePlayPauseButtons(false);
                            Audio286073.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so their play or pause markers
                    // follow the service.
                    RecyclerView.Adapter adapter = Audio286073.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.lorririx.myapps.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio286073.this.seekBar != null) {
                        int position = intent.getIntExtra("com.lorririx.myapps.extra.SEEK_POSITION", 0);
                        Audio286073.this.seekBar.setProgress(position);
                        Audio286073.this.setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("com.lorririx.myapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.lorririx.myapps.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string; while the service is stopped and the
                    // title shows something else, the new text is blanked.
                    if (text != null && text.length() != 0) {
                        if (Audio286073.this.audioService != null
                                && Audio286073.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && Audio286073.this.statusText != null
                                && !Audio286073.this.statusText.equals(Audio286073.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio286073.this.getString(R.string.no_track);
                    }

                    Audio286073.this.setTitleText(text);
                } else if (!"com.lorririx.myapps.broadcast.TRACK_CHANGED".equals(action)
                        && "com.lorririx.myapps.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with the message, when one is supplied.
                    String errorMessage = intent.getStringExtra("com.lorririx.myapps.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio286073.this.setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the files on disk and the service's playback;
     * the activity field must be set before execute, since doInBackground reads it without a
     * check.
     */
    final class PlaybackSyncTask extends AsyncTask {

        Audio286073 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // With files not kept, or with the file gone, an entry marked cached is reset to not
                // cached.
                boolean keepFilesEnabled = CachePolicy.isKeepFilesEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, isCurrent is compared against
                    // AudioItem.empty() instead of the service's item.
                    AudioItem currentItem = playingThisPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;

                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheEntry = this.activity.audioCacheService.getItem(itemUri);
                                if (cacheEntry.downloaded && !(keepFilesEnabled && Audio286073.isCachedFile(this.activity, itemUri))) {
                                    this.activity.audioCacheService.setFlag(itemUri, false);
                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheEntry.status;
                                // With auto-download on, queued cacheable non-stream entries are
                                // downloaded without auto-play; entries still marked playing or
                                // streaming that are not the current track become STOPPED.
                                if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry is set to STREAMING or PLAYING while
                            // playing, or PAUSED while paused.
                            if (playingThisPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player service only the cached-file check runs.
                    int count = this.activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (this.activity.audioCacheService.hasItem(itemUri)
                                    && this.activity.audioCacheService.getItem(itemUri).downloaded
                                    && !(keepFilesEnabled && Audio286073.isCachedFile(this.activity, itemUri))) {
                                this.activity.audioCacheService.setFlag(itemUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.audioCacheService;
                }
                changed = false;
            }

            // Reports whether any entry changed, so onPostExecute knows whether to redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only for a task that was not cancelled and changed something while
            // the list is still present.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
