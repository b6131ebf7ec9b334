/*
 * Handles LOAD, EXPAND and SAVE intents sequentially on the IntentService worker thread, and
 * answers CANCEL early from onStartCommand. Progress is kept as a PlaylistStatus in a field and
 * mirrored into private SharedPreferences, so static helpers can report it to any component. LOAD
 * fills the static currentPlaylist from a file if it is not too old. EXPAND turns currentPlaylist
 * into a larger playlist built from string-array resources and may save it. SAVE writes
 * currentPlaylist out. Every outcome is announced by a default-category broadcast.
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

public class Audio286075_PlaylistManager extends IntentService {

	/**
	 * Volatile because the main thread reads it in onDestroy while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Last store used for loading or saving. It is shared with onStartCommand and onDestroy, which
	 * set its cancel mode.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Once set by CANCEL it stays true, so later LOAD and EXPAND intents on this instance end as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static and shared by all instances of this service in the process.
	 */
	private static Playlist currentPlaylist;

	public Audio286075_PlaylistManager() {
		super("Audio286075_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Yields a playlist only if the file opens without cancel or failure and now minus its
	 * timestamp lies between 0 and maxAgeMillis. Otherwise it returns null with STALE, NOT_FOUND
	 * or ERROR_LOADING as the status. With maxAgeMillis 3,600,000 and a file 3,000,000 ms old, the
	 * result is FRESH. At 4,000,000 ms old it is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Captured before open, so the age excludes the time spent opening.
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
				// This catch precedes the IOException one because FileNotFoundException is its
				// subclass.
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
	 * Lets any context read the persisted status without a running service; gives UNKNOWN if none
	 * was stored. valueOf throws IllegalArgumentException for a name that is not a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxtWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = ctxtWrapper.getSharedPreferences("com.lorririx.myapps.Audio286075.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) 
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast. Invalid input or an
	 * IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Assigned to playlistLoader, so onDestroy can see it; the SAVING status stops
			// onDestroy from cancelling it.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.lorririx.myapps.Audio286075.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);
				// Skips the shared error path below.
				return;
			}
			catch (IOException ioe) { ioe.printStackTrace(); }
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so the stored status is current by the time this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences("com.lorririx.myapps.Audio286075.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status name says which step failed. File name and playlist id are attached only when
	 * given.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.lorririx.myapps.Audio286075.PlaylistManager.broadcast.ERROR");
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
	 * True for EXPANDING as well as LOADING.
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
	 * A store is switched to CANCEL only when the status is not SAVING. Any pending or running
	 * expander is always cancelled.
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
	 * Intents are handled one by one in arrival order on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.lorririx.myapps.Audio286075.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME");
				// One day by default: 24 * 3600 * 1000 = 86,400,000 ms. Zero or negative disables
				// the age check.
				long maxAgeMillis = intent.getLongExtra("com.lorririx.myapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000L);
				if (fileName != null && !"".equals(fileName)) {					
					Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
					// Any cancel flag seen after the load beats a successful read.
					if (this.cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else 
						if (playlist != null) {
							assert(playlist != null);
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.lorririx.myapps.Audio286075.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(loadedIntent);
						}
						else {
							// Carries the status loadPlaylist left behind, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing loaded.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.lorririx.myapps.Audio286075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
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
			else if ("com.lorririx.myapps.Audio286075.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Needs a playlist from an earlier LOAD, EXPAND or setCurrentPlaylist. Without
				// one, ERROR_EXPANDING is broadcast with no id.
				Playlist srcPlaylist = currentPlaylist;
				if (srcPlaylist != null) {
					String playlistId = srcPlaylist.id;
					// These extras default to 0 and must each name a string array resource.
					int urlsResId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME");
					// An empty file name disables saving. A null name still reads the flag, and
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
									// Creator, info, annotation and image carry over from the source
									// playlist.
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
					// A cancel during expand takes precedence over any playlist it returned.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						assert(playlist != null);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.lorririx.myapps.Audio286075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting, so receivers see the expanded playlist
						// through getCurrentPlaylist.
						currentPlaylist = playlist;
						expandedIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(expandedIntent);
						// The save runs after the EXPANDED broadcast, so its own success or error
						// is announced separately.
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
			else if("com.lorririx.myapps.Audio286075.PlaylistManager.action.SAVE".equals(action)) {
				// The cancelled flag is not consulted for SAVE. When CANCEL is dequeued here it
				// has no effect; onStartCommand already acted on it.
				this.setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, fileName);
			}
			else if("com.lorririx.myapps.Audio286075.PlaylistManager.action.CANCEL".equals(action))
				;
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL can flag and cancel the current
	 * job before it is queued.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.lorririx.myapps.Audio286075.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelled = true;
				if (playlistLoader != null)
					playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				if (playlistExpander != null)
					playlistExpander.cancel();
				// Asking the service to stop brings onDestroy, which re-checks the store and
				// expander.
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }

}
