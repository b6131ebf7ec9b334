/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by the intent action. Each step records its progress through setStatus.
 * setStatus copies the status into a private preferences file, so the static status helpers can
 * read it from any component. Each outcome is announced by a broadcast whose extras carry the file
 * name, the playlist id or the status. A successful LOAD or EXPAND replaces the static current
 * playlist, which EXPAND and SAVE then read, so those two need a playlist loaded or set first.
 * CANCEL is acted on in onStartCommand on the main thread, so it can reach the store or builder
 * the worker is busy with.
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

public class Audio286070_PlaylistManager extends IntentService {

	/**
	 * Store used by the latest load or save. It is kept in a volatile field so that onDestroy and
	 * a CANCEL on the main thread can flag it while the worker is using it.
	 */
	private volatile Playlist.PlaylistFile playlistStore = null;
	/**
	 * Builder from the latest expand. It outlives that request, so a later LOAD on the same
	 * instance also checks it for cancellation.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	
    /**
     * Last status set by this instance. broadcastError and the not-loaded broadcast read it, so it
     * must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so every later LOAD
	 * or EXPAND on this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * There can be only one current playlist for the application at any one time.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Null until a successful LOAD or EXPAND, or a setCurrentPlaylist call, stores one; it stays
	 * for the life of the process.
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
    	// Returns null unless the file loads, is neither cancelled nor failed, and is fresh. The
    	// status set here (FRESH, STALE, NOT_FOUND or ERROR_LOADING, also for a failed load)
    	// tells the caller which case applied; a cancelled load leaves the status at LOADING.
    	Playlist playlist = null;

    	// Assigned to the field before loading, so that a CANCEL or onDestroy on another thread
    	// can set its cancel mode during the load.
    	playlistStore = new Playlist.PlaylistFile();
        if (playlistStore != null) {
        	try {
	    		// Taken before the load, so the age is measured against the time the request
	    		// began, not the time reading ended.
	    		long now = System.currentTimeMillis();
	    		
	    		playlistStore.load(this, fileName);
	    		if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
	    			if (playlistStore.hasFailed()) {
	    				setStatus(PlaylistStatus.ERROR_LOADING);
	    			}
	    		} else {
	    			// Treat the play list as stale if too old
	    			long ageMillis = now-playlistStore.timestamp;
	    			// Example: now 10000, timestamp 4000 and maxAgeMillis 5000 give an age of
	    			// 6000, which is over the limit, so the playlist is STALE and is never
	    			// converted. A timestamp later than now gives a negative age, which is also
	    			// STALE. A maxAgeMillis of zero or less skips the check.
	    			if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
	    				setStatus(PlaylistStatus.STALE);
	    			} else {
		    			playlist = playlistStore.read(this);
		    			setStatus(PlaylistStatus.FRESH);
	    			}
	    		}
    		} catch (FileNotFoundException fnfe) {
    			// This catch comes before the broader IOException, which FileNotFoundException
    			// extends, so a missing file is reported as NOT_FOUND rather than ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
    	return playlist;
    }

    /**
     * Reads the preferences rather than a service field, so an activity can ask without a service
     * instance. valueOf round-trips because setStatus stores only enum names; a missing key gives
     * UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences("com.lorririx.myapps.Audio286070.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } else {
        	return PlaylistStatus.UNKNOWN;
        }
    }

	/**
	 * Lets other components install the playlist that EXPAND and SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio286070_PlaylistManager.currentPlaylist = currentPlaylist;
	}

    public Audio286070_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio286070_PlaylistManager");
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast; success sets SAVED and broadcasts PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
	        
	        // Kept in the field so onDestroy sees the save in progress; while status is SAVING,
	        // onDestroy leaves the store uncancelled.
	        playlistStore = new Playlist.PlaylistFile(playlist);
	        if (playlistStore == null) {
	        	return;
	        }
	    	try {
	    		playlistStore.save(this, filename);
				// SAVED is set before the broadcast, so receivers calling getStatus see the
				// finished state.
				setStatus(PlaylistStatus.SAVED);
				
				Intent savedIntent = new Intent();
	            savedIntent.setAction("com.lorririx.myapps.Audio286070.PlaylistManager.broadcast.PLAYLIST_SAVED");
	            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(savedIntent);
				
	            return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	// filename may be null here; broadcastError then leaves out that extra.
    	broadcastError(filename, null);
    	return;
    }

    /**
     * Updates the status of the playlist load/save/expand
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;

	    // commit writes synchronously, so getStatus called right afterwards sees this value.
	    // getStatus must use the same preference file name.
	    SharedPreferences prefs = getSharedPreferences("com.lorririx.myapps.Audio286070.PlaylistManager", Context.MODE_PRIVATE);
	    if (prefs != null) {
	        Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString("STATUS", status.name());
	        	editor.commit();
	        }
	    }
    }

    /**
     * Sends the current status field, so callers set the failing status first. Each optional extra
     * is added only when it is non-null, so receivers must allow either one to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.lorririx.myapps.Audio286070.PlaylistManager.broadcast.ERROR");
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
     * These checks read the persisted status, so they report the last value written, even after
     * the service has stopped.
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
	        // Only a store that is still loading or saving is flagged; a finished one is left
	        // alone.
	        if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
	        }
        }
        // The expander is cancelled whatever the status is, but only while it is still pending or
        // running.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
        	playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// Runs on the worker thread, one intent at a time in arrival order, so a LOAD, EXPAND and
    	// SAVE sent in sequence run in that order.
    	if (intent != null) {
            final String action = intent.getAction();
            if ("com.lorririx.myapps.Audio286070.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set before the file name is checked, so code polling the status sees
                // the request as begun even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                
                String fileName = intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME");
                // When the extra is absent the freshness limit is 86400000 ms; a value of zero or
                // less turns off the age check in loadPlaylist.
                long maxAgeMillis = intent.getLongExtra("com.lorririx.myapps.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (fileName != null && !"".equals(fileName)) {
	                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
	                // Cancellation wins over any result. The flag, a store in cancel state, or a
	                // builder cancelled during an earlier EXPAND on this instance all give
	                // CANCELLED_LOADING.
	                if (cancelled || ((playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
	                	// cancelled during load
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(fileName, null);
	                } else if (playlist != null) {
		                if (playlist != null) {
	                        Intent loadedIntent = new Intent();
	                        loadedIntent.setAction("com.lorririx.myapps.Audio286070.PlaylistManager.broadcast.PLAYLIST_LOADED");
	                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				// The current playlist is replaced before the broadcast, so receivers
	        				// can already read it through getCurrentPlaylist.
	        				currentPlaylist = playlist;
	                        loadedIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", fileName);
	                        sendBroadcast(loadedIntent);
		                }
	                } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.lorririx.myapps.Audio286070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoadedIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(notLoadedIntent);
                    }
                } else {
            		// A null or empty file name never reaches the store.
            		setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
                }
            } else if ("com.lorririx.myapps.Audio286070.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion starts from the current playlist. Without one, the request fails with
                // ERROR_EXPANDING and no ids.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                	// Captured now because playlist is reassigned below, so the error broadcasts
                	// still carry the original id.
                	String playlistId = playlist.id;
                	
	                // The caller must supply all four array resource ids; each one is 0 when its
	                // extra is absent.
	                int filesResourceId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.FILES_RES_ID", 0);
	                int titlesResourceId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.TITLES_RES_ID", 0);
	                int descriptionsResourceId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                int trackTypesResourceId = intent.getIntExtra("com.lorririx.myapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                String saveFileName = intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME");
	                // "".equals(null) is false, so a missing file name with the flag set still
	                // reaches savePlaylist, which then reports ERROR_SAVING.
	                boolean saveAfterExpanding = (!"".equals(saveFileName) && 
                                              intent.getBooleanExtra("com.lorririx.myapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	
	                // A CANCEL that arrived before this point skips building entirely.
	                if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlist.id);
	                	return;
	                } else if (playlist != null) {
		                Resources res = getResources();
		                if (res != null) {
			                // Assigned to the field before building, so a CANCEL or onDestroy on
			                // the main thread can cancel it while expand runs.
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
					            	// The local playlist is replaced by the built one; the static
					            	// current playlist changes only after the cancel check below.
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

	                // A builder cancelled during expansion overrides any playlist it returned.
	                if ((playlistExpander != null && playlistExpander.isCancelled())) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		                broadcastError(null, playlistId);
	                } else if (playlist != null) {
		                setStatus(PlaylistStatus.EXPANDED);
		                
		                if (playlist != null) {
	                        Intent expandedIntent = new Intent();
	                        expandedIntent.setAction("com.lorririx.myapps.Audio286070.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				// The expanded playlist becomes current before the broadcast, so
		    				// receivers and a later SAVE use it.
		    				currentPlaylist = playlist;
	                        expandedIntent.putExtra("com.lorririx.myapps.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	                        sendBroadcast(expandedIntent);
		                }
		                
		                if (saveAfterExpanding) {
			                // The status moves on from EXPANDED to SAVING, then to SAVED or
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
            } else if ("com.lorririx.myapps.Audio286070.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid. With no current
                // playlist or no file name, the status goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(currentPlaylist, intent.getStringExtra("com.lorririx.myapps.PlaylistManager.extra.FILENAME"));
            } else if ("com.lorririx.myapps.Audio286070.PlaylistManager.action.CANCEL".equals(action)) {
            	// See onStartCommand 
            }
    	}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lorririx.myapps.Audio286070.PlaylistManager.action.CANCEL".equals(action)) {
                // Set first, so the worker sees the flag even if the store or builder has not yet
                // been assigned.
                cancelled = true;
        		if (playlistStore != null) {
        			// Unlike in onDestroy, the store is flagged here even while a save is running.
        			playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        		}
        		if (playlistExpander != null) {
        			playlistExpander.cancel();
        		}
        		// stopSelf leads to onDestroy, which also flags any store or builder still in
        		// progress.
        		stopSelf();
            }
        }
        // The super call queues the intent for onHandleIntent, where the CANCEL branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
