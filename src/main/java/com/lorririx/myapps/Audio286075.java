/*
 * Shows the audio playlist screen: a RecyclerView of tracks, transport buttons, a seek bar, and a
 * player service that it binds and drives. The playlist is either built straight from resource
 * arrays in onCreate, or requested from Audio286075_PlaylistManager, which answers through
 * broadcasts that PlaylistManagerReceiver turns into a new playlist. That new playlist is pushed
 * into the service by syncServicePlaylist. Commands go to the service as startService intents, and
 * its state, position and now-playing broadcasts come back through AudioServiceReceiver. The
 * shuffle and repeat modes are stored in shared preferences and copied into both the activity's
 * playlist and the service's playlist. Context-menu group ids choose the action: ringtone setting
 * behind two permission gates, sharing, the track info dialogs, or cache operations. The track info
 * lookups report to the twin classes Audio286075LookupListener (live stream), Audio286075MetadataListener
 * (tags), Audio286075ShowRunnable (asset that cannot be opened) and Audio286075ToastRunnable (no
 * pending item).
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio286075 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    private static boolean debugMode = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * The header colour from the last onToolbarSwatchReady call, painted behind the music
     * controls.
     */
    private int toolbarColor;

    /**
     * The last text passed to setTitleText, kept even when the title view is missing. It is saved
     * in instance state, and the Stopped and now-playing handlers compare it with the no_track
     * string.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
     * non-null after an unexpected disconnect. Nearly every caller checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. When it is null, download and delete requests fall back to intents
     * sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Cancelled with interruption in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog(2) and refilled in onPrepareDialog. onSaveInstanceState
     * reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the contents of the track info dialog. showTrackInfo fills them on
     * the main thread, and they are saved and restored so dialog 2 can be rebuilt after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means progress dialog 3 is in flight. It is
     * saved as the "GettingTrackInfo" parcelable, so a recreated activity knows a fetch was
     * pending and asks the playlist manager for a zero-age load.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch task. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The URL that isNewStreamUri compares against. A live stream whose URL equals it gets no new
     * fetch and goes straight to an empty info dialog.
     */
    volatile String lastBadStreamUri;
    /**
     * True when the resource arrays need expanding by the playlist manager. It picks the load path
     * in onCreate and onRestart, and it gates the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start, meaning no saved state. Whichever of onServiceConnected or
     * refreshAdapter first sees both a playlist and a service starts track 0 and clears the flag,
     * so autoplay happens at most once per launch.
     */
    private boolean refreshOnConnect;
    private boolean retainingConfig;

    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only when needRefreshAction kept the refresh item in the menu. While it is null, show
     * and hide requests only update progressPending.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a showRefreshAction call that arrived before the options menu existed;
     * onCreateOptionsMenu replays it. It is saved as "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. It is cleared by the dialog's button and cancel
     * listeners, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. After onServiceConnected it may be the very same object the
     * service holds, so index changes made through either reference are seen by both.
     */
    private Playlist playlist;
    private CacheServiceConnection cacheMonitor;
    /**
     * The view fields below are looked up lazily. onStop clears titleView and seekBar so the next
     * start finds them again, and playTrackAt clears titleView so that updateSeekBar reloads the
     * title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils, and it names the source in the
     * share fallback text.
     */
    int sourceId = -1;

    /**
     * pendingType and pendingIndex describe a ringtone request waiting on a permission: type 1 is
     * ringtone, 2 is notification and 3 is alarm, and the index is the track position. -1 in
     * either means nothing is pending, and every exit path of the permission flow resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * A single Toast is reused so that a new message replaces the old one instead of queueing.
     */
    private Toast toast = null;

    /**
     * accentColor and idleColor start with the same value and are replaced by applyToolbarColors.
     * Accent tints active controls, and idle tints shuffle and repeat when those modes are off.
     */
    private int accentColor = -536870913;
    private int idleColor = -536870913;

    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is issued, so onStart does not bind a second time while a connection is
     * still pending. onStop resets it together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * All menu flags are true here. Each one gates both adding its context item and acting on it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the
     * main thread. That is where the dialog work in showTrackInfo and onPrepareDialog has to
     * happen.
     */
    private final Handler mainHandler = new Handler();

    private int screenRotation = -1;

    /**
     * Reacts to binding the player service by reconciling playlists, because the service may
     * already hold a playlist from an earlier visit.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Called when the connection with the service is established
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            // Set before updateSeekBar so that later playTrackAt calls update the bar directly
            // instead of binding again.
            serviceBound = true;

            updateSeekBar();

            // A paused service is shown by blinking the current-time text; the receiver stops the
            // blink on any other state.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHelper != null)
                {
                    blinkHelper.start();
                }
            }

            // Three cases follow: if the service is empty, it receives our playlist without
            // autoplay; if it holds an equivalent playlist, we adopt the service's instance;
            // otherwise both are left as they are.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playlistErrorCount = 0;
                    audioService.setPlayWhenLoaded(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Adopting the service's object keeps the current index and playback state in
                    // one place. The adapter is re-pointed so the rows draw from the shared
                    // instance.
                    playlist = servicePlaylist;
                    audioService.playlistErrorCount = 0;
                    audioService.setPlayWhenLoaded(false);
                    AudioListAdapter adapter = (AudioListAdapter) playlistRecycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // On a fresh launch, connecting starts playback at the first track, once only, if
                // the service is stopped, or paused on another playlist.
                if (refreshOnConnect)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && playlist.isSamePlaylist(audioService.getPlaylist()) == false))
                    {
                        playTrackAt(0);
                    }
                    refreshOnConnect = false;
                }
            }

            // The icons always reflect the persisted modes, whatever the service reported.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * When connected, stores the cache service and queues the activity's cache data file with it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // Called when the connection with the service is established
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;
            cacheService.queueFile("Audio286075_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheMonitor = null;
        }
    };

    /**
     * Each run flips the current-time text between visible and invisible, so repeated runs make it
     * blink. It is started for Paused, and the other states stop it and force the text visible.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position every second. It reschedules
     * itself only while the service reports playing, so the loop ends on its own after pause or
     * stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the time text then shows
                    // "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. The title comes first, then whichever of artist, album
     * and year are present in parentheses, then the URL if the item shows it; the result is
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title, artist = item.artist, album = item.album, year = item.year;

            // Worked example: title "Song", artist empty, album "LP", year "1999" gives "Song (LP,
            // 1999)". Title "Song" with only artist "Ann" gives "Song (Ann)".
            if (title != null && title.length() > 0)
            {
                nowPlaying = title;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += " (";
                    if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasAlbum)
                        {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            nowPlaying += album;
                            if (hasYear)
                            {
                                nowPlaying += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }

                //url can be included even when title is provided
                if (item.hasShareableUrl())
                {
                    // The URL is joined with a single space, so "Song (Ann)" with URL u becomes
                    // "Song (Ann) u".
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else
            {
                // Without a title the URL alone is used, and with neither the nowPlaying argument
                // is empty.
                nowPlaying = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Second gate of the ringtone flow; write-settings has already been checked. The type doubles
     * as the permission request code, so onRequestPermissionsResult can tell which ringtone kind
     * to set and read the track from pendingIndex.
     */
    private void ensureStoragePermission(final int type, final int index)
    {
        pendingType = type;
        pendingIndex = index;

        // The request and index are stored before checking, because the permission and dialog
        // callbacks arrive later and read them from the fields.
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // we don't have permission
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // When Android wants a rationale, the user confirms first and the permission request
            // runs only on the positive button. Without a rationale the request is made directly.
            if (shouldShow)
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType equals type here, since it was just stored.
                                ActivityCompat.requestPermissions(Audio286075.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
                                break;

                            // Any button other than positive, and cancelling, abandons the request
                            // by clearing both pending fields.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else
            {
                // there won't be a dialog, so just request the permission
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // we already have permission, so just call the proper method
            switch (type)
            {
                // With permission already held, the type maps straight to its RingtoneManager
                // constant: 1 to RINGTONE, 2 to NOTIFICATION, 3 to ALARM.
                case 1:
                    setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared because the request was carried out synchronously above.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, no older than age milliseconds.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one makes
     * the receiver expand from resources.
     */
    private void startPlaylistLoad(long age)
    {
        // start the playlist loader
        Intent playlistIntent = new Intent("com.lorririx.myapps.Audio286075.PlaylistManager.action.LOAD", null, this, Audio286075_PlaylistManager.class);
        // The file name must match the one used by savePlaylist and expandPlaylist, or a load
        // would miss what was saved.
        playlistIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", "Audio286075_playlist.json");
        playlistIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.MAX_AGE_MILLISECS", age);

        startService(playlistIntent);
    }

    /**
     * Receives a fetch result and opens the info dialog. All dialog work is posted to the main
     * handler, so the result can be delivered from any thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Cleared first so a save during the post no longer records a pending fetch.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Dismisses and discards the progress dialog; removing it rather than
                    // dismissing lets the next showDialog(3) run onPrepareDialog and start a new
                    // fetch.
                    removeDialog(3);

                    // StreamInfo.empty() is compared by identity and means that no stream data was
                    // found.
                    if (info != null && info != StreamInfo.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        // With stream info, the title becomes the item title, a blank line, and
                        // then the stream's now-playing text, when that text exists.
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // The stream block is online or offline, followed by listener counts,
                        // peak, maximum and bitrate, each on its own line.
                        trackInfoShoutcast = (info.streamStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += newline + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared on this path, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // The first call builds the dialog in onCreateDialog; every call fills it in
                    // onPrepareDialog from the fields set above.
                    showDialog(2);

                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * Entry point for the stream-lookup listener Audio286075LookupListener: opens the info dialog for the
     * item on the given screen.
     */
    static void showTrackInfo(Audio286075 owner, AudioItem item, StreamInfo info)
    {
        owner.showTrackInfo(item, info);
    }

    /**
     * Applies a shuffle mode to our playlist and to the service's, persists it, and optionally
     * toasts. The menu items pass null so the change is silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        Playlist p = playlist;
        if (p != null)
        {
            p.shuffleMode = shuffleMode;

            // Switching to SHUFFLE reorders immediately; switching back to SEQUENTIAL only changes
            // the mode field.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                p.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean reshuffleNeeded = true;

                if (p != null)
                {
                    // A service playlist with the same tracks is not reshuffled again here; when
                    // it is the very same object, it was already shuffled through p.
                    if (servicePlaylist.isSameInstance(p))
                    {
                        // the service uses the same tracks, so no reshuffle is needed.
                        reshuffleNeeded = false;
                    }
                }

                if (reshuffleNeeded)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // save instance for recreation
        SharedPreferences sharedPreferences = getSharedPreferences("com.lorririx.myapps.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only changes the tint to accent; every other mode also resets the drawable and uses
     * the idle tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    break;

                // ONE_TRACK is the only mode with a different drawable, the repeat-one icon.
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to our playlist, persists it under "REPEAT_MODE",
     * updates the icon, and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // save instance for recreation
        SharedPreferences sharedPreferences = getSharedPreferences("com.lorririx.myapps.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Builds and shows a confirmation dialog. Callers' click listeners switch on BUTTON_POSITIVE
     * and treat every other button as a refusal; the cancel listener covers dismissal without a
     * button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A playing service counts as playing here only when it plays this screen's playlist, so
     * another playlist's playback still shows the play button. Exactly one of play and pause is
     * visible after this runs.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playing && isPlayingCurrentPlaylist() == false)
        {
            playing = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is connected, the URL is non-empty, and a file exists on
     * disk at the path the cache service gives for it.
     */
    private boolean hasCachedFile(String url)
    {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
    }

    /**
     * False for null and for the URL last recorded as bad; onPrepareDialog fetches live stream
     * info only when this is true.
     */
    private boolean isNewStreamUri(String uri)
    {
        return uri != null && uri.equals(lastBadStreamUri) == false;
    }

    /**
     * First gate of the ringtone flow, for devices where canWriteSettings is false. The positive
     * button opens the system write-settings screen with request code 50, and onActivityResult
     * then continues with ensureStoragePermission using the saved pending values.
     */
    private void requestWriteSettingsPermission(final int type, final int index)
    {
        pendingType = type;
        pendingIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app's package, or the settings screen
                        // opens for a different app.
                        intent.setData(Uri.parse("package:com.lorririx.myapps"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    // keeps the service's playlist in step with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // If the service's playlist is not equivalent to ours, it is replaced only when it is
        // isSamePlaylist with the new one; otherwise the service keeps its unrelated playlist. Callers assign
        // playlist to the new list before calling, so the equivalence test compares against the
        // new list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist previousPlaylist = audioService.getPlaylist();
            if (previousPlaylist != null)
            {
                Playlist.checkConsistency();

                if (previousPlaylist.isSameInstance(playlist) == false)
                {
                    if (previousPlaylist.isSamePlaylist(newPlaylist) == false)
                    {
                        return;
                    }

                    // make sure the current index of the new playlist points to the current item in the service
                    int index = previousPlaylist.getCurrentIndex();
                    if (index == -1 || AudioItem.isSameTrack(previousPlaylist.getItem(index), audioService.getCurrentItem()) == false)
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOfItem(currentItem);

                            // fall back to comparing by URL
                            if (index == -1)
                            {
                                // Falls back to matching by URL when item equality fails, for
                                // example after metadata changed.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Carries the service's playback state over, so the list marks the playing track
                // correctly.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Always installs the new list when the service exists, starting from index 0,
            // including when the service had no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playlistErrorCount = 0;
        }
    }

    private void showToast(String message)
    {
        // Null and empty messages are ignored, so callers can pass null to suppress the toast.
        if (message != null && message.length() > 0)
        {
            // a single toast is reused so that new text replaces the old immediately
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets accentColor and idleColor and tints the controls with them. A swatch text colour of -1
     * means none was supplied, so the accent comes from the toolbar theme's primary colour and
     * keeps its previous value when the theme attribute is missing.
     */
    private void applyToolbarColors(int swatchTextColor)
    {
        if (swatchTextColor == -1)
        {
            int resId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else
        {
            accentColor = swatchTextColor;
        }

        // Idle starts equal to accent; the theme's secondary colour replaces it, with accent
        // passed along as the fallback.
        idleColor = accentColor;

        int resId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            idleColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }

        ImageView image;

        image = (ImageView) findViewById(R.id.play);
        if (image != null)
        {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
        {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text;

        text = (TextView) findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(accentColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(accentColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null)
        {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null)
        {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat are tinted idle here, whatever their mode; updateShuffleIcon and
        // updateRepeatIcon set the mode-specific tint.
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            image.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            image.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(accentColor);
        }
    }

    /**
     * Hands one track to SetRingtoneService after checking that external storage is mounted, the
     * playlist and item exist, the item is not a live stream, and ringtone-type requests come from
     * a device with a phone. Each failed check shows its own long toast instead.
     */
    private void setRingtoneForItem(int index, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // run the manager to set the ringtone
            AudioItem item = null;

            if (playlist != null)
            {
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    if (item.trackType.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean isPhone = hasPhoneService();
                        boolean handled = false;

                        // Only TYPE_RINGTONE needs a phone; notification and alarm sounds are
                        // still allowed on devices without one.
                        if ((isPhone == false && ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            handled = true;
                        }

                        if (handled == false)
                        {
                            // The folder is sent with the item so that SetRingtoneService can
                            // locate the file.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lorririx.myapps.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lorririx.myapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lorririx.myapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // if there is no external storage...it can't possibly work
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects a track and tells the service to play it. The item is read through the adapter,
     * which requires playlistRecycler from onCreate, and nothing happens when the item or the
     * service is missing.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;

        AudioListAdapter adapter = (AudioListAdapter) playlistRecycler.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null)
        {
            // The service gets our playlist with autoplay off, and the play intent names the track
            // by index.
            audioService.setPlaylist(playlist);
            audioService.playlistErrorCount = 0;
            audioService.setPlayWhenLoaded(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorririx.myapps.extra.TRACK_INDEX", index);

            startService(intent);
            // Forces updateSeekBar to reload the title from the service for the new track.
            titleView = null;

            // Binding with the play intent if needed; onServiceConnected then refreshes the seek
            // bar. When the service is already bound, the bar is refreshed directly.
            if (serviceBound == false)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the display name of a ringtone kind; anything but the three RingtoneManager types
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    private void setTitleText(String text)
    {
        // Stored before the view lookup, so the text survives in saved state even when the view is
        // absent.
        statusText = text;

        if (titleView == null)
        {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            this.titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An empty
     * builder with the storage key and the current modes is published as the manager's current
     * playlist, then EXPAND is sent; the answer is PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.lorririx.myapps.Audio286075.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio286075_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The storage key must be identical to the one in onCreate so that both paths refer to the
        // same playlist.
        builder.playlistId = "Audio286075/playlist_772035_712673_286075";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio286075_PlaylistManager.setCurrentPlaylist(builder.build());

        // The four arrays are parallel, one entry per track: file, title, description and type.
        intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio286075_track_files);
        intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio286075_track_titles);
        intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio286075_track_descriptions);
        intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio286075_track_types);
        intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", "Audio286075_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylist itself.
        intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Marks the refresh as in progress; hideRefreshAction is called when PLAYLIST_EXPANDED or
        // ERROR_EXPANDING arrives.
        showRefreshAction();
    }

    /**
     * Points the list at the current playlist, restores the scroll position, and on a fresh start
     * begins playback when the service is idle.
     */
    private void refreshAdapter()
    {
        if (playlistRecycler != null)
        {
            if (playlistRecycler.getAdapter() == null)
            {
                // Created once, with this activity as both the click listener and the context-menu
                // listener; later calls swap the playlist into the existing adapter.
                AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio286075);
                playlistRecycler.setAdapter(adapter);
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter) playlistRecycler.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's private file, separate from the shared
            // "com.lorririx.myapps.AudioActivity" file that holds the modes; savePosition writes
            // "listIndex" here.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // scroll to the saved list position
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            // on a fresh start, begin playback if the service is idle
            if (refreshOnConnect && playlist != null && audioService != null)
            {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplay happens only when the service is stopped, or paused on a different
                // playlist, so playback already in progress on ours is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && playingCurrentPlaylist == false))
                {
                    playTrackAt(0);
                }
                // Cleared even when playback was not started, so autoplay is attempted at most
                // once.
                refreshOnConnect = false;
            }
        }
    }

    /**
     * Mode lookup order: preferences, then our playlist, then the service, then OFF. The
     * preference default is "OFF" and valueOf either returns a constant or throws, so the later
     * fallbacks run only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.lorririx.myapps.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.lorririx.myapps.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            // The same lookup order as getRepeatMode, with SEQUENTIAL as the default stored name.
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the list position and playlist state to this activity's preferences; onPause and the
     * refresh menu item call it.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, so position 0 is saved
            // instead.
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());

                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the activity
                    // leaves the foreground.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // Gates seeking, prev/next routing and every service broadcast, so a service busy with
        // another playlist cannot change this screen.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        boolean result = true;

        // Below API 23 the write-settings permission is granted at install, so only newer versions
        // ask the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
        // phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // these methods set default refresh behavior

    private void showRefreshAction()
    {
        // Without a menu item yet, the request is remembered in progressPending and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared in both cases, so a later menu creation does not replay a stale request.
        progressPending = false;
    }

    /**
     * Re-syncs the seek bar, times, title and buttons with the service. The bar is enabled only
     * while the service plays our playlist, and the view is looked up on every call because onStop
     * clears the field.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                boolean loaded = audioService.isTrackLoaded();
                if (loaded)
                {
                    // The bar's maximum is the track duration, so progress values are in the same
                    // unit as getCurrentPosition.
                    int duration = audioService.getDuration();

                    seekBar.setMax(duration);

                    // Reloads the title only when playTrackAt or onStop has cleared titleView.
                    if (titleView == null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);

                        String currentTimeText = TimeFormat.format(currentPosition);
                        setCurrentTimeText(currentTimeText);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows "0:00".
                    String totalTimeText = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying())
                    {
                        // Starts the one-second update loop; progressUpdater keeps rescheduling
                        // itself only while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Without a loaded track the bar stays enabled at zero.
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek, and only on our own playlist; progress
                        // changes set in code are ignored here.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Disabled whenever the service is absent or plays another playlist, so the bar
                // cannot seek someone else's track.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes our playlist to the manager's shared slot and asks it to write the JSON file that
     * startPlaylistLoad later reads.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.lorririx.myapps.Audio286075.PlaylistManager.action.SAVE", null, this, Audio286075_PlaylistManager.class);
        intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", "Audio286075_playlist.json");
        Audio286075_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position >= 0)
        {
            playTrackAt(position);

            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id of each item encodes the action and the item id carries the track position,
     * which onContextItemSelected decodes.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            // The track info entry, group 6, is offered only when the item exists.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices without a phone, matching the check in
            // setRingtoneForItem.
            if (ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // these methods provide information specific to this activity

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio286075_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // "material" is passed to the resolver as the style to check against.
        return parentResolver.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // 50 is the request code used by requestWriteSettingsPermission.
            case 50:
                boolean granted = canWriteSettings();

                if (granted)
                {
                    // Once write-settings is granted, the storage check runs next with the saved
                    // request; a refusal abandons the request.
                    if (pendingType != -1 && pendingIndex != -1)
                    {
                        ensureStoragePermission(pendingType, pendingIndex);
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }

        // Always forwarded, including for request code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // these methods handle user interaction

    @Override
    public void onClick(View view)
    {
        // Play hands our playlist to the service and starts at our current index, or 0 without a
        // playlist. Pause and stop only send their actions.
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playlistErrorCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lorririx.myapps.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorririx.myapps.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Prev and next move the service only while it plays our playlist. Otherwise they
                // move our playlist's selection without playing, and the list is redrawn to show
                // the change.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Shuffle toggles between SEQUENTIAL and SHUFFLE, each with a confirming toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Runs the action chosen from a track's context menu. The item id is the track index set in
     * onCreateTrackContextMenu and the group id picks the action; an id of -1, or an unknown group,
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;

        int trackIndex = item.getItemId();

        if (trackIndex != -1)
        {
            result = true;

            Intent intent;

            switch (item.getGroupId())
            {
                // Groups 1 to 3 set a sound. Write-settings is checked before storage, and the
                // group number doubles as the pending type that both permission paths carry.
                case 1: // ringtone
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(1, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(2, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            ensureStoragePermission(3, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4: // share
                    if (shareMenuEnabled)
                    {
                        intent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null)
                            {
                                // Shares the chosen track's text as plain text through a
                                // chooser-free ACTION_SEND.
                                String nowPlaying = buildNowPlayingText(audioItem);

                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and shows progress dialog 3; onPrepareDialog then starts the
                // fetch.
                case 6: // track info
                    if (playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(trackIndex);
                        if (currentItem != null)
                        {
                            currentItem.trackType.isLiveStream();

                            pendingTrackItem = currentItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // download and play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        // Downloads apply only to downloadable items that are not live streams.
                        // Group 11 passes true where group 12 passes false, matching the AUTOPLAY
                        // extra of the intent fallback used when the cache service is not
                        // connected.
                        if (audioItem != null && audioItem.isCacheable() && audioItem.trackType.isLiveStream() == false)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                intent = new Intent("com.lorririx.myapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorririx.myapps.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lorririx.myapps.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // download
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null && audioItem.isCacheable() && audioItem.trackType.isLiveStream() == false)
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                intent = new Intent("com.lorririx.myapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorririx.myapps.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lorririx.myapps.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    // Cancelling needs a connected cache service; there is no intent fallback for
                    // it.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case 14: // play
                    playTrackAt(trackIndex);

                    getEventName();
                    this.getActivityTitleForAnalytics();

                    break;

                case 15: // open
                    playTrackAt(trackIndex);

                    getEventName();
                    this.getActivityTitleForAnalytics();

                    break;

                case 16: // pause
                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop act only when the service plays our playlist and
                        // isCurrentIndex accepts the track.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.playlistErrorCount = 0;
                            audioService.setPlayWhenLoaded(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.playlistErrorCount = 0;
                            audioService.setPlayWhenLoaded(false);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: // reset progress
                    if (audioService != null && playlist != null)
                    {
                        boolean refresh = false;

                        // On the service's current playlist, the player seeks to 0 and the cached
                        // progress is reset too; otherwise only the cached progress is reset.
                        // Either way the list is redrawn.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.playlistErrorCount = 0;
                            audioService.setPlayWhenLoaded(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                String url = playlist.getUri(trackIndex);
                                cacheService.setProgress(url, 0);
                            }

                            refresh = true;
                        }
                        else if (cacheService != null)
                        {
                            refresh = true;

                            String url = playlist.getUri(trackIndex);

                            cacheService.setProgress(url, 0);
                        }

                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // delete download
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.lorririx.myapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lorririx.myapps.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The superclass call comes first and sets the content view, so every findViewById below
        // can see the layout.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio286075_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id set in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // set button clicks to appropriate events
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        // set up the recycler
        playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; the calls here dereference it without a null
        // check.
        playlistRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(layoutManager);

        // determine our source id
        if (sourceId == -1)
        {
            sourceId = AppUtils.getThemeIndex(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the dialog and refresh state with the same keys that onSaveInstanceState
        // writes.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one onSaveInstanceState writes exactly.
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A missing bundle marks a fresh launch, which enables autoplay.
        refreshOnConnect = savedInstanceState == null;

        // When the manager is already loading, for example after recreation during a load, no new
        // request is made and the pending broadcast delivers the playlist.
        if (Audio286075_PlaylistManager.isLoading(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio286075_track_types, R.array.Audio286075_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // A track info dialog that is showing or pending asks for age 0; otherwise the
                // saved playlist may be up to 86400000 ms old, which is one day.
                startPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio286075/playlist_772035_712673_286075";
                builder = builder.addTracks(this, R.array.Audio286075_track_files, R.array.Audio286075_track_titles, R.array.Audio286075_track_descriptions, R.array.Audio286075_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = this.getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start during a load, both flags are recomputed from resources because
                // no saved state supplies them.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio286075_track_types, R.array.Audio286075_track_files);
            }

            if (Audio286075_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // configure the ads
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.setupContentAd(this, layout);

        // save current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            screenRotation = display.getRotation();
        }

        // -1 applies the theme colours until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Creates the managed dialogs: id 2 is the track info dialog and id 3 the progress dialog of a
     * running fetch. Their contents and behaviour are set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both closing paths clear showingTrackInfo so the dialog is not rebuilt
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the fetch and discards the dialog.
                // removeDialog ensures the next request creates a fresh one and starts a new fetch
                // in onPrepareDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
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
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The share item is pinned to the bar with its icon when sharing is enabled, and removed
        // when it is not.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // work with the share item handling if applicable
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            // The refresh item is kept only for expandable playlists, and a show request that
            // arrived earlier is replayed now that the item exists.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The task is cancelled so its result handler does not post into a destroyed activity;
        // unbinding has already happened in onStop.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Refresh saves the scroll position, then rebuilds the playlist from resources through
            // the manager.
            case R.id.refresh:
                savePosition();
                expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();

                result = true;
                break;

            // The repeat items act only when a playlist exists. The shuffle items leave result
            // false, so the superclass also sees them.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }

                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.share:
                String shareText = "";

                // Share text comes from the service's now-playing text unless that is the no_track
                // string, plus the URL when the item shows it. Without a loaded track, the current
                // item of our playlist is used, and an empty result falls back to the source name.
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0)
                    {
                        if (nowPlaying.equals(getString(R.string.no_track)) == false)
                        {
                            shareText = getString(R.string.listening_to, nowPlaying);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.hasShareableUrl())
                        {
                            if (shareText.length() > 0)
                            {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // fallback for everything
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                result = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                result = true;
                break;
        }

        if (result == false)
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list position every time the screen leaves the foreground.
        savePosition();

        retainingConfig = false;
    }

    /**
     * Fills the managed dialogs before each showing. For id 2 it copies the trackInfo fields into
     * the layout; for id 3 it starts the right fetch for the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                boolean hasValue;

                TextView view;
                View heading;
                View line;

                // Title
                view = (TextView) trackInfoView.findViewById(R.id.title_text);
                // Every section of the info dialog follows one rule: its heading, divider line and
                // text are visible only when the value is non-empty.
                if (view != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        view.setText(trackInfoTitle);
                    }
                    else
                    {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);

                hasValue = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (hasValue)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (view != null)
                    {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);

                hasValue = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (hasValue)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (view != null)
                    {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);

                hasValue = trackInfoYear != null && trackInfoYear.length() > 0;
                if (hasValue)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (view != null)
                    {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                hasValue = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (hasValue)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (view != null)
                    {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);

                hasValue = trackInfoDescription != null && trackInfoDescription.length() > 0;
                if (hasValue)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (view != null)
                    {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling earlier would be limited by the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem audioItem = pendingTrackItem;

            if (audioItem != null)
            {
                // Live streams are read as an HTML page, unless the same URL was last recorded as
                // bad, in which case an empty dialog is shown without fetching.
                if (audioItem.trackType.isLiveStream())
                {
                    if (isNewStreamUri(audioItem.uri))
                    {
                        pendingTrackItem = audioItem;

                        // Stored in trackInfoTask before execute so that a cancel of the progress
                        // dialog can reach it.
                        HtmlFetchTask htmlTask = new HtmlFetchTask(new Audio286075LookupListener(this, audioItem));
                        trackInfoTask = htmlTask;

                        htmlTask.execute(new String[] { audioItem.uri });
                    }
                    else
                    {
                        // don't fetch again for the same bad page that was seen last time
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingTrackItem = audioItem;

                    // The callback fills the dialog fields with the tags it reads.
                    TrackInfoCallback handler = new Audio286075MetadataListener(this, audioItem);

                    // Bundled assets are opened locally and read by AssetTrackInfoTask, while other
                    // files go to RemoteTrackInfoTask.
                    if (audioItem.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(handler);
                        trackInfoTask = assetTask;

                        try
                        {
                            String file = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // An asset path is prefixed with the playlist folder when there is
                            // one: URL "a.mp3" in folder "f" opens "f/a.mp3".
                            if (folder != null && folder.equals("") == false)
                            {
                                file = folder + "/" + file;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(file);

                            assetTask.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // If the asset cannot be opened, the fetch state is cleared and the
                            // info dialog opens without stream data.
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (mainHandler != null)
                            {
                                // Posted because the progress dialog is still being shown by the
                                // current showDialog call; removing it here directly would happen
                                // before the show.
                                mainHandler.post(new Audio286075ShowRunnable(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(handler);
                        trackInfoTask = metadataTask;

                        metadataTask.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else
            {
                // No pending item, for example after the fetch finished before recreation, so the
                // progress dialog is removed once it has been shown and a toast says the track
                // info could not be fetched.
                if (mainHandler != null)
                {
                    mainHandler.post(new Audio286075ToastRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The checked submenu entries mirror the persisted modes every time the menu
                // opens.
                int checkedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;

                switch (repeatMode)
                {
                    // default sits before OFF, so an unknown mode checks the off entry.
                    default:
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkedItem = submenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode)
        {
            // Codes 1 to 3 come from ensureStoragePermission and match the ringtone types; the
            // track position comes from pendingIndex.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneForItem(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, whether granted, denied or unrelated.
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return to an expandable playlist, an EXPANDED status leads to a new expansion and a
        // SAVED status to a load of up to one day old.
        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio286075_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set on configuration changes and cleared in onPause.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a fetch is in flight, so onCreate restores null
        // otherwise.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog shows, and onPrepareDialog
        // restores it by posting a scrollTo.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on every start in case the preference changed while the screen was away.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // bind the player service
        if (serviceBound == false && bindRequested == false)
        {
            // Binds with the START action and player type 0, unless a bind is already pending;
            // onServiceConnected completes the setup.
            bindRequested = true;
            Intent intent = new Intent("com.lorririx.myapps.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorririx.myapps.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // player state, text and position changes
        if (audioReceiver == null)
        {
            // Each receiver is registered only when its field is null, and onStop unregisters it
            // and nulls the field, so every start/stop pair registers each one exactly once.
            IntentFilter intentFilter = new IntentFilter("com.lorririx.myapps.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorririx.myapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorririx.myapps.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorririx.myapps.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorririx.myapps.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        // ringtone results
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.lorririx.myapps.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorririx.myapps.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // dealing with playlist loader/saver
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.lorririx.myapps.Audio286075.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorririx.myapps.Audio286075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorririx.myapps.Audio286075.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorririx.myapps.Audio286075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorririx.myapps.Audio286075.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Usually runs before the service connects, leaving the bar disabled until
        // onServiceConnected refreshes it.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // save the playlist unless the manager is still busy with it
        if (playlistExpandable && Audio286075_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            // Skipped while the manager is saving or expanding, so two writes of the JSON file are
            // never started from here at once.
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbind and unregister
        if (serviceBound || bindRequested)
        {
            // The bind flags are reset only after an actual unbind, so the next onStart binds
            // again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so the next start looks the views up again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int headerColor, int swatchTextColor)
    {
        // A header colour of -1 leaves the controls' background unchanged; text and icon colours
        // are applied in either case.
        if (headerColor != -1)
        {
            toolbarColor = headerColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.lorririx.myapps.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.lorririx.myapps.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded playlist replaces ours, is
     * synced into the service, and is shown with the persisted modes. NOT_LOADED leads to
     * expansion, and an expansion error ends the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lorririx.myapps.Audio286075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean samePlaylist = true;
                // samePlaylist is computed against the old playlist before it is replaced. It is
                // false without a service, or when the service holds a different playlist, and
                // stays true when the service holds none.
                if (audioService == null || audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) == false)
                {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio286075_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // The persisted modes override whatever modes the loaded file carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is written back through the manager, so the saved copy
                    // carries the current modes.
                    savePlaylist();

                    // A service that was playing our previous list is given the new one directly,
                    // in addition to syncServicePlaylist.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistErrorCount = 0;
                    }

                    updateSeekBar();

                    // Restarts the blink for a paused service, because the blink state is not
                    // carried across a playlist swap.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.lorririx.myapps.Audio286075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // expand the playlist
                expandPlaylist();
            }
            else if ("com.lorririx.myapps.Audio286075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean samePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) == false)
                {
                    samePlaylist = false;
                }

                // reuse the repeat and shuffle modes we already had
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio286075_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Matches the loaded case except that nothing is saved here, since the EXPAND
                    // request asked the manager to save.
                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playlistErrorCount = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.lorririx.myapps.Audio286075.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING changes
                    // the screen, by ending the refresh action.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from player service broadcasts. Every broadcast is ignored unless the
     * service plays this screen's playlist, so another playlist's events never change the title or
     * the seek bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.lorririx.myapps.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.lorririx.myapps.extra.STATE");
                    intent.getIntExtra("com.lorririx.myapps.extra.PLAYER_TYPE", 0);
                    // The state extra holds a PlaybackState constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state)
                    {
                        // Preparing shows the pause button at once and resets the time, stopping
                        // any blink so the time text stays visible.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkHelper != null && currentTimeView != null)
                            {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");
                            break;

                        // Playing calls updateSeekBar, which sets the new duration and restarts
                        // the one-second updates.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            if (blinkHelper != null && currentTimeView != null)
                            {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkHelper != null)
                            {
                                blinkHelper.start();
                            }
                            break;

                        // Stopped resets the bar and time, and blanks the title unless it already
                        // shows the no_track text.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkHelper != null && currentTimeView != null)
                            {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            {
                                setTitleText("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the list so the row marking the playing track
                    // follows.
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.lorririx.myapps.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int progress = intent.getIntExtra("com.lorririx.myapps.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);

                        String currentTimeText = TimeFormat.format(progress);
                        setCurrentTimeText(currentTimeText);
                    }
                }
                else if ("com.lorririx.myapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.lorririx.myapps.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText != null && nowPlayingText.length() != 0)
                    {
                        // Non-empty text that arrives while stopped is blanked, unless the title
                        // already shows no_track; empty text becomes the no_track string.
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            nowPlayingText = "";
                        }
                    }
                    else
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTitleText(nowPlayingText);
                }
                else if ("com.lorririx.myapps.broadcast.ERROR".equals(action))
                {
                    // A player error replaces the title with the message.
                    String errMsg = intent.getStringExtra("com.lorririx.myapps.extra.ERROR_MESSAGE");
                    if (errMsg != null)
                    {
                        setTitleText(errMsg);
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist and the player state in the background, and
     * returns whether any entry changed. onPostExecute redraws the list only when something
     * changed. It reads the activity fields through activity and stops early when cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio286075 activity;

        @Override
        protected final Object doInBackground(Object[] paramsIgnored)
        {
            int len = 0;
            boolean dirty = false;

            // Nothing is done without both a playlist and a connected cache service; the result is
            // then false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean keepFilesEnabled = CachePolicy.isKeepFilesEnabled();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the status updates below are
                    // skipped because they also require isCurrentPlaylist.
                    AudioItem currentItem = AudioItem.empty();
                    if (isCurrentPlaylist)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }

                    len = activity.playlist.size();
                    for (int i = 0; i < len; i++)
                    {
                        // Checked on every row so the cancel(true) from onStop ends the loop
                        // promptly.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(url))
                            {
                                // Entries are unpinned when keeping files is disabled or when
                                // the cached file no longer exists on disk.
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // unpin entries whose cached file should not be kept
                                if (cacheItem.downloaded && (keepFilesEnabled == false || activity.hasCachedFile(url) == false))
                                {
                                    activity.cacheService.setFlag(url, false);
                                    dirty = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // With auto-download enabled, QUEUED entries for downloadable,
                                // non-live items have their download started.
                                if (autoDownloadEnabled && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (item.isCacheable() && item.trackType.isLiveStream() == false)
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (isCurrentPlaylist == false || currentTrack == false))
                                {
                                    // Entries still marked PLAYING or STREAMING that are not the
                                    // service's current track are reset to STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The current track's entry gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped player leaves it as it is.
                            if (isCurrentPlaylist && currentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                        dirty = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                        dirty = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the unpinning pass runs, since there is no player
                    // state to copy.
                    len = activity.playlist.size();
                    for (int i = 0; i < len; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.cacheService.hasItem(url) && (activity.cacheService.getItem(url).downloaded) && (keepFilesEnabled == false || activity.hasCachedFile(url) == false))
                            {
                                activity.cacheService.setFlag(url, false);
                                dirty = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(dirty);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dirty = (Boolean) result;
            // onPostExecute is not called for a cancelled AsyncTask, and the isCancelled check
            // adds a guard; the redraw also needs the recycler to exist.
            if (isCancelled() == false && dirty && activity.playlistRecycler != null)
            {
                RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
