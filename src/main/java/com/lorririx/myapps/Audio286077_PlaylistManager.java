/*
 * Loads a playlist file, builds an expanded playlist from string-array resources, or saves the
 * playlist, depending on the intent action, handling one intent at a time on the IntentService
 * worker thread. Every step records a PlaylistStatus both in a field and in shared preferences, so
 * other components can read it through the static getStatus helpers without binding. Results go
 * out as broadcasts (loaded, not loaded, expanded, saved, error) that carry the filename or
 * playlist id. The playlist itself lives in a static field that callers share. A CANCEL intent is
 * caught on the main thread in onStartCommand, which flags the running loader or builder and stops
 * the service.
 */
package com.lorririx.myapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio286077_PlaylistManager extends IntentService {
    public Audio286077_PlaylistManager() {
        super("Audio286077_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the playlist last loaded, expanded or installed by any instance, or null if there is
     * none; because the field is static, it outlives a stopped service within the same process.
     */
    static Playlist getCurrentPlaylist() {
        return Audio286077_PlaylistManager.currentPlaylist;
    }

    /**
     * Reads filename through a new PlaylistFile held in playlistLoader, so onDestroy and CANCEL
     * can reach it. Returns null when the load is cancelled (status left unchanged) or failed,
     * when the file is stale, or on an I/O error, with the status set to match. A maxAgeMillis of
     * zero or less turns the age check off.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The time is taken before load, so the time load spends does not count toward the
                // file's age.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = currentTimeMillis - playlistLoader.timestamp;
                    // A positive maximum age rejects files that are too old or dated in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        // Example: an age of 90000000 with a max of 86400000 lands here, and so
                        // does a timestamp 1 ms in the future (age -1).
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // A missing file gets its own status rather than being treated as an error, and
                // prints nothing.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any component and across service
     * instances, and returns UNKNOWN when nothing was stored yet. valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.lorririx.myapps.Audio286077.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
        }
        return playlistStatus;
    }

    /**
     * Both the EXPAND and SAVE actions start from the playlist installed here.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio286077_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Writes playlist to filename through a new PlaylistFile and sends PLAYLIST_SAVED with the
     * filename on success. A null playlist, a null or empty filename, or an IOException ends in
     * ERROR_SAVING and an error broadcast instead.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // SAVING is set here as well because EXPAND calls this method directly; onDestroy
            // reads this status to avoid cancelling a save.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction("com.lorririx.myapps.Audio286077.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(intent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated first and then committed to the preferences that getStatus reads;
     * commit writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.lorririx.myapps.Audio286077.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name so receivers can tell which step failed, which is
     * why every caller sets the status first. Filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.lorririx.myapps.Audio286077.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * An expansion in progress also counts as loading.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also returns true here, in line with the expand path that can end in savePlaylist.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stop any unfinished load or expansion
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one queued intent at a time, and dispatches on the action; a null
     * intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lorririx.myapps.Audio286077.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the filename is checked, so isLoading reports true from
                // the start.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME");
                // The maximum age defaults to 86400000 ms when the extra is absent; a caller can
                // pass 0 or less to accept a file of any age.
                final long maxAgeMillis = intent.getLongExtra("com.lorririx.myapps.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so the cancelled flag or a
                    // cancelled loader or expander gives CANCELLED_LOADING.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.lorririx.myapps.Audio286077.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist get the new one.
                            currentPlaylist = loadedPlaylist;
                            loadedIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Reached for stale, missing, unreadable or failed files; the STATUS extra
                        // carries whatever loadPlaylist left set.
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.lorririx.myapps.Audio286077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.lorririx.myapps.Audio286077.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static reference keeps the rest of this branch on one
                // playlist.
                final Playlist currentPlaylist = Audio286077_PlaylistManager.currentPlaylist;
                String playlistId = null;
                Playlist playlist = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent, and getStringArray
                    // throws Resources.NotFoundException for an id with no array.
                    final int filesResId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename other than empty. A null filename
                    // passes this check, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.lorririx.myapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The builder is stored in the field before the arrays are read, so a
                            // CANCEL can reach it through playlistExpander.cancel().
                            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (playlistExpander != null) {
                                try {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    final Playlist.PlaylistBuilder builder = playlistExpander;
                                    // Creator, annotation, info and image carry over from the
                                    // current playlist; only the tracks come from the four resource
                                    // arrays, passed in the order files, titles, descriptions, types.
                                    builder.creator = currentPlaylist.creator;
                                    builder.annotation = currentPlaylist.annotation;
                                    builder.info = currentPlaylist.info;
                                    builder.image = currentPlaylist.image;
                                    playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                                } catch (Resources.NotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // This check comes after the build, so a cancel during addTracks or build
                    // gives CANCELLED_EXPANDING even if a playlist came back.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.lorririx.myapps.Audio286077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the static one before its id is
                            // broadcast and before any save, so later SAVE intents also write the
                            // expanded list.
                            Audio286077_PlaylistManager.currentPlaylist = playlist;
                            expandedIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.sendBroadcast(expandedIntent);
                        }
                        // The save runs synchronously on this worker thread after the EXPANDED
                        // broadcast and moves the status on to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.lorririx.myapps.Audio286077.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this intent is handled; if that is null,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME"));
            } else if ("com.lorririx.myapps.Audio286077.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent queues for onHandleIntent,
     * so CANCEL reaches work that is already running instead of waiting its turn. It sets the
     * flag, marks the loader and the builder, then calls stopSelf. The CANCEL intent is still
     * passed to super, so it later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.lorririx.myapps.Audio286077.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shared by all instances and the static accessors, and holds the last loaded, expanded or
     * installed playlist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the main thread in onStartCommand and read by the worker thread, hence volatile;
     * a new service instance starts with it false.
     */
    private volatile boolean cancelled;

    /**
     * The builder of the expansion in progress, kept so that onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * The PlaylistFile of the latest load or save; one field serves both, which is why onDestroy
     * checks for SAVING.
     */
    private volatile Playlist.PlaylistFile playlistLoader;

    /**
     * The in-memory copy of the status; setStatus also persists it for getStatus.
     */
    private volatile PlaylistStatus status;
}
