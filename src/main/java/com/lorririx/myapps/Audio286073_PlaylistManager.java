/*
 * Background service that loads, expands and saves the app's playlist one intent at a time,
 * reporting each outcome by broadcast. LOAD reads a playlist file. EXPAND rebuilds the current
 * playlist from string-array resources and may save it. SAVE writes the current playlist.
 * Playlists pass between components through the static currentPlaylist, while broadcasts carry
 * only a filename, id or status name. Each status change is persisted so the static isLoading,
 * isExpanding and isSaving checks work from any component.
 */
package com.lorririx.myapps;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio286073_PlaylistManager extends IntentService {
    /**
     * Shared-preferences file holding the single "STATUS" key; getStatus and setStatus must use
     * the same name.
     */
    private final static String PREFS_FILENAME = "com.lorririx.myapps.Audio286073.PlaylistManager";

    /**
     * File of the most recent load or save; volatile because onStartCommand and onDestroy read it
     * on the main thread to cancel work running in onHandleIntent.
     */
    private volatile Playlist.PlaylistFile file;

    /**
     * Builder of the most recent expand, kept so it can be cancelled from the main thread in the
     * same way.
     */
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * In-memory copy of the last status; setStatus also persists it, and broadcasts report its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*
     * Set to true when cancellation is requested; checked while handling
     * the load and expand actions.
     */
    private volatile boolean cancelled;

    /**
     * Shared by the whole process: LOAD and EXPAND store their result here before broadcasting,
     * and EXPAND and SAVE read it as input.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns the parsed playlist only when the file opened without cancel or failure and is young
     * enough. Otherwise it returns null, with status NOT_FOUND, STALE or ERROR_LOADING (also when
     * the file reports failure), or left at LOADING when the file reports cancel.
     */
    private Playlist loadPlaylist(String filename, long upToMillisecondsAgo) {
        Playlist result = null;
        try {
            file = new Playlist.PlaylistFile();
            if ( file != null ) {
                // Now is read before opening, so the time spent opening does not add to the
                // measured age.
                long timeNow = System.currentTimeMillis();
                file.load(this, filename);
                if ( !file.isCancelled() && !file.hasFailed() ) {
                    long millisecondsAgo = timeNow - file.timestamp;
                    // A limit of 0 or less turns off the age check. Example: now 10,000,000 and
                    // timestamp 9,000,000 give age 1,000,000, within 86,400,000, so the file is
                    // read. A timestamp later than now gives a negative age and counts as STALE.
                    if ( upToMillisecondsAgo > 0L &&
                            ( millisecondsAgo < 0L || millisecondsAgo > upToMillisecondsAgo ) ) {
                        setStatus( PlaylistStatus.STALE );
                    }
                    else {
                        result = file.read(this);
                        setStatus( PlaylistStatus.FRESH );
                    }
                }
                else if ( file.hasFailed() ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            }
        }
        catch (FileNotFoundException e) {
            setStatus( PlaylistStatus.NOT_FOUND );
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }
        return result;
    }

    /**
     * Retrieves the last persisted status of the playlist manager from previous
     * invocations of entry points.
     *
     * @param wrapper Interface to global information about an application environment.
     * @return The last persisted status, or PlaylistStatus.UNKNOWN, if no status
     *         is saved in shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        // A missing preferences file or key gives UNKNOWN. setStatus stores the enum name, so
        // valueOf maps it back; any other text would make valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences savedPrefs = wrapper.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if ( savedPrefs != null ) {
            if ( savedPrefs.contains("STATUS") ) {
                String status = savedPrefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    /**
     * Updates the field and persists the status with a synchronous commit, so a receiver calling
     * getStatus after the following broadcast already sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences savedPrefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if ( savedPrefs != null ) {
            SharedPreferences.Editor prefsEd = savedPrefs.edit();
            if ( prefsEd != null ) {
                prefsEd.putString("STATUS", newStatus.name());
                prefsEd.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name, which tells receivers which failure
     * or cancellation occurred. Filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction("com.lorririx.myapps.Audio286073.PlaylistManager.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.lorririx.myapps.PlaylistManager.extra.STATUS", status.name());
        if ( filename != null ) {
            msg.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", filename);
        }
        if ( playlistId != null ) {
            msg.putExtra("com.lorririx.myapps.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(msg);
    }

    /**
     * Used by other components in the application to return the current
     * playlist.
     * @return The "current" playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING. Otherwise
     * status goes to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING
     * after an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ( playlist != null && filename != null && !"".equals(filename) ) {
            setStatus( PlaylistStatus.SAVING );
            file = new Playlist.PlaylistFile(playlist);
            if ( file == null ) {
                return;
            }
            try {
                file.save(this, filename);
                setStatus( PlaylistStatus.SAVED );
                Intent msg = new Intent();
                msg.setAction("com.lorririx.myapps.Audio286073.PlaylistManager.broadcast.PLAYLIST_SAVED");
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                msg.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(msg);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError(filename, null);
    }

    /**
     * Determines if the playlist manager is expanding a "current" playlist.
     *
     * @param wrapper Interface to global information about an application environment.
     * @return <code>true</code> if playlist manager is expanding, <code>false</code> if it not.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if the playlist manager is loading.
     *
     * @param wrapper Interface to global information about an application environment.
     * @return <code>true</code> if the playlist manager is loading, <code>false</code>
     *         if it is not.
     */
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand builds a
        // playlist and may then save it.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if the playlist manager is saving.
     *
     * @param wrapper Interface to global information about an application environment.
     * @return <code>true</code> if the playlist manager is saving, <code>false</code>
     *         if it is not.
     */
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio286073_PlaylistManager() {
        // The name is given to IntentService's worker thread, on which onHandleIntent runs each
        // queued intent in order.
        super("Audio286073_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is never interrupted here; the file is flagged for cancellation only
        // while it is loading or expanding.
        if ( status != PlaylistStatus.SAVING && file != null ) {
            if ( file.isPending() || file.isRunning() ) {
                // Cancel loading or expanding.
                file.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
        }
        if ( builder != null ) {
            // Cancel only if loading or expanding.
            if ( builder.isPending() || builder.isRunning() ) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. Each branch sets a starting status, does
     * the work, then sets a final status and broadcasts one outcome. An expand that saves adds a
     * save broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent == null ) { return; }

        Playlist playlist = null;
        String action = intent.getAction();
        if ( "com.lorririx.myapps.Audio286073.PlaylistManager.action.LOAD".equals(action) ) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME");
            // Without the extra, the maximum age is 86,400,000 ms, that is 24 hours; a value of 0
            // or less accepts a file of any age.
            long upToMillisecondsAgo = intent.getLongExtra("com.lorririx.myapps.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);

            if ( filename == null || "".equals(filename) ) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                playlist = loadPlaylist(filename, upToMillisecondsAgo);
                // A cancel seen through the flag, the file or the builder wins over the load
                // result and is reported as CANCELLED_LOADING, even if a playlist was read.
                if ( !cancelled && ( file == null || !file.isCancelled() ) &&
                        ( builder == null || !builder.isCancelled() ) ) {
                    if ( playlist != null ) {
                        // Send the loaded playlist to the listener.
                        if ( playlist != null ) {
                            Intent msg = new Intent();
                            msg.setAction("com.lorririx.myapps.Audio286073.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio286073_PlaylistManager.setCurrentPlaylist(playlist);
                            msg.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(msg);
                        }
                    }
                    else {
                        // Send error notice to listeners.
                        Intent msg = new Intent();
                        msg.setAction("com.lorririx.myapps.Audio286073.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name tells receivers why: NOT_FOUND, STALE or ERROR_LOADING.
                        msg.putExtra("com.lorririx.myapps.PlaylistManager.extra.STATUS", status.name());
                        msg.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(msg);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
        }
        else if ( "com.lorririx.myapps.Audio286073.PlaylistManager.action.EXPAND".equals(action) ) {
            setStatus(PlaylistStatus.EXPANDING);
            // Note: Playlist playlist can be null, which prompts an error to be sent to listeners.
            playlist = getCurrentPlaylist();
            String expandedPlaylistId = null;
            if ( playlist != null ) {
                expandedPlaylistId = playlist.id;
                // An absent id arrives as 0, which getStringArray cannot resolve, so callers must
                // supply all four ids.
                int filesArrayId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesArrayId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsArrayId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesArrayId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME");

                // A null filename still passes this test, so saving is then attempted and
                // savePlaylist reports ERROR_SAVING. An empty filename turns off saving.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra("com.lorririx.myapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A cancel that arrived before the build starts skips the work and reports
                // CANCELLED_EXPANDING with the playlist id.
                if ( cancelled ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if ( playlist != null ) {
                    Resources res = getResources();
                    if ( res != null ) {
                        // The new builder keeps the current playlist's id and title. It is stored
                        // in the field so a cancel can reach it during the build.
                        builder = new Playlist.PlaylistBuilder(
                                playlist.id, playlist.title);
                        if ( builder != null ) {
                            try {
                                String[] files = res.getStringArray(filesArrayId);
                                String[] titles = res.getStringArray(titlesArrayId);
                                String[] descriptions = res.getStringArray(descriptionsArrayId);
                                String[] trackTypes = res.getStringArray(trackTypesArrayId);

                                // Copy and include the "header" fields from the current playlist.
                                builder.creator = playlist.creator;
                                builder.annotation = playlist.annotation;
                                builder.info = playlist.info;
                                builder.image = playlist.image;
                                // Tracks of the old playlist are not passed to the builder; only the
                                // header fields and the four resource arrays are.
                                playlist = builder.addTracks(files, titles, descriptions, trackTypes)
                                                      .build();
                            }
                            catch (Resources.NotFoundException e) {
                                e.printStackTrace();
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }
                }

                // A cancelled builder is checked first, so a cancel during the build is reported
                // as cancelled rather than as an error.
                if ( builder != null && builder.isCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
                else if ( playlist == null ) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandedPlaylistId);
                }
                else {
                    // Status becomes EXPANDED and the new playlist is made current before the
                    // broadcast, so receivers can fetch it by id.
                    setStatus(PlaylistStatus.EXPANDED);
                    if ( playlist != null ) {
                        // Send the expanded playlist to the listener and set as current.
                        Intent msg = new Intent();
                        msg.setAction("com.lorririx.myapps.Audio286073.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio286073_PlaylistManager.setCurrentPlaylist(playlist);
                        msg.putExtra("com.lorririx.myapps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(msg);
                    }

                    // Saving adds its own PLAYLIST_SAVED or ERROR broadcast, and by then the
                    // status has moved past EXPANDED.
                    if ( saveAfterExpanding ) {
                        savePlaylist(playlist, filename);
                    }
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expandedPlaylistId);
            }
        }
        else if ( "com.lorririx.myapps.Audio286073.PlaylistManager.action.SAVE".equals(action) ) {
            setStatus(PlaylistStatus.SAVING);
            playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        }
        else if ( "com.lorririx.myapps.Audio286073.PlaylistManager.action.CANCEL".equals(action) ) {
            // The cancel took effect in onStartCommand; the queued intent only needs to be
            // consumed.
            ; // No work to be done.
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued. This lets CANCEL stop
     * the load or expand that onHandleIntent is running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null ) {
            String action = intent.getAction();
            if ( "com.lorririx.myapps.Audio286073.PlaylistManager.action.CANCEL".equals(action) ) {
                // Nothing in this class resets the flag, so every later LOAD or EXPAND handled by
                // this instance is reported as cancelled.
                cancelled = true;
                if ( file != null ) {
                    file.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if ( builder != null ) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
