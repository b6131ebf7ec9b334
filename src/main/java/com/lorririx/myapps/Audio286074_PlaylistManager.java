/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a stored
 * playlist if it is young enough, EXPAND builds a new playlist from the current one plus four
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so other components can poll it
 * through the static helpers. Results go out as default-category broadcasts. The static
 * currentPlaylist is the hand-off point: LOAD and EXPAND replace it, while EXPAND and SAVE read
 * it.
 */
package com.lorririx.myapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio286074_PlaylistManager extends IntentService {

	/**
	 * Last status set by this instance. It is volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Store used by the most recent load or save. onStartCommand and onDestroy reach into it to
	 * set its cancel mode.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Set by a CANCEL intent and never cleared, so every later LOAD or EXPAND on this instance
	 * reports as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance within the process.
	 */
	private static Playlist currentPlaylist;

	public Audio286074_PlaylistManager() {
		super("Audio286074_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns the stored playlist only when it opens without cancel or failure and its timestamp
	 * is within maxAgeMillis of now. Otherwise it returns null and leaves the reason in the
	 * status. With a max age of 86,400,000 ms, a file stamped 90,000,000 ms ago is STALE. A file
	 * stamped in the future has a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// now is taken before open, so time spent opening does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageInMilliseconds = now - playlistLoader.timestamp;
					// a non-positive max age accepts a stored playlist of any age
					if (maxAgeMillis <= 0 || (ageInMilliseconds >= 0 && ageInMilliseconds <= maxAgeMillis)) {
						playlist = playlistLoader.read(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				// FileNotFoundException is caught before IOException because it is a subclass; the
				// reverse order would not compile.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus, so any context can query it even with no service
	 * running. Returns UNKNOWN if nothing was stored. valueOf throws IllegalArgumentException if
	 * the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxtWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctxtWrapper.getSharedPreferences("com.lorririx.myapps.Audio286074.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) 
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the file name. A null playlist, a
	 * null or empty name, or an IOException all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			// The write goes through playlistLoader, where onDestroy sees it; the SAVING status
			// keeps onDestroy from switching it to CANCEL.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.lorririx.myapps.Audio286074.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);
				// Returning here skips the error path below, which runs only on invalid input or a
				// failed write.
				return;
			}
			catch (IOException ioe) { ioe.printStackTrace(); }
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Sets the field and commits synchronously to preferences, so getStatus elsewhere sees the new
	 * value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.lorririx.myapps.Audio286074.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Each error broadcast carries the current status name, which tells receivers which step
	 * failed. File name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.lorririx.myapps.Audio286074.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null)
			intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper ctxtWrapper) {
		PlaylistStatus status = getStatus(ctxtWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper ctxtWrapper) {
		PlaylistStatus status = getStatus(ctxtWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxtWrapper) {
		PlaylistStatus status = getStatus(ctxtWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override 
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * While the status is SAVING the store is left as is. Otherwise a pending or running store is
	 * set to CANCEL, and an active expander is cancelled, before the service stops.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one queued intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lorririx.myapps.Audio286074.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME");
				// The default max age is 24 * 3600 * 1000 = 86,400,000 ms. A value of 0 or less
				// accepts a file of any age.
				long maxAgeMillis = intent.getLongExtra("com.lorririx.myapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000L);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after the load returns, so a cancel that arrived
					// mid-load wins over a playlist that was read.
					if (this.cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else 
						if (playlist != null) {
							assert(playlist != null);
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.lorririx.myapps.Audio286074.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(loadedIntent);
						}
						else {
							// The status left by loadPlaylist, such as STALE or NOT_FOUND, travels
							// with the broadcast so receivers can tell why nothing loaded.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.lorririx.myapps.Audio286074.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.STATUS", this.status.name());
							notLoadedIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(notLoadedIntent);
						}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.lorririx.myapps.Audio286074.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion starts from the playlist left by an earlier LOAD, EXPAND or
				// setCurrentPlaylist. With none, the result is ERROR_EXPANDING with no id.
				Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist != null) {
					String playlistId = srcPlaylist.id;
					// Each id must name a string array resource; these extras default to 0.
					int urlsResId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME");
					// An empty file name turns saving off. A null name still reads the flag, and
					// savePlaylist then reports ERROR_SAVING.
					boolean shouldSave = ("".equals(fileName) ? false : intent.getBooleanExtra("com.lorririx.myapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					} 
					else if (srcPlaylist != null) {
						playlist = null;
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);
							if (playlistExpander != null) {
								try {
									final String[] urls = res.getStringArray(urlsResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descs = res.getStringArray(descsResId);
									final String[] trackTypes = res.getStringArray(typesResId);
									// Playlist-level metadata is copied from the source so the
									// expanded playlist keeps it.
									playlistExpander.creator = srcPlaylist.creator;
									playlistExpander.info = srcPlaylist.info;
									playlistExpander.annotation = srcPlaylist.annotation;
									playlistExpander.image = srcPlaylist.image;
									playlist = playlistExpander.addTracks(urls, titles, descs, trackTypes).build();									
								}
								catch (Resources.NotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					}
					// Checked before the result, so a cancel during expand reports
					// CANCELLED_EXPANDING even if expand returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						assert(playlist != null);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.lorririx.myapps.Audio286074.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers calling
						// getCurrentPlaylist get the expanded one.
						currentPlaylist = playlist;
						expandedIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(expandedIntent);
						// Saving follows the EXPANDED broadcast, so a failed save sends a separate
						// error broadcast afterwards.
						if (shouldSave)
							savePlaylist(playlist, fileName);
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.lorririx.myapps.Audio286074.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE ignores the cancelled flag. A CANCEL that reaches this worker does nothing,
				// because its effect is applied in onStartCommand.
				this.setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			}
			else if("com.lorririx.myapps.Audio286074.PlaylistManager.action.CANCEL".equals(action))
				;
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the running job at
	 * once rather than waiting behind it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.lorririx.myapps.Audio286074.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (playlistLoader != null)
					playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// stopSelf leads to onDestroy, which repeats the cancel checks on the store and
				// expander.
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }

}
