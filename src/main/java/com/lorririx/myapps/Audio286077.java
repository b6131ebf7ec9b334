/*
 * Drives one audio playlist screen: it builds or loads the playlist, shows it in a RecyclerView,
 * and relays play, pause, seek, shuffle and repeat commands to a bound AudioService. The playlist
 * reaches the screen in one of two ways. Either it is built at once from resource arrays, or a
 * PlaylistManager service is asked to load or expand it, and the result comes back by broadcast to
 * PlaylistManagerReceiver. The activity and the service often share one Playlist object, so
 * indexes, shuffle order and state must be kept in step through syncServicePlaylist and the
 * service connection. Playback state arrives by broadcast and updates the seek bar, the time
 * labels and the play/pause buttons, while shuffle and repeat choices are kept in shared
 * preferences. Setting a track as a ringtone first needs the write-settings permission and then
 * the storage permission, and the pending request is carried between callbacks in two fields.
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
import android.content.res.Resources;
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

/**
 * Implements the row click and row context-menu callbacks of PlaylistAdapter, and the View click
 * callback for the transport buttons, so the adapter and every control report back to this one
 * activity.
 */
public class Audio286077 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Brings the cache states of the playlist's items in line with the
     * cached files and with the player.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist, cache service, audio service and list this task reads and
         * updates; a run does nothing and reports no change unless both playlist and
         * audioCacheService are set.
         */
        Audio286077 activity;

        /**
         * Walks every playlist item once and corrects its cache entry, collecting whether anything
         * changed, so the UI thread only redraws the list when needed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean redisplay;
            if ( (activity.playlist != null) && (activity.audioCacheService != null) ) {
                // Both policy flags are read once per run, so a policy change mid-walk only takes
                // effect on the next sync.
                boolean checkFileExists = CachePolicy.isKeepFilesEnabled();
                boolean autodownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The service's current item only counts when the service is playing this same
                    // playlist; otherwise an empty item is used so that no row matches as now
                    // playing.
                    boolean match = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    AudioItem nowPlayingItem = match ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    redisplay = false;
                    // The loop checks isCancelled on every step, so a cancel from onStop ends the
                    // walk early and returns whatever redisplay has gathered so far.
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean audioItemMatch = item.isSameAs(nowPlayingItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A cache entry marked downloaded whose file is no longer
                                    // found is reset to not downloaded, so the row stops offering
                                    // cached playback.
                                    boolean exists = checkFileExists && activity.cachedFileExists(uri);
                                    if (!exists) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        redisplay = true;
                                    }
                                }
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // With auto-download on, queued entries start downloading here,
                                // but only for cacheable items that are not live streams; other
                                // queued items stay queued.
                                if (autodownload && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ( ( (cacheStatus == CacheItem.CacheStatus.PLAYING) || (cacheStatus == CacheItem.CacheStatus.STREAMING) ) && (!match || !audioItemMatch)) {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the service's current item is reset to STOPPED; for example,
                                    // after the service moves from track 2 to track 3, row 2 is
                                    // stopped here.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    redisplay = true;
                                }
                            }
                            // The service's real state decides the now-playing row's status:
                            // STREAMING or PLAYING while it plays, PAUSED while paused; a stopped
                            // service leaves the status as set above.
                            if (match && audioItemMatch) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        redisplay = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        redisplay = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    redisplay = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the missing-file check runs; play
                    // statuses are left untouched because there is nothing to compare them with.
                    int n = activity.playlist.size();
                    redisplay = false;
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = checkFileExists && activity.cachedFileExists(uri);
                                    if (!exists) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        redisplay = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                redisplay = false;
            }
            // Boxed so that onPostExecute can cast the generic result back to Boolean.
            return new Boolean(redisplay);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread after the walk; a cancelled task, or a run that changed
            // nothing, leaves the list as it is, and otherwise the whole adapter is refreshed.
            Boolean redisplay = (Boolean) result;
            if (!isCancelled()) {
                if ( redisplay.booleanValue() && (activity.recyclerView != null) ) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Builds the share text for one item. For title "Song", artist "Ann", no album and year
     * "1999", the text is "Song (Ann, 1999)"; if the item's URL is shareable, a space and the URI
     * follow. The result is always passed through the listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String streamTitle = "";
        if (item != null) {
            String name = item.title;
            if ( (name != null) && (name.length() > 0) ) {
                streamTitle = name;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Parentheses appear only when at least one of artist, album or year is present,
                // and ", " goes only between parts that are present, so "Song (1999)" is produced
                // when only the year exists.
                if ( hasArtist || hasAlbum || hasYear ) {
                    streamTitle = name + " (";
                    if (hasArtist) {
                        streamTitle = streamTitle + artist;
                        if (hasAlbum) {
                            streamTitle = streamTitle + ", " + album;
                        }
                        if (hasYear) {
                            streamTitle = streamTitle + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            streamTitle = streamTitle + album;
                            if (hasYear) {
                                streamTitle = streamTitle + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                streamTitle = streamTitle + year;
                            }
                        }
                    }
                    streamTitle = streamTitle + ')';
                }
                // The URI is appended only for shareable items, after a space; the length check
                // keeps a leading space off the text.
                if ( item.hasShareableUrl() ) {
                    if ( streamTitle.length() > 0 ) {
                        streamTitle = streamTitle + ' ';
                    }
                    streamTitle = streamTitle + item.uri;
                }
            } else {
                // An item without a title falls back to its URI alone; this branch never appends
                // the URI a second time.
                String url = item.uri;
                if ( (url != null) && (url.length() > 0) ) {
                    streamTitle = item.uri;
                }
            }
        }
        // A null item still returns the listening_to text with an empty argument, which callers
        // treat as non-empty.
        return getString(R.string.listening_to, streamTitle);
    }

    /**
     * Stores the request code and track index first, because every path that does not act at once
     * finishes later in onRequestPermissionsResult, which reads only the pending fields.
     */
    private void checkStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // If the permission is already granted, the else branch acts at once and clears the
        // pending state; otherwise a prompt is shown, either a rationale dialog or the system
        // request.
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                // The rationale dialog requests the permission only on the positive button, using
                // pendingRequestCode so that the later callback gets the same 1, 2 or 3 code.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio286077.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        // result callback is {@code onRequestPermissionsResult}
                                        // Keep pending state for callback
                                        break;
                                    // Any other button, or a cancel, clears the pending request so
                                    // that a later callback cannot act on a stale track index.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        } );
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                // result callback is {@code onRequestPermissionsResult}
                // Keep pending state for callback
            }
        } else {
            // We already have permission, carry out the desired action
            switch (requestCode) {
                // Request codes map to sound types: 1 is ringtone, 2 is notification and 3 is
                // alarm; onContextItemSelected and onRequestPermissionsResult use the same
                // mapping.
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The action has already run here, so the pending state is cleared at once instead of
            // waiting for a callback.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        // The maximum age travels with the request; onCreate passes either
        // PLAYLIST_MAX_AGE_MILLISECS or 0, and onRestart always passes the maximum.
        Intent serviceIntent = new Intent("com.lorririx.myapps.Audio286077.PlaylistManager.action.LOAD", null, this, Audio286077_PlaylistManager.class);
        serviceIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(serviceIntent);
    }

    /**
     * Turns a fetched stream result into the track-info dialog's text fields, then replaces the
     * progress dialog with the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // Clearing the task and item marks the fetch as finished, so onSaveInstanceState stops
        // saving the item and a cancel of the progress dialog finds no task to stop.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted through the handler made with the activity, so it runs on
            // the activity's thread whichever thread delivered the result; without a handler
            // nothing is shown.
            handler.post( new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // The empty result is detected by comparing references with
                    // StreamInfo.empty(), so it must be that shared object and not merely an equal
                    // value.
                    if ( (streamInfo != null) && (streamInfo != StreamInfo.empty()) ) {
                        String lineSep = System.getProperty("line.separator");
                        if ( streamInfo.getSongTitle().length() > 0) {
                            // A song title adds a blank line under the item title; for example,
                            // item "Radio" and song "Tune" give "Radio", two line separators, then
                            // "Tune".
                            trackInfoTitle = item.title + lineSep + lineSep + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any nonzero status is shown as online; the lines after it fill in
                        // current and unique listeners, the peak, the maximum and the bitrate.
                        trackInfoShoutcast =
                                ( streamInfo.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline) ) + lineSep +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info has no artist, album or year, so these are cleared and
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog leads to onPrepareDialog, which copies the fields set above into
                    // the dialog views.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStreamUri(item.uri);
                }
            } );
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE keeps the current drawable and uses the accent color,
     * while every other mode resets the icon and uses the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to both the activity playlist and the service playlist, then updates
     * the icon, saves the choice and optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // With shuffle on, the activity's playlist is reshuffled on every call, even if it was
            // already in SHUFFLE mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service copy is shuffled only when there is no activity playlist or when
                // isSameInstance reports a different order, so a copy already in the activity's
                // order is not shuffled a second time.
                if ( (playlist != null) ? !servicePlaylist.isSameInstance(playlist) : true ) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is kept in the shared preferences named SHARED_PREFS_NAME, where
        // loadShuffleMode reads it; commit writes synchronously, so the next shuffle click already
        // sees the new value.
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // Menu choices pass null, so only the shuffle button shows a toast.
        if ( (message != null) && (message.length() > 0) ) {
            showToast(message);
        }
    }

    /**
     * Chooses icon and tint for the repeat button: ONE_TRACK switches to the repeat-one icon,
     * ALL_TRACKS and ONE_TRACK use the accent color, and OFF or anything else uses the plain icon
     * in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                    indicator.setColorFilter( ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary) );
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp) );
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the activity playlist, refreshes the icon and saves
     * the mode under PREF_REPEAT_MODE for loadRepeatMode; a null message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ( (message != null) && (message.length() > 0) ) {
            showToast(message);
        }
    }

    /**
     * Shows a yes/no style confirmation; callers branch on the which argument, treating
     * BUTTON_POSITIVE as consent and every other button or a cancel as refusal.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible at a time, and missing button references are found
     * lazily because the controls come from an inflated stub.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        // The service counts as playing only for this screen's own playlist; while it plays
        // another playlist, the play button stays visible here.
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for no cache service or a null or empty URI, otherwise checks the path the
     * cache service reports for that URI on disk.
     */
    private boolean cachedFileExists(String uri) {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * True when the URI is non-null and differs from lastBadStreamUri; onPrepareDialog uses it to
     * decide whether to fetch stream info or show an empty result.
     */
    private boolean isNewStreamUri(String uri) {
        return (uri != null) && !uri.equals(lastBadStreamUri);
    }

    /**
     * Records the pending ringtone action and asks the user to open the system write-settings
     * screen; granting it continues the flow in onActivityResult.
     */
    private void checkWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI sends the user directly to this app's entry on
                                // the settings screen.
                                Uri uri = Uri.parse("package:com.lorririx.myapps");
                                permissionIntent.setData(uri);
                                // The pending code and index are kept on purpose; onActivityResult
                                // reads them after the user returns with WRITE_SETTINGS_REQUEST.
                                startActivityForResult(permissionIntent, WRITE_SETTINGS_REQUEST);
                                // result callback is {@code onActivityResult}
                                // Keep pending state for callback
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                } );
    }

    /**
     * Hands the given playlist to the audio service, keeping the position of
     * the track the service is on.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service or null new playlist does nothing; otherwise the new playlist ends up as
        // the service's playlist, unless the service is playing a different playlist.
        if ( (audioService != null) && (newPlaylist != null) ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service already holds the activity's own playlist object, no index
                // needs remapping; only the state is copied before the hand-over.
                if ( !servicePlaylist.isSameInstance(playlist) ) {
                    // A service playlist that does not match the new one belongs to other content,
                    // so the method returns and the service keeps playing what it has.
                    if ( !servicePlaylist.isSamePlaylist(newPlaylist) ) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item. For example, if index 4 now holds another item after a
                    // reshuffle, the current item is searched for in the new playlist.
                    if ( (index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The search tries the item itself first, then only its URI, which
                            // still finds the track when other fields of a reloaded item differ.
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's current index
                    // unchanged.
                    if ( newPlaylist.isValidIndex(index) ) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so saved state and the list
                // rows match the real player.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // Resets the start position after the hand-over, as the other hand-over paths in this
            // class also do.
            audioService.playlistErrorCount = 0;
        }
    }

    /**
     * A single Toast is created on first use and reused, so later messages update that one toast
     * instead of creating new ones; null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if ( (toastText != null) && (toastText.length() > 0) ) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Colors the player controls. A color of -1 means no swatch color is available, so the accent
     * comes from the toolbar theme's foreground; if there is no toolbar style either, the previous
     * accent stays.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarStyleId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
            if (toolbarStyleId != 0) {
                accentColor = ThemeUtils.getTextColor( ThemeUtils.getThemedContext(this, toolbarStyleId) );
            }
        } else {
            accentColor = color;
        }
        // The inactive color starts equal to the accent and is only derived from the theme when a
        // toolbar style exists, so without a style the shuffle and repeat icons look active.
        inactiveColor = accentColor;
        int toolbarStyleId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor( ThemeUtils.getThemedContext(this, toolbarStyleId), accentColor );
        }
        // Play, pause, previous, next and both time labels use the accent color, while shuffle and
        // repeat start in the inactive color until their indicators are updated.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Final step of the ringtone flow once the permissions are settled: it validates the track and
     * hands it to SetRingtoneService, or explains by toast why it cannot.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of the platform's external-storage mounted state; any other state
        // stops here with a toast naming the sound type.
        if ( MEDIA_MOUNTED.equals(state) ) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Live streams have no file to install, so they are refused with a toast
                    // naming the sound type.
                    if ( item.trackType.isLiveStream() ) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A ringtone needs phone hardware; notification and alarm sounds are still
                        // allowed on devices without it.
                        if ( !hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE) ) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the playlist folder and the
                            // RingtoneManager type; its results come back as broadcasts to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lorririx.myapps.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lorririx.myapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lorririx.myapps.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,getRingtoneTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the view lazily and keeps it, so the controls can be inflated after this method is
     * first defined; a missing view is skipped quietly.
     */
    private void setTimeTotalText(String s) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(s);
        }
    }

    /**
     * Makes trackIndex current and asks the service to play it, binding first if needed; nothing
     * is sent when the adapter has no item at that index or no service is bound.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter lookup confirms the index is real before the playlist is handed to the
        // service.
        if ( ( (adapter != null) ? adapter.getItem(trackIndex) : null ) != null && (audioService != null) ) {
            audioService.setPlaylist(playlist);
            audioService.playlistErrorCount = 0;
            // Auto-play is turned off and the index travels in the intent instead, so the service
            // plays the chosen track instead of resuming another.
            audioService.setPlayWhenLoaded(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass() );
            intent.putExtra("com.lorririx.myapps.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes bindSeekBar refresh the title from the
            // service's now-playing text.
            trackTitleView = null;
            // Without a connection the bind is requested here and onServiceConnected then sets up
            // the seek bar; bindRequested stops onStart from binding twice.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    private void setTimeCurrentText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager types 1, 2 and 4, that is ringtone, notification and alarm, to their
     * labels.
     */
    private String getRingtoneTypeLabel(int soundType) {
        String label;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            // Any other type is rejected with an exception.
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return label;
    }

    /**
     * statusText keeps the last shown title; it is saved with the instance state and compared with
     * no_track when playback stops.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards; the result arrives as PLAYLIST_EXPANDED or an error broadcast.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.lorririx.myapps.Audio286077.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio286077_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = PLAYLIST_FOLDER;
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        // The new empty playlist carrying the stored shuffle and repeat modes goes to the manager
        // through a static setter, not the intent, so it must be set before the service starts.
        Audio286077_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        serviceIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio286077_track_files);
        serviceIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio286077_track_titles);
        serviceIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio286077_track_descriptions);
        serviceIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio286077_track_types);
        serviceIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // With saving requested here, the EXPANDED handler does not call savePlaylist itself.
        serviceIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // Shows the refresh progress now, or after the menu exists if it has not been built yet.
        showRefreshOption();
    }

    /**
     * Binds the current playlist to the list, restores the list scroll position and, on first
     * launch, may start track 0.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The first call creates the adapter with this activity as context, row click
                // listener and context-menu listener; later calls only swap the playlist.
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio286077));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // The scroll position lives in the activity-private preferences from getPreferences,
            // not in SHARED_PREFS_NAME where the modes are kept.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // initialLoad is true only for a launch without saved state, and it is cleared once
            // the check is done, so the automatic start happens at most once.
            if ( initialLoad && (playlist != null) && (audioService != null) ) {
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 is started when the service is stopped, or when it is paused on another
                // playlist; a playing service, or one paused on this playlist, is left alone.
                if ( audioService.isStopped() || (audioService.isPaused() && !match) ) {
                    playTrackAt(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Returns the stored repeat mode, with OFF as the default when nothing is stored.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant, so only names written by setRepeatMode should be stored.
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        // The value is null only when no preferences object was returned; then the playlist's
        // mode, the service's mode or OFF are used, in that order.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as loadRepeatMode, for PREF_PLAYLIST_MODE with SEQUENTIAL as the default and the
     * same fallbacks.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the list scroll position, and the playlist state and current track when a playlist
     * exists; nothing is saved before the layout manager exists.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example during a layout change, so the
            // position falls back to 0.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The player state is stored by enum name.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the service's playlist matches this screen's; most controls
     * and every AudioServiceReceiver update depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Devices before API 23 have no runtime write-settings check, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony, so only PHONE_TYPE_NONE hides the
     * ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Without a menu item yet, startProgressOnReady is set so that onCreateOptionsMenu calls this
     * again once the refresh item exists.
     */
    private void showRefreshOption() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }

    /**
     * Also clears startProgressOnReady, so a menu built later does not restart the refresh
     * progress.
     */
    private void hideRefreshOption() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressOnReady = false;
    }

    /**
     * Re-finds the seek bar and syncs it with the service; it stays disabled unless the service is
     * playing this screen's playlist.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ( (audioService != null) && isPlayingThisPlaylist() ) {
                seekBar.setEnabled(true);
                if ( audioService.isTrackLoaded() ) {
                    // The seek bar's maximum equals the track duration, so positions from the
                    // service and from the user's drag are in the same units.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position yet; the bar and label show 0 and
                    // "0:00", and a duration of -1 also shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText( TimeFormat.format(position) );
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrentText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotalText( TimeFormat.format(duration) );
                    } else {
                        setTimeTotalText("0:00");
                    }
                    // Progress polling starts only while playing; progressRunnable then reposts
                    // itself every 1000 ms until playback stops.
                    if ( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only moves made by the user seek; calls to setProgress from the service updates
                // arrive with fromUser false and are ignored here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if ( fromUser && (audioService != null) ) {
                            if ( isPlayingThisPlaylist() ) {
                                audioService.seekTo(progress);
                            }
                            // The time label follows the drag even when the service plays another
                            // playlist, though no seek is sent then.
                            setTimeCurrentText( TimeFormat.format(progress) );
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                // Aligns the play/pause buttons with the service each time the bar is rebound.
                updatePlayPauseVisibility( audioService.isPlaying() );
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist goes to the manager by static setter, then the SAVE action writes it to
     * PLAYLIST_FILENAME; the PLAYLIST_SAVED broadcast is ignored.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.lorririx.myapps.Audio286077.PlaylistManager.action.SAVE", null, this,
                Audio286077_PlaylistManager.class);
        serviceIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio286077_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Row click from the adapter; a negative index means no row and is ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry's item ID is the track index and its
     * group ID is the action, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if ( (playlist != null) && playlist.isValidIndex(trackIndex) ) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; an empty row gets a generic
                // header and only the sound and share options.
                menu.add(CONTEXT_MENU_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone hardware, matching the check in setTrackAsSound.
            if ( showRingtoneOption && hasTelephony() ) {
                menu.add(CONTEXT_MENU_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(CONTEXT_MENU_NOTIFICATION, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(CONTEXT_MENU_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(CONTEXT_MENU_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio286077_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen: if permission was granted, the pending
     * ringtone action moves on to the storage check, otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            // Returning from the WRITE_SETTINGS screen
            if ( canWriteSettings() ) {
                // Both pending values must still be set; a cleared or half-cleared request is not
                // resumed.
                if ( (pendingRequestCode != -1) && (pendingTrackIndex != -1) ) {
                    checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // Every result, including WRITE_SETTINGS_REQUEST, is still passed on to the superclass.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport buttons and the shuffle and repeat indicators; play, pause and stop
     * go to the service as start intents, the indicators change saved modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playlistErrorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass() );
                    // Play resumes at the playlist's current index, or at 0 when there is no
                    // playlist, after handing the activity playlist to the service.
                    intent.putExtra("com.lorririx.myapps.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorririx.myapps.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass() );
                    startService(intent);
                }
            } else if (id == R.id.next) {
                // When the service is not playing this playlist, next and previous only move the
                // local cursor and redraw the rows, so nothing starts playing.
                boolean isThisPlaylist = isPlayingThisPlaylist();
                if (isThisPlaylist) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass() );
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.prev) {
                boolean isThisPlaylist = isPlayingThisPlaylist();
                if (isThisPlaylist) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass() );
                    startService(intent);
                } else {
                    if ( playlist != null ) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, not the playlist, so the button follows what
                // loadShuffleMode and the menu show.
                Playlist.ShuffleMode currentMode = loadShuffleMode();
                boolean turnOn = (currentMode == Playlist.ShuffleMode.SEQUENTIAL);
                if (turnOn) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on) );
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) );
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press steps through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode currentMode = loadRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off) );
                        break;
                }
            }
        }
    }

    /**
     * The item ID carries the track index and the group ID the action; an ID of -1 means the item
     * is not from the track menu and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean processed;
        int trackIndex = item.getItemId(); // Index passed as the item ID
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case CONTEXT_MENU_RINGTONE: {
                    if (showRingtoneOption) {
                        // On API 23 and later, write settings must be granted before the storage
                        // check; otherwise the flow passes through checkWriteSettingsPermission
                        // and onActivityResult.
                        if ( canWriteSettings() ) {
                            checkStoragePermission(1, trackIndex);
                        } else {
                            checkWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_NOTIFICATION: {
                    if (showNotificationOption) {
                        if ( canWriteSettings() ) {
                            checkStoragePermission(2, trackIndex);
                        } else {
                            checkWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_ALARM: {
                    if (showAlarmOption) {
                        if ( canWriteSettings() ) {
                            checkStoragePermission(3, trackIndex);
                        } else {
                            checkWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }
                // Shares a text built for the selected row, with the app label as the subject when
                // that text comes out empty.
                case CONTEXT_MENU_SHARE: {
                    if (showShareOption) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String streamTitle = buildListeningText(audioItem);
                                if (streamTitle.length() == 0) {
                                    streamTitle = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackLabelIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, streamTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Remembers the item and opens the progress dialog; onPrepareDialog then starts
                // the metadata fetch for trackInfoItem.
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }
                // Downloads the track into the cache, through the bound cache service or else by a
                // DOWNLOAD intent; it differs from CONTEXT_MENU_CACHE_TRACK only in the last
                // download argument and the AUTOPLAY extra.
                case CONTEXT_MENU_PLAY_CACHE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if ( audioItem.isCacheable() && !audioItem.trackType.isLiveStream() ) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent serviceIntent = new Intent("com.lorririx.myapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.lorririx.myapps.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.lorririx.myapps.extra.AUTOPLAY", true);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_CACHE_TRACK: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if ( audioItem.isCacheable() && !audioItem.trackType.isLiveStream() ) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent serviceIntent = new Intent("com.lorririx.myapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.lorririx.myapps.extra.FROM_URI", audioItem.uri);
                                    serviceIntent.putExtra("com.lorririx.myapps.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; there is no intent fallback.
                case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                    if ( (playlist != null) && (audioCacheService != null) ) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_PLAY: {
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case CONTEXT_MENU_PLAY_STREAM: {
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows ignore them.
                case CONTEXT_MENU_PAUSE: {
                    if ( (audioService != null) && (playlist != null) ) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playlistErrorCount = 0;
                            audioService.setPlayWhenLoaded(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass() );
                            startService(intent);
                        }
                    }
                    break;
                }
                case CONTEXT_MENU_STOP: {
                    if ( (audioService != null) && (playlist != null) ) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playlistErrorCount = 0;
                            audioService.setPlayWhenLoaded(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass() );
                            startService(intent);
                        }
                    }
                    break;
                }
                // Replay rewinds the service only for the now-playing row; for any other row only
                // the cached position is reset to 0, which needs the cache service.
                case CONTEXT_MENU_REPLAY: {
                    if ( (audioService != null) && (playlist != null) ) {
                        boolean changed;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playlistErrorCount = 0;
                            audioService.setPlayWhenLoaded(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Removes the track's cached copy, directly or by a DELETE intent to the cache
                // service.
                case CONTEXT_MENU_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.lorririx.myapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.lorririx.myapps.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
                // Groups not listed return the superclass result directly and skip setting
                // processed.
                default:
                    return super.onContextItemSelected(item);
            }
            processed = true;
        } else {
            processed = super.onContextItemSelected(item);
        }
        return processed;
    }

    /**
     * Sets up the controls and list, restores dialog and status state, then obtains the playlist:
     * built from resources at once, or loaded or expanded by the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio286077_activity_title);
        // The controls come from a ViewStub; a failed inflate hides the stub, and every later
        // lookup of a control then comes back null and is skipped.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View root = stub.inflate();
            if (root == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The list has a fixed size and a vertical LinearLayoutManager that savePlaybackPosition
        // and refreshPlaylistAdapter use to save and restore the scroll.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Use a Linear Layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The fallback label index is looked up once and reused by the share actions.
        if (fallbackLabelIndex == -1) {
            fallbackLabelIndex = AppUtils.getThemeIndex(this);
        }
        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress, or a track-info dialog being shown, at save time marks this
            // restore as a track-info case.
            getTrackInfo = (trackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a launch without saved state may start track 0 automatically.
        initialLoad = (savedInstanceState == null);
        // If the manager is already loading, no new request is made here; its broadcast will
        // deliver the playlist.
        if ( !Audio286077_PlaylistManager.isLoading(this) ) {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio286077_track_types, R.array.Audio286077_track_files );
            if (playlistExpandable) {
                // While a track-info dialog is being restored, a maximum age of 0 is passed
                // instead of one day.
                boolean maxExpired = (showingTrackInfo || getTrackInfo) ? false : true;
                needRefreshAction = true;
                requestPlaylistLoad( maxExpired ? PLAYLIST_MAX_AGE_MILLISECS : 0L );
            } else {
                // A playlist that cannot be expanded is built from the resource arrays here and
                // shown at once, without the manager.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistId = PLAYLIST_FOLDER;
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this, R.array.Audio286077_track_files, R.array.Audio286077_track_titles, R.array.Audio286077_track_descriptions, R.array.Audio286077_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = loadShuffleMode();
                tracksBuilder.repeatMode = loadRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh launch during a load, the refresh action is offered only when the
            // resources can be expanded; after a restore the saved flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio286077_track_types, R.array.Audio286077_track_files );
                needRefreshAction = playlistExpandable;
            }
            if ( Audio286077_PlaylistManager.isExpanding(this) ) {
                showRefreshOption();
            }
        }
        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.setupContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks for theme colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColor(-1);
    }

    /**
     * Creates the two track-info dialogs: an indeterminate progress dialog, and the info dialog
     * built around an inflated view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                // Progress dialog to indicate "please wait"
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage( getString(R.string.getting_track_info) );
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and forgets the item, so
                // no result opens the info dialog later.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                } );
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear showingTrackInfo, so a later state save
                                // does not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Configures the share and refresh items; the refresh item exists only while needRefreshAction
     * is set, and a progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept for showRefreshOption and hideRefreshOption; removing the item
        // nulls the field so those methods skip it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefreshOption();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any metadata fetch and drops the service reference after the superclass teardown;
     * the unbinding itself happens in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the toolbar and overflow menu; processed decides whether the superclass also sees
     * the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved first so that refreshPlaylistAdapter can restore it
            // once the expanded playlist arrives.
            savePlaybackPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            processed = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass() );
                startService(intent);
            }
            processed = true;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
        } else if (id == R.id.share) {
            String streamTitle = "";
            // With a prepared player, the share text comes from the service's now-playing text,
            // ignoring the no_track placeholder; otherwise it comes from the playlist's current
            // item.
            boolean isPlaybackStarted = ( (audioService != null) && audioService.isTrackLoaded() );
            if (isPlaybackStarted) {
                String trackTitle = audioService.getNowPlayingText();
                if ( (trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)) ) {
                    streamTitle = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if ( (audioItem != null) && audioItem.hasShareableUrl() ) {
                    if (streamTitle.length() > 0) {
                        streamTitle = streamTitle + ' ';
                    }
                    streamTitle = streamTitle + audioItem.uri;
                }
            } else {
                // A current index of -1 leaves the text empty, and the app label fallback below
                // fills it.
                if ( (playlist != null) && (playlist.getCurrentIndex() != -1) ) {
                    streamTitle = buildListeningText( playlist.getCurrentItem() );
                }
            }
            if ( streamTitle.length() == 0 ) {
                streamTitle = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackLabelIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, streamTitle);
            startActivity(intent);
            processed = true;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        configChanging = false;
    }

    /**
     * Runs before each show of a managed dialog: it fills the info dialog from the trackInfo
     * fields, and for the progress dialog starts the fetch that will replace it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        if (id == DIALOG_TRACK_INFO) {
            // The view is filled only while showingTrackInfo is set, which is what the fetch
            // callbacks and the state restore set.
            if ( showingTrackInfo && (trackInfoView != null) ) {
                View rowHeading;
                View rowLine;
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    String text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }
                rowHeading = trackInfoView.findViewById(R.id.artist_heading);
                rowLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream info and description each show their heading,
                // divider and text only when the text is non-empty; otherwise all three are
                // hidden.
                if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
                    if (rowHeading != null) {
                        rowHeading.setVisibility(View.VISIBLE);
                    }
                    if (rowLine != null) {
                        rowLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (rowHeading != null) {
                        rowHeading.setVisibility(View.GONE);
                    }
                    if (rowLine != null) {
                        rowLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                rowHeading = trackInfoView.findViewById(R.id.album_heading);
                rowLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
                    if (rowHeading != null) {
                        rowHeading.setVisibility(View.VISIBLE);
                    }
                    if (rowLine != null) {
                        rowLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (rowHeading != null) {
                        rowHeading.setVisibility(View.GONE);
                    }
                    if (rowLine != null) {
                        rowLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                rowHeading = trackInfoView.findViewById(R.id.year_heading);
                rowLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
                    if (rowHeading != null) {
                        rowHeading.setVisibility(View.VISIBLE);
                    }
                    if (rowLine != null) {
                        rowLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (rowHeading != null) {
                        rowHeading.setVisibility(View.GONE);
                    }
                    if (rowLine != null) {
                        rowLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                rowHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                rowLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
                    if (rowHeading != null) {
                        rowHeading.setVisibility(View.VISIBLE);
                    }
                    if (rowLine != null) {
                        rowLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (rowHeading != null) {
                        rowHeading.setVisibility(View.GONE);
                    }
                    if (rowLine != null) {
                        rowLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                rowHeading = trackInfoView.findViewById(R.id.description_heading);
                rowLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
                    if (rowHeading != null) {
                        rowHeading.setVisibility(View.VISIBLE);
                    }
                    if (rowLine != null) {
                        rowLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore previous scroll Y position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once could stop short of the saved position.
                            scrollView.post( new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo( 0,trackInfoScrollY );
                                }
                            } );
                        }
                    }
                } else {
                    if (rowHeading != null) {
                        rowHeading.setVisibility(View.GONE);
                    }
                    if (rowLine != null) {
                        rowLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Starts the metadata fetch for trackInfoItem; a null item only removes the progress
            // dialog.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if ( item.trackType.isLiveStream() ) {
                    // A live stream's page is fetched only when its URI differs from lastBadStreamUri;
                    // otherwise the dialog opens at once with empty stream info.
                    if ( isNewStreamUri(item.uri) ) {
                        trackInfoItem = item;
                        final HtmlFetchTask.ItemListener listener = new HtmlFetchTask.ItemListener() {
                            @Override
                            public final void onCancelled() {
                                trackInfoTask = null;
                                trackInfoItem = null;
                            }

                            @Override
                            public final void onLookupResult(StreamInfo streamInfo) {
                                // A null result records the URI, so that page is not fetched again.
                                if (streamInfo == null) {
                                    lastBadStreamUri = item.uri;
                                }
                                showTrackInfo(item, streamInfo);
                            }
                        };
                        // The task is stored so that cancelling the progress dialog, or onDestroy,
                        // can stop it.
                        HtmlFetchTask fetchHtmlTask = new HtmlFetchTask(listener);
                        trackInfoTask = fetchHtmlTask;
                        fetchHtmlTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Cached file, local file, or remote file.
                    trackInfoItem = item;
                    // Shared by the asset and remote paths: on success it replaces the progress
                    // dialog with the info dialog, filled from the file's tags.
                    final TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                        @Override
                        public final void onCancelled() {
                            trackInfoTask = null;
                            trackInfoItem = null;
                        }

                        @Override
                        public final void onTrackInfo(TrackMetadata metadata) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            // An empty or null tag title falls back to the playlist item's title.
                            trackInfoTitle = ( (metadata != null) && (metadata.title != null) && (metadata.title.length() > 0) ) ? metadata.title : item.title;
                            trackInfoArtist = (metadata != null) ? metadata.artist : null;
                            trackInfoAlbum = (metadata != null) ? metadata.album : null;
                            trackInfoYear = (metadata != null) ? metadata.year : null;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Bundled assets are opened through the asset manager; any other non-stream
                    // item is read by RemoteTrackInfoTask from its URI.
                    if ( item.isAsset() ) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(trackInfoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String assetName = item.uri;
                            String assetFolder = ( playlist != null ) ? playlist.folder : null;
                            // The asset path is the folder and the URI joined by a slash, for
                            // example folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                            // empty folder uses the URI alone.
                            String assetPath = ( (assetFolder != null) && !"".equals(assetFolder) ) ?
                                    (assetFolder + "/" + assetName) : assetName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is forgotten and the
                            // progress dialog is removed through the handler so the user is not
                            // left waiting.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post( new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    }
                                } );
                            }
                        }
                    } else {
                        // Remote file
                        RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(trackInfoListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no item to fetch, the progress dialog is removed at once.
                handler.post( new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                } );
            }
        }
    }

    /**
     * Checks the submenu items that match the saved shuffle and repeat modes each time the menu is
     * about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes the storage request from checkStoragePermission; codes 1, 2 and 3 install the
     * pending track as ringtone, notification or alarm when the grant array is non-empty and
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                // Pass other codes to superclass
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, granted or not, so a request runs only
        // once.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the screen returns, an expandable playlist is refreshed according to the manager's
     * status: re-expanded if it was only expanded, reloaded if it was saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus playlistStatus = Audio286077_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(PLAYLIST_MAX_AGE_MILLISECS);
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

    /**
     * Called when a configuration change is about to recreate the activity; configChanging stays
     * true until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate needs to restore the track-info dialog, the refresh action and the
     * status line across recreation; the keys must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item being fetched is saved only while a fetch runs, so onCreate can tell from its
        // presence that the progress dialog was up.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll is read only while it is showing; otherwise the last stored value is
        // saved with the other fields.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service
        if ( !audioServiceBound && !bindRequested ) {
            // bindRequested is set before binding so a second onStart, or a playTrackAt before the
            // connection, does not bind twice.
            bindRequested = true;
            Intent intent = new Intent("com.lorririx.myapps.audio.action.START", null, this, AudioService.class);
            // Binds with the START action and player type 0; the service is reached through
            // audioServiceConnection.
            intent.putExtra("com.lorririx.myapps.extra.PLAYER_TYPE", 0);
            bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }

        // Create receiver for audio service messages
        if (audioServiceReceiver == null) {
            // Each receiver is registered only once per start, while its field is null; onStop
            // unregisters it and clears the field.
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_STREAM_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create receiver for SetRingtoneService messages
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter( ACTION_RINGTONE_SET );
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create receiver for PlaylistManager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter( ACTION_PLAYLIST_LOADED );
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Called before the service connects, this leaves the bar disabled; onServiceConnected
        // calls it again.
        bindSeekBar();
    }

    /**
     * Undoes onStart in reverse: it saves an expandable playlist unless a save runs already, stops
     * the cache sync, unbinds the service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if ( playlistExpandable && !Audio286077_PlaylistManager.isSaving(this) ) {
            savePlaylist();
        }

        // The sync task checks isCancelled in its loop and in onPostExecute, so cancelling stops
        // both the walk and the list refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the audio service
        if (audioServiceBound || bindRequested) {
            // Both flags are reset so the next onStart binds again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        // Unregister the receivers
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped so the next bind looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshOption();
    }

    /**
     * -1 for the background means no swatch color, so the control bar keeps its color; the
     * foreground is passed on, where -1 also selects the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(foreground);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The layout audio_main must contain the music_controls stub, the recycler and the
     * contentAdLayout that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Broadcast receiver for handling messages sent from the audio cache
     * service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for handling messages sent from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Updates the player UI from the audio service's broadcasts, but only while the service
         * plays this screen's playlist; every other broadcast is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( isPlayingThisPlaylist() ) {
                if (ACTION_STATE_CHANGED.equals(action)) {
                    String stateName = intent.getStringExtra("com.lorririx.myapps.extra.STATE");
                    intent.getIntExtra("com.lorririx.myapps.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name, so the service must send
                    // an exact PlaybackState constant name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Pausing shows the play button and starts the blinking of the current
                        // time.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // Playing rebinds the seek bar, which restarts progress polling, and stops
                        // the blink with the time left visible.
                        case Playing:
                            bindSeekBar();
                            updatePlayPauseVisibility(true);
                            if ( (blinkTimer != null) && (timeCurrentView != null) ) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing shows the new track's title, shows pause at once and resets
                        // the bar and time to zero for the next track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle( audioService.getNowPlayingText() );
                            }
                            updatePlayPauseVisibility(true);
                            if ( (blinkTimer != null) && (timeCurrentView != null) ) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrentText("0:00");
                            break;
                        // Stopped resets the bar, time and buttons and blanks the title unless it
                        // already reads no_track.
                        case Stopped:
                        {
                            // Stop the progress updates and reset the graphics
                            // for the current track.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrentText("0:00");
                            updatePlayPauseVisibility(false);
                            if ( (blinkTimer != null) && (timeCurrentView != null) ) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // If the track title was set, clear it
                            if ( (statusText != null) && !statusText.equals( getString(R.string.no_track) ) ) {
                                setTrackTitle("");
                            }
                            break;
                        }
                    }
                    // Every state change redraws all rows, so the row status icons follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ( ACTION_POSITION_CHANGED.equals(action) ) {
                    // Position broadcasts move the bar and time label only when a seek bar is
                    // bound.
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.lorririx.myapps.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setTimeCurrentText( TimeFormat.format(progress) );
                    }
                } else if ( ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action) ) {
                    String text = intent.getStringExtra("com.lorririx.myapps.extra.NOW_PLAYING_TEXT");
                    if ( (text != null) && (text.length() != 0) ) {
                        // A text that arrives after the player stopped is blanked when a real
                        // title is showing, so the cleared title is not put back.
                        if ( (audioService != null) && audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped )
                        {
                            if ( (statusText != null) && !statusText.equals( getString(R.string.no_track) ) ) {
                                text = "";
                            }
                        }
                    } else {
                        // Null or empty text shows the no_track placeholder.
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ( ACTION_TRACK_CHANGED.equals(action) ) {
                } else if ( ACTION_STREAM_ERROR.equals(action) ) {
                    // Stream errors replace the title line with the service's message; a null
                    // message changes nothing.
                    String message = intent.getStringExtra("com.lorririx.myapps.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }

    }

    /**
     * Broadcast receiver for handling messages sent from the playlist
     * manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Receives the playlist manager's results and installs the playlist it delivers, keeping
         * the saved modes and the service's position.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( ACTION_PLAYLIST_LOADED.equals(action) ) {
                // playing is decided before the playlist is replaced: it is true when the service
                // has no playlist or plays one matching the old playlist, and false with no
                // service.
                boolean playing = true;
                if ( (audioService == null)
                        || ( (audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist) ) ) {
                    playing = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The manager hands over the playlist through a static getter; a null result
                // leaves the current playlist in place.
                Playlist loadedPlaylist = Audio286077_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the adapter refresh so the row of the current
                    // track is right on the first draw.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator( loadShuffleMode() );
                    updateRepeatIndicator( loadRepeatMode() );
                    // A loaded playlist is saved again, with the stored modes applied.
                    savePlaylist();
                    // When this screen's playlist was playing, the service is given the new object
                    // so both keep sharing one playlist.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistErrorCount = 0;
                    }
                    bindSeekBar();
                    // A paused service needs the blink restarted, because the stopped activity
                    // missed the pause broadcast.
                    if ( (audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) ) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ( ACTION_PLAYLIST_NOT_LOADED.equals(action) ) {
                // No saved playlist exists, so it is built from the resource arrays instead.
                expandPlaylist();
            } else if ( ACTION_PLAYLIST_EXPANDED.equals(action) ) {
                boolean playing = true;
                if ( (audioService == null)
                        || ( (audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist) ) ) {
                    playing = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio286077_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator( loadShuffleMode() );
                    updateRepeatIndicator( loadRepeatMode() );
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playlistErrorCount = 0;
                    }
                }
                // Expansion is finished, so the refresh progress ends; expandPlaylist asked the
                // manager to save, so this handler does not.
                hideRefreshOption();
            } else if ( ACTION_PLAYLIST_SAVED.equals(action) ) {
                // Ignore it.
            } else if ( ACTION_PLAYLIST_ERROR.equals(action) ) {
                String statusName = intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect, ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshOption();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for handling messages sent from the SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( ACTION_RINGTONE_SET.equals(action) ) {

            } else if ( ACTION_RINGTONE_ERROR.equals(action) ) {

            }
        }
    }

    /**
     * Playlist ID given to the builders in onCreate and expandPlaylist.
     */
    private static final String PLAYLIST_FOLDER = "Audio286077/playlist_772035_712673_286077";
    private static final String PLAYLIST_FILENAME = "Audio286077_playlist.json";
    private static final String SHARED_PREFS_NAME = "com.lorririx.myapps.AudioActivity";
    private static final String MEDIA_MOUNTED = "mounted";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Passed to requestPlaylistLoad as the maximum age from onCreate and onRestart.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L; // one day

    /**
     * Broadcast actions that the receivers registered in onStart filter on, all with the default
     * category.
     */
    private static final String ACTION_STATE_CHANGED = "com.lorririx.myapps.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.lorririx.myapps.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.lorririx.myapps.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.lorririx.myapps.broadcast.TRACK_CHANGED";
    private static final String ACTION_STREAM_ERROR = "com.lorririx.myapps.broadcast.ERROR";
    private static final String ACTION_RINGTONE_SET = "com.lorririx.myapps.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.lorririx.myapps.SetRingtoneService.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "com.lorririx.myapps.Audio286077.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.lorririx.myapps.Audio286077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.lorririx.myapps.Audio286077.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.lorririx.myapps.Audio286077.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.lorririx.myapps.Audio286077.PlaylistManager.broadcast.ERROR";

    // Context menu groups
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Group IDs of the track context menu; onContextItemSelected switches on them, and the item ID
     * carries the track index.
     */
    private static final int CONTEXT_MENU_PLAY_CACHE = 11;
    private static final int CONTEXT_MENU_CACHE_TRACK = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_STREAM = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REPLAY = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Kept apart from the permission codes 1 to 3 so that onActivityResult knows the result came
     * from the write-settings screen.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog IDs for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    private static boolean sDefaultFlag = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; most methods check it for null because
     * the connection can arrive after the first UI events.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio286077.CacheSyncTask cacheSyncTask;

    // Track info dialog
    private View trackInfoView;
    /**
     * Content of the track-info dialog, kept in fields so that onSaveInstanceState can save it and
     * onCreate can rebuild the dialog after recreation.
     */
    int trackInfoScrollY; // Scroll Y position
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item being fetched; non-null only while a fetch runs, which is why it is saved and read
     * back on restore.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with item URIs by isNewStreamUri and saved across recreation.
     */
    volatile String lastBadStreamUri;

    private boolean playlistExpandable; // PlaylistIsExpandable
    /**
     * True only for a launch without saved state; whichever of refreshPlaylistAdapter and
     * onServiceConnected first sees it set with a service starts track 0 and clears it.
     */
    private boolean initialLoad;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Menu items
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the options menu existed.
     */
    private boolean startProgressOnReady; // StartProgressWhenActionReady
    private boolean needRefreshAction; // NeedRefreshAction
    boolean showingTrackInfo;
    /**
     * This screen's playlist; after onServiceConnected it may be the same object as the service's
     * playlist.
     */
    private Playlist playlist;
    private CacheServiceConnection cacheBinding;

    // Controls
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate looks up the app label index.
     */
    int fallbackLabelIndex = -1;

    // Permissions
    private int pendingRequestCode = -1;
    /**
     * -1 means no ringtone request is waiting; a request code from 1 to 3 and a track index are
     * stored while permission dialogs are open.
     */
    private int pendingTrackIndex = -1;

    /**
     * Replaced in onStart with the stored player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * audioServiceBound follows the connection callbacks, while bindRequested marks a bind in
     * flight, so onStart and playTrackAt never bind twice.
     */
    private boolean audioServiceBound = false;
    private boolean bindRequested = false;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    // Whether the next blink tick shows the current time
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on its thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Receives the bound AudioService, syncs the playlists, and restores the seek bar, blink and
     * mode icons once the connection exists.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service, read here and kept in audioService for
            // direct calls.
            audioService = ( (AudioService) binder.serviceReference.get() );
            audioServiceBound = true;
            bindSeekBar();
            // A service that is already paused restarts the blink, because the pause broadcast
            // came before this screen listened.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Copy the service playlist to the activity if they are the
            // same.
            if ( ( playlist != null ) && ( audioService != null) ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches is adopted, so activity and service
                // share one object and the rows follow the player's position.
                if ( (servicePlaylist != null) && (servicePlaylist.size() != 0) ) {
                    if ( playlist.isSamePlaylist(servicePlaylist) ) {
                        playlist = servicePlaylist;
                        audioService.playlistErrorCount = 0;
                        audioService.setPlayWhenLoaded(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service playlist has not been created.
                    audioService.setPlaylist(playlist);
                    // When the service has no playlist, or an empty one, it is given this screen's
                    // playlist, with auto-play off.
                    audioService.playlistErrorCount = 0;
                    audioService.setPlayWhenLoaded(false);
                }
                // On a fresh launch this connection may be the first point with both playlist and
                // service, so track 0 is started here once, if the service is stopped, or paused on
                // another playlist.
                if (initialLoad) {
                    if ( audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) ) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }
            // Set the shuffle and repeat icons
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            // The icons are set from saved preferences, which hold the same modes that were
            // applied to the playlists.
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className){
            // Only the bound flag is cleared; audioService keeps its last reference.
            audioServiceBound = false;}
    };

    /**
     * On connection the cache service's reference is read from the binder and its cache file is
     * opened.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceReference.get();
            cacheBound = true;
            // The cache is opened from Audio286077_cache.dat, a name used only by this screen.
            audioCacheService.queueFile("Audio286077_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    // Makes the current time blink while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {

        @Override
        public final void run() {
            // Each tick flips the current-time label between visible and invisible; without a
            // label the flag is left as it is.
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    // Progress and status functions (for the track that's being played)
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            // Polls the player position while a seek bar is bound; it stops rescheduling itself
            // when playback stops or the bar is gone.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // Can be -1 if the player is being reset.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText( TimeFormat.format(position) );
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrentText( "0:00" );
                    }
                    // Only one poll follows each tick, 1000 ms later, and only while the service
                    // reports playing.
                    if ( audioService.isPlaying() ) {
                        // Call again if still playing
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

}
