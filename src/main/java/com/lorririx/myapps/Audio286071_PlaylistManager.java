/*
 * Handles playlist load, expand and save requests one after another on an IntentService worker
 * thread, according to the intent action. Progress is recorded through setStatus, which also
 * writes the status into a private preferences file that the static status helpers read from any
 * component. Every outcome goes out as a broadcast carrying the file name, playlist id or status
 * as extras. A LOAD or EXPAND that succeeds replaces the static current playlist that EXPAND and
 * SAVE start from, so one must be loaded or set before those run. CANCEL is handled in
 * onStartCommand on the main thread, so it can reach the store or builder while the worker uses
 * it.
 */
package com.lorririx.myapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio286071_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker assigns it while onDestroy and CANCEL on the main thread read it
	 * to set its cancel mode.
	 */
	private volatile Playlist.PlaylistFile playlistStore = null;
	/**
	 * Keeps the last expand's builder; because it persists, a later LOAD on this instance also
	 * treats its cancelled state as a cancelled load.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	
    /**
     * broadcastError and the not-loaded broadcast send this value, so it must already hold the
     * outcome when they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	/**
	 * Written only by a CANCEL in onStartCommand and never reset in this class, so all later LOAD
	 * and EXPAND requests on this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * There can be only one current playlist for the application at any one time.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Null until a successful LOAD or EXPAND, or a setCurrentPlaylist call; static, so it outlives
	 * service instances.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * @param fileName the file to be loaded
	 * @param maxAgeMillis treats the loaded playlist as stale if older than this many millisecs
	 * @return the loaded playlist as defined by the store
	 */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    	// Gives a playlist only for a loaded, uncancelled, unfailed and fresh file; otherwise
    	// null. FRESH, STALE, NOT_FOUND or ERROR_LOADING (also for a failed load) marks the case,
    	// and a cancelled load keeps the LOADING status.
    	Playlist playlist = null;

    	// Published to the field before load, so another thread can cancel it mid-read.
    	playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
        	try {
	    		// Read before loading, so the time the read takes does not add to the age.
	    		long now = System.currentTimeMillis();
	    		
	    		playlistStore.load(this, fileName);
	    		if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
	    			if (playlistStore.hasFailed()) {
	    				setStatus(PlaylistStatus.ERROR_LOADING);
	    			}
	    		} else {
	    			// Treat the play list as stale if too old
	    			long ageMillis = now-playlistStore.timestamp;
	    			// Example: with now at 20000, timestamp 12000 and maxAgeMillis 5000, the age
	    			// of 8000 exceeds the limit, giving STALE and no playlist. A negative age,
	    			// from a timestamp later than now, is also STALE. A maxAgeMillis of zero or
	    			// less skips the check.
	    			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
	    				setStatus(PlaylistStatus.STALE);
	    			} else {
		    			playlist = playlistStore.read(this);
		    			setStatus(PlaylistStatus.FRESH);
	    			}
	    		}
    		} catch (FileNotFoundException fnfe) {
    			// Must precede the IOException catch, because FileNotFoundException is a subclass
    			// and would otherwise be reported as ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
    	return playlist;
    }

    /**
     * Uses the preferences, not a service instance, so callers need only a context. Only setStatus
     * writes STATUS, always with an enum name, so valueOf succeeds; an absent key yields UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences("com.lorririx.myapps.Audio286071.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else {
        	return PlaylistStatus.UNKNOWN;
        }
    }

	/**
	 * Installs the playlist that later EXPAND and SAVE requests use.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio286071_PlaylistManager.currentPlaylist = currentPlaylist;
	}

    public Audio286071_PlaylistManager() {
        // The name passed here labels the IntentService worker thread.
        super("Audio286071_PlaylistManager");
    }

    /**
     * Saves only with a non-null playlist and a non-empty filename. Invalid input or an
     * IOException leads to ERROR_SAVING plus an error broadcast; success leads to SAVED plus
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
	        
	        // Stored in the field so onDestroy can see it; onDestroy does not cancel the store
	        // while status is SAVING.
	        playlistStore = new Playlist.PlaylistFile(playlist);
	        if (playlistStore == null) {
	        	return;
	        }
	    	try {
	    		playlistStore.save(this, filename);
				// Set before broadcasting, so receivers querying the status see SAVED.
				setStatus(PlaylistStatus.SAVED);
				
				Intent savedIntent = new Intent();
	            savedIntent.setAction("com.lorririx.myapps.Audio286071.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(savedIntent);
				
	            return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	// A null filename is allowed here; broadcastError omits that extra.
    	broadcastError(filename, null);
    	return;
    }

    /**
     * Updates the status of the playlist load/save/expand
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;

	    // commit is synchronous, so a getStatus call straight afterwards reads this value. Both
	    // methods must name the same preference file.
	    SharedPreferences prefs = getSharedPreferences("com.lorririx.myapps.Audio286071.PlaylistManager", Context.MODE_PRIVATE);
	    if (prefs != null) {
	        Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("STATUS", status.name());
	        	editor.commit();
	        }
	    }
    }

    /**
     * Sends the status field as it stands, so callers set the failing status before calling. The
     * file name and id extras are present only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.lorririx.myapps.Audio286071.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * Based on the persisted status, so the answer reflects the last value written, even if no
     * service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
    	// If destroyed whilst saving then let the save complete
        if (status != PlaylistStatus.SAVING) {
	        // A store that has already finished is not flagged; only one still loading or saving
	        // gets cancel mode.
	        if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
	        }
        }
        // The builder is cancelled in any status, as long as it is pending or running.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
        	playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// IntentService delivers intents here on its worker thread, one at a time and in arrival
    	// order, so requests sent in sequence never overlap.
    	if (intent != null) {
            final String action = intent.getAction();
            if ("com.lorririx.myapps.Audio286071.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the file name is validated, so observers see the request start even
                // when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                
                String fileName = intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME");
                // Defaults to 86400000 ms when the extra is missing; zero or less turns off the
                // age check.
                long maxAgeMillis = intent.getLongExtra("com.lorririx.myapps.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (fileName != null && !"".equals(fileName)) {
	                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
	                // Any cancellation overrides a loaded playlist: the flag, the store's cancel
	                // state, or a builder left cancelled by an earlier EXPAND on this instance.
	                if (cancelled || ((playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
	                	// cancelled during load
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(fileName, null);
	                } else if (playlist != null) {
		                if (playlist != null) {
	                        Intent loadedIntent = new Intent();
	                        loadedIntent.setAction("com.lorririx.myapps.Audio286071.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				// Stored before broadcasting, so receivers can read the new playlist
	        				// through getCurrentPlaylist.
	        				currentPlaylist = playlist;
	                        loadedIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", fileName);
	                        sendBroadcast(loadedIntent);
		                }
	                } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.lorririx.myapps.Audio286071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
            		// A null or empty file name is rejected without touching the store.
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
                }
            } else if ("com.lorririx.myapps.Audio286071.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Works on the current playlist; if there is none, the request ends with
                // ERROR_EXPANDING and an error broadcast without ids.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                	// Saved before playlist is overwritten, so later error broadcasts can still
                	// name it.
                	String playlistId = playlist.id;
                	
	                // The four array resource ids come from the intent and read as 0 when absent,
	                // so the caller must send all of them.
	                int filesResourceId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.FILES_RES_ID", 0);
	                int titlesResourceId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.TITLES_RES_ID", 0);
	                int descriptionsResourceId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                int trackTypesResourceId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                String saveFileName = intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME");
	                // A null file name passes this test, because "".equals(null) is false;
	                // savePlaylist then rejects it with ERROR_SAVING.
	                boolean saveAfterExpanding = (!"".equals(saveFileName) && 
                                              intent.getBooleanExtra("com.lorririx.myapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	
	                // A CANCEL received before expansion begins means no builder is made.
	                if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlist.id);
	                	return;
	                } else if (playlist != null) {
		                Resources res = getResources();
		                if (res != null) {
			                // Made visible in the field before building, so a main-thread CANCEL
			                // or onDestroy can cancel the expansion.
			                playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
			                if (playlistExpander != null) {
			                	try {
				                	String[] files = res.getStringArray(filesResourceId);
				                	String[] titles = res.getStringArray(titlesResourceId);
				                	String[] descriptions = res.getStringArray(descriptionsResourceId);
				                	String[] trackTypes = res.getStringArray(trackTypesResourceId);
				                	// Copy the playlist's settings to the builder
				                	playlistExpander.annotation = playlist.annotation;
				                	playlistExpander.creator = playlist.creator;
				                	playlistExpander.info = playlist.info;
				                	playlistExpander.image = playlist.image;
					            	// Only the local variable changes here; the static current
					            	// playlist is swapped after the cancel check.
					            	playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
			                	} catch (Resources.NotFoundException e) {
			                		e.printStackTrace();
			                		playlist = null;
			                	}
			                } else {
			                	playlist = null;
			                }
		                } else {
		                	playlist = null;
		                }
	                } else {
	                	playlist = null;
	                }

	                // A builder cancelled during the expand overrides any result it produced.
	                if ((playlistExpander != null && playlistExpander.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlistId);
	                } else if (playlist != null) {
		                setStatus(PlaylistStatus.EXPANDED);
		                
		                if (playlist != null) {
	                        Intent expandedIntent = new Intent();
	                        expandedIntent.setAction("com.lorririx.myapps.Audio286071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// Made current before the broadcast, so receivers and a following SAVE
		    				// see the expanded playlist.
		    				currentPlaylist = playlist;
	                        expandedIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                        sendBroadcast(expandedIntent);
		                }
		                
		                if (saveAfterExpanding) {
			                // Status then goes from EXPANDED to SAVING, and on to SAVED or
			                // ERROR_SAVING.
			                savePlaylist(playlist, saveFileName);
		                }
	                } else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		                broadcastError(null, playlistId);
	                }
                } else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
                }
            } else if ("com.lorririx.myapps.Audio286071.PlaylistManager.action.SAVE".equals(action)) {
                // Valid inputs make savePlaylist set SAVING again; without a current playlist or a
                // file name it moves straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(currentPlaylist, intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME"));
            } else if ("com.lorririx.myapps.Audio286071.PlaylistManager.action.CANCEL".equals(action)) {
            	// See onStartCommand 
            }
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread before queueing, so CANCEL reaches work the worker is already
        // doing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lorririx.myapps.Audio286071.PlaylistManager.action.CANCEL".equals(action)) {
                // Raised before touching the store or builder, so the worker notices it even if
                // neither has been created yet.
                cancelled = true;
        		if (playlistStore != null) {
        			// The store is flagged even during a save, which onDestroy avoids.
        			playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        		}
        		if (playlistExpander != null) {
        			playlistExpander.cancel();
        		}
        		// Triggers onDestroy, which also cancels a store or builder still in progress.
        		stopSelf();
            }
        }
        // The intent is still queued for onHandleIntent, whose CANCEL branch is empty.
        return super.onStartCommand(intent, flags, startId);
    }

}
