/*
 * Keeps an in-memory map of audio items keyed by source URI and hands the slow work to three
 * helper services: FileDownloader fetches files, AudioCacheSaver writes the map to a file and
 * AudioCacheLoader reads one back. Three inner receivers, registered in onCreate and unregistered
 * in onDestroy, take the helpers' result broadcasts, update item status in mCache and re-send them
 * as this service's own broadcasts. Switching to another cache file goes save first, then load:
 * queueFile records mPendingFilename and starts a save, and the saver receiver starts the pending
 * load once that save ends in any way. The loader receiver swaps in the loaded map and attaches a
 * listener to it that broadcasts every status change and forwards it to the one listener set
 * through setListener.
 */
package com.lorririx.myapps;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.lorririx.myapps.CacheItem.CacheStatus;
import com.lorririx.myapps.CacheServiceConnection.CacheListener;

import java.io.File;
import java.util.ArrayList;

/**
 * The CacheServiceConnection methods below forward to mCache, so clients that bind get the same
 * calls as the map while the map object itself can be replaced underneath them.
 */
public class AudioCacheService extends Service implements CacheServiceConnection {
	
	// actions
	public static final String ACTION_START = "com.lorririx.myapps.AudioCache.action.START";
	/**
	 * Actions are dispatched in onStartCommand; SAVE_CACHE and LOAD_CACHE fall back to
	 * DEFAULT_CACHE_FILENAME when no filename extra is given, and SET_ITEM, like START, starts no
	 * work there.
	 */
	public static final String ACTION_SAVE_CACHE = "com.lorririx.myapps.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.lorririx.myapps.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.lorririx.myapps.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.lorririx.myapps.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.lorririx.myapps.AudioCache.action.DELETE";
	// extras 
	public static final String EXTRA_ERROR_MESSAGE = "com.lorririx.myapps.extra.ERROR_MESSAGE";
	/**
	 * Keys shared with the helper services: the receivers read FROM_URI, TO_PATH, AUTOPLAY,
	 * ERROR_MESSAGE, FILENAME and AUDIO_CACHE from helper broadcasts, so the helpers have to send
	 * them under these same names.
	 */
	public static final String EXTRA_FROM_URI = "com.lorririx.myapps.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.lorririx.myapps.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.lorririx.myapps.extra.OVERWRITE";
	public static final String EXTRA_AUDIO_CACHE = "com.lorririx.myapps.extra.AUDIO_CACHE";
	public static final String EXTRA_FILENAME = "com.lorririx.myapps.extra.FILENAME";
	public static final String EXTRA_FILE = "com.lorririx.myapps.extra.FILE";
	public static final String EXTRA_ACCEPT_HEADER = "com.lorririx.myapps.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lorririx.myapps.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_AUTOPLAY = "com.lorririx.myapps.extra.AUTOPLAY";
	public static final String EXTRA_STATUS = "com.lorririx.myapps.extra.STATUS";
	// broadcasts	
	public static final String BROADCAST_STATUS_CHANGED = "com.lorririx.myapps.AudioCache.broadcast.STATUS_CHANGE";
	/**
	 * Outgoing broadcasts all carry CATEGORY_DEFAULT, and a matching IntentFilter must list every
	 * category an intent has, so listeners need that category in their filters, as onCreate does
	 * for the helper broadcasts.
	 */
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.lorririx.myapps.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DOWNLOADING = "com.lorririx.myapps.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.lorririx.myapps.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.lorririx.myapps.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.lorririx.myapps.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_LOADED = "com.lorririx.myapps.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.lorririx.myapps.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_DELETED = "com.lorririx.myapps.AudioCache.broadcast.DELETED";
	/**
	 * Used when a SAVE_CACHE or LOAD_CACHE start intent has no filename or an empty one.
	 */
	private static final String DEFAULT_CACHE_FILENAME = "com.lorririx.myapps_cache.dat";
	
	private final Handler mHandler = new Handler();
	/**
	 * The single external listener; it is called after the STATUS_CHANGED broadcast for each
	 * change, and null means the broadcast is the only notice.
	 */
	private CacheListener mListener;
	// Broadcastreceivers
	private FileDownloaderReceiver mDownloaderReceiver;
	private AudioCacheSaverReceiver mSaverReceiver;
	private AudioCacheLoaderReceiver mLoaderReceiver;
	// Process statuses
	private boolean mSaving;
	/**
	 * Name of the save in flight, empty when idle; saveCache ignores a second request for the same
	 * name, and the saver receiver ignores results whose filename differs.
	 */
	private String mSavingFilename;
	private boolean mLoading;
	/**
	 * Name of the load in flight, empty when idle; it plays the same role for loadCache and the
	 * loader receiver as mSavingFilename does for saving.
	 */
	private String mLoadingFilename;
	// Loaded cache filename
	private String mLoadedFilename = "";
	/**
	 * File to load once the current save ends; queueFile sets it, and it is cleared when that load
	 * is started or completes. mLoadedFilename stays empty until a load succeeds.
	 */
	private String mPendingFilename = "";
	// Cache
	private CacheServiceConnection mCache = new AudioCacheMap();
		
	/**
	 * Handles only URIs the current map already knows (hasItem), so results for items absent from
	 * a newly loaded map are dropped without any status change or broadcast.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive (Context context, Intent intent) { 
			String action = intent.getAction();
			// DOWNLOADING sets the item's status and then sends BROADCAST_DOWNLOADING with the
			// source URI and target path.
			if ("com.lorririx.myapps.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0 && mCache.hasItem(fromURI)) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					mCache.setStatus(fromURI, CacheStatus.DOWNLOADING);
					Intent downloading = new Intent();
					downloading.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					downloading.putExtra(EXTRA_FROM_URI, fromURI);
					downloading.putExtra(EXTRA_TO_PATH, toPath);
					sendBroadcast(downloading);
			    }
			}
			if ("com.lorririx.myapps.FileDownloader.broadcast.DOWNLOADED".equals(action)) {				
				final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
			    if (fromURI != null && fromURI.length() > 0 && mCache.hasItem(fromURI)) {
					String toPath = intent.getStringExtra(EXTRA_TO_PATH);
					// The flag is set before the status becomes DOWNLOADED; deleteCachedFile
					// clears it again.
					mCache.setFlag(fromURI, true);
					mCache.setStatus(fromURI, CacheStatus.DOWNLOADED);
					// Autoplay comes back from the downloader and is passed on unchanged,
					// defaulting to false if it is missing.
					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					Intent downloaded = new Intent();				
					downloaded.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
					downloaded.addCategory(Intent.CATEGORY_DEFAULT);
					downloaded.putExtra(EXTRA_FROM_URI, fromURI);
					downloaded.putExtra(EXTRA_TO_PATH, toPath);
					downloaded.putExtra(EXTRA_AUTOPLAY, autoplay);
				    sendBroadcast(downloaded);				    
				}
			} else if ("com.lorririx.myapps.FileDownloader.broadcast.CANCELLED".equals(action)) {				
				final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0 && mCache.hasItem(fromURI)) {
					mCache.setStatus(fromURI, CacheStatus.CANCELLED);
				}				    			    
			} else if ("com.lorririx.myapps.FileDownloader.broadcast.ERROR".equals(action)) {				
				final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromURI != null && fromURI.length() > 0 && mCache.hasItem(fromURI)) {
					mCache.setStatus(fromURI, CacheStatus.ERROR);
					String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					// With a message from the downloader, the error is re-sent with the failing
					// URI in EXTRA_FILE; without one, broadcastError sends an empty EXTRA_FILE and
					// no message.
					if (message != null && message.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
		 			    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		 			    broadcast.putExtra(EXTRA_ERROR_MESSAGE, message); broadcast.putExtra(EXTRA_FILE, fromURI);
		 			    sendBroadcast(broadcast);
					} else {
						broadcastError();
					}
				}
			}			
		} 		
	}
	
	/**
	 * Each of SAVED, CANCELLED and ERROR ends the save and clears the saving state, so a queued
	 * cache switch goes ahead even when the save did not succeed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive (Context context, Intent intent) { 			
			String action = intent.getAction();			
			if ("com.lorririx.myapps.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);				    
				if (filename != null && filename.equals(mSavingFilename)) {
					Intent broadcast = new Intent();				
					broadcast.setAction(AudioCacheService.BROADCAST_SAVED);
				    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcast.putExtra(EXTRA_FILENAME, filename);				    
				    sendBroadcast(broadcast);					
				    mSaving = false;
				    mSavingFilename = "";
				    // The pending load starts only here, after the save has finished, which keeps
				    // the order save of the old file, then load of the new one.
				    if (mPendingFilename != null && mPendingFilename.length() > 0) {
				        loadCache(mPendingFilename);
						mPendingFilename = "";
					}
				}
			} else if ("com.lorririx.myapps.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(mSavingFilename)) {
					broadcastCancelled(filename);
					mSaving = false;
					mSavingFilename = "";
					if (mPendingFilename != null && mPendingFilename.length() > 0) {
				        loadCache(mPendingFilename);
						mPendingFilename = "";
					}
				}
			} else if ("com.lorririx.myapps.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(mSavingFilename)) {
		            broadcastError();
					mSaving = false;
					mSavingFilename = "";
					if (mPendingFilename != null && mPendingFilename.length() > 0) {
				        loadCache(mPendingFilename);
						mPendingFilename = "";
					}
				}
			}
		} 		
	}
	
	/**
	 * On success the whole map is replaced; on CANCELLED or ERROR mCache and mLoadedFilename keep
	 * their previous values and only the loading state is cleared.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive (Context context, Intent intent) { 			
			String action = intent.getAction();			
			if ("com.lorririx.myapps.AudioCacheLoader.broadcast.LOADED".equals(action)) {	
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(mLoadingFilename)) {
					mLoadedFilename = filename;
					// The cast requires the extra to be an AudioCacheMap, and any unsaved items in
					// the previous map are discarded here.
					mCache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
					// Clears a pending switch that this load has just satisfied.
					if (filename.equals(mPendingFilename)) {
						mPendingFilename = "";
					}
					// set the statuschanged listener to broadcast status changes
					mCache.setListener(new CacheListener() {						
						@Override
						public final void onStatusChanged(String fromURI, CacheStatus newStatus) {
							broadcastStatus(fromURI, newStatus);
							if (mListener != null) {
								mListener.onStatusChanged(fromURI, newStatus);
							}
						}
					});
					Intent broadcast = new Intent();				
					broadcast.setAction(AudioCacheService.BROADCAST_LOADED);
				    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcast.putExtra(EXTRA_FILENAME, filename);				    
				    sendBroadcast(broadcast);				    
				    mLoading = false;
				    mLoadingFilename = "";
				}
			} else if ("com.lorririx.myapps.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(mLoadingFilename)) {
					broadcastCancelled(filename);
					mLoading = false;
					mLoadingFilename = "";
				}
			} else if ("com.lorririx.myapps.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(mLoadingFilename)) {
					broadcastError();
					mLoading = false;
					mLoadingFilename = "";
				}
			}		
		
		} 		
	}
	
	/**
	 * Starts AudioCacheSaver with the whole map as a parcelable extra, so mCache must be an
	 * AudioCacheMap here. Example: two SAVE_CACHE requests for the default name before any result
	 * start only one save, because the second finds the name already in mSavingFilename.
	 */
	private void saveCache(final String filename) {		
		if (filename != null && filename.length() > 0 && mCache != null) {		
			if (!filename.equals(mSavingFilename)) {
				Intent save = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				save.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) mCache);
				save.putExtra(EXTRA_FILENAME, filename);
				mSaving = true;
				mSavingFilename = filename;
				startService(save);
			}
		}
	}
	
	/**
	 * Starts AudioCacheLoader for the file; nothing happens once mCache is null after onDestroy,
	 * even though the map is not read here. Starting a load also clears a matching pending switch.
	 */
	final void loadCache(final String filename) {
		if (filename != null && filename.length() > 0 && mCache != null) {		
			if (!filename.equals(mLoadingFilename)) {
				Intent load = new Intent(AudioCacheService.this, AudioCacheLoader.class);				
				load.putExtra(EXTRA_FILENAME, filename);
				mLoading = true;
				mLoadingFilename = filename;
				startService(load);
				if(filename.equals(mPendingFilename)) {
					mPendingFilename = "";
				}
			}
		}		
	} 
	
	// Reliable access to CacheServiceConnection methods    
    @Override
    public final boolean hasItem(String fromURI) {
    	// mCache is set to null only in onDestroy; from then on these getters return false, NONE,
    	// an empty item or an empty string instead of throwing.
    	return (mCache != null) ? mCache.hasItem(fromURI) : false;
    }
    
    @Override
    public final boolean isCached(String fromURI) {
    	return (mCache != null) ? mCache.isCached(fromURI) : false;
    }
    
    @Override
    public final CacheStatus getStatus(String fromURI) {
    	return (mCache != null) ? mCache.getStatus(fromURI) : CacheStatus.NONE;
    }
    
    @Override
    public final CacheItem getItem(String fromURI) {
    	return (mCache != null) ? mCache.getItem(fromURI) : CacheItem.empty();
    }    
    
    @Override
    public final String getPath(String fromURI) {
    	return (mCache != null) ? mCache.getPath(fromURI) : "";
    }
    
    @Override
    public final String getFileName(String fromURI) {
        return (mCache != null) ? mCache.getFileName(fromURI) : "";
    }
    
    @Override
    public final String getCachePath() {
        return (mCache != null) ? mCache.getCachePath() : "";
    }
    
    @Override
    public final String createTempPath(String fromURI) {
    	return (mCache != null) ? mCache.createTempPath(fromURI) : "";
    }

	// CacheServiceConnection interface methods
    @Override
    public final void setFlag(String fromURI, boolean value) {
    	// Setters do nothing at all when there is no map.
    	if (mCache != null) mCache.setFlag(fromURI, value);
    }
    
    @Override
    public final void setPath(String fromURI, String path) {
    	if (mCache != null) mCache.setPath(fromURI, path);
    }
    
    @Override
    public final void setItem(String fromURI, int size, CacheStatus status) {
    	if (mCache != null) mCache.setItem(fromURI, size, status);
    }
    
    @Override
    public final void setStatus(String fromURI, CacheStatus status) {
    	if (mCache != null) mCache.setStatus(fromURI, status);
    }
    
    @Override
    public final void setProgress(String fromURI, int progress) {
    	if (mCache != null) mCache.setProgress(fromURI, progress);
    }
    
    @Override
    public final void setListener(CacheListener listener) {    	
    	// The listener is kept on the service, not on the map, so it survives a map replacement;
    	// the map's own listener is the wrapper that broadcasts and then calls this one.
    	mListener = listener;
    }
	// Queue a cache file to load; a different loaded cache file is saved first
	public final void queueFile(String filename) {
		// Example: with a.dat loaded, queueFile("b.dat") records b.dat as pending and saves a.dat,
		// and the saver receiver then loads b.dat. Queueing a.dat again cancels that pending
		// switch, and with nothing loaded yet the file is loaded at once.
		if (filename.length() > 0) {
			if (mLoadedFilename == null || mLoadedFilename.length() == 0) {
				loadCache(filename);
			} else if (!filename.equals(mLoadedFilename)) {				
				mPendingFilename = filename;
				saveCache(mLoadedFilename);
			} else {
				mPendingFilename = "";
			}
		}		
	}
	
	// Reports a file already in the cache folder, otherwise queues its download.
	public final boolean download(final String fromURI, boolean overwrite, boolean autoplay) {
		// Returns true when the file is already present or a download was started, and false when
		// the arguments are empty or the keep-files policy is off.
		if (mCache != null && fromURI != null && fromURI.length() > 0) {								
			// A cached item whose file has vanished from disk falls through and is downloaded
			// again; with overwrite set, the existing copy is never checked.
			if (!overwrite && mCache.isCached(fromURI)) {
				String toPath = mCache.getPath(fromURI);
				File file = new File(toPath);
				if (file.exists()) {
					mCache.setStatus(fromURI, CacheStatus.READY);
					Intent inCache = new Intent();
					inCache.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
					inCache.addCategory(Intent.CATEGORY_DEFAULT);
					inCache.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI);
					inCache.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
					inCache.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
				    sendBroadcast(inCache);
					return true;
				}
			}
			// With the policy off, no status changes and nothing is broadcast.
			if (CachePolicy.isKeepFilesEnabled()) {				
				// start download
				mCache.setStatus(fromURI, CacheStatus.QUEUED);
				File dir = new File(mCache.getCachePath());
				// Creates the cache folder before the downloader writes into it; the mkdirs result
				// is not checked.
				dir.mkdirs();
				String tempPath =  mCache.createTempPath(fromURI);
				// The item's path becomes the temporary path, and that stored path is what the
				// downloader is told to write to.
				mCache.setPath(fromURI, tempPath);				
				Intent download = new Intent(AudioCacheService.this, FileDownloader.class);
				download.putExtra(EXTRA_FROM_URI, fromURI);
				download.putExtra(EXTRA_TO_PATH, mCache.getPath(fromURI));				
				// Asks the downloader for audio content and lists text/html as a MIME type to
				// refuse.
				download.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");				
				download.putExtra(EXTRA_AUTOPLAY, autoplay);
				download.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				download.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
				startService(download);
				return true;
			}
		}
		return false;
	}

	/**
	 * Only an item the downloader has already reported as DOWNLOADING is cancelled; QUEUED items
	 * are left alone. The outcome comes back as a CANCELLED broadcast to FileDownloaderReceiver.
	 */
	public final void cancelDownload(String fromURI) {
		if (mCache != null && fromURI != null && fromURI.length() > 0) {
			// only a running download is cancelled
            CacheStatus status = mCache.getStatus(fromURI);
			if (status == CacheStatus.DOWNLOADING) {
				final String ACTION_CANCEL = "com.lorririx.myapps.FileDownloader.action.CANCEL";
				Intent cancel = new Intent(ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
				cancel.putExtra(EXTRA_FROM_URI, fromURI);
				startService(cancel);
			}
		}
	}
	
	/**
	 * Returns true once the checks pass, even if the path is empty or the deletion is still
	 * running; the outcome comes later as a DELETED or ERROR broadcast. Returns false when the
	 * policy is off or the item is not cached.
	 */
	final public boolean deleteCachedFile(final String fromURI) {
		if (mCache != null && fromURI != null && fromURI.length() > 0
		    && CachePolicy.isKeepFilesEnabled() && mCache.isCached(fromURI)) {
			// if file exists delete
			final String toPath = mCache.getPath(fromURI);
			if (toPath != null && toPath.length() > 0) {
				File file = new File(toPath);
				if (file.exists()) {
					// The callback runs after FileDeleter finishes, so deleteCachedFile has
					// already returned true by then.
					FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public final void onResult(boolean success) {
							if (success) {							
								mCache.setFlag(fromURI, false);
								// After deletion the item stays in the map with its flag cleared
								// and status READY.
								mCache.setStatus(fromURI, CacheStatus.READY);
								Intent broadcast = new Intent();				
								broadcast.setAction(AudioCacheService.BROADCAST_DELETED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								broadcast.putExtra(EXTRA_FROM_URI, fromURI);
								broadcast.putExtra(EXTRA_TO_PATH, toPath);
								sendBroadcast(broadcast);
							} else {
								// The error text is the string resource formatted with the path
								// that could not be deleted.
								final String errorMessage = getString(R.string.unable_to_delete_file, toPath);
								Intent broadcast = new Intent();
								broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
								broadcast.putExtra(EXTRA_FILE, fromURI);
								sendBroadcast(broadcast);
							}
						}				
					});
					deleter.execute(toPath);
				} else {
					// A file already missing from disk just clears the flag and resets the status;
					// no DELETED broadcast is sent.
					mCache.setFlag(fromURI, false);
					mCache.setStatus(fromURI, CacheStatus.READY);
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The status is sent as its enum name, so receivers can turn it back with CacheStatus.valueOf.
	 */
	final void broadcastStatus(String fromURI, CacheStatus status) {		 		
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.BROADCAST_STATUS_CHANGED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILE, fromURI);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Used for save and load cancellations, so the extra is the cache filename, not a source URI.
	 */
	final void broadcastCancelled(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(AudioCacheService.BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Listeners get an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE.
	 */
	final void broadcastError() {	
		// error with no file specified by sender
		Intent broadcast = new Intent();	
		broadcast.setAction(AudioCacheService.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILE, "");
		sendBroadcast(broadcast);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
	    // Bound clients get a ServiceBinder built around this service instance.
	    return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
	    // Returning true makes the system call onRebind, which is not overridden here, when
	    // clients bind again later.
	    return true;
	}

	// Lifecycle
	@Override
	public void onCreate() {		
		// The field already holds a new map, so this replaces it only if it is null or the EMPTY
		// instance; the listener then ties status changes to broadcasts.
		if (mCache == null || mCache == AudioCacheMap.EMPTY) mCache = new AudioCacheMap();			
		mCache.setListener(new CacheListener() {						
			@Override
			public final void onStatusChanged(String fromURI, CacheStatus newStatus)
			{			
				broadcastStatus(fromURI, newStatus);
				if (mListener != null) {
					mListener.onStatusChanged(fromURI, newStatus);
				}
			}
		});
		// Create FileDownload receiver
		if (mDownloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.lorririx.myapps.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.lorririx.myapps.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.lorririx.myapps.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lorririx.myapps.FileDownloader.broadcast.ERROR");
			// The filter includes CATEGORY_DEFAULT, so helper broadcasts carrying that category
			// still match it.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mDownloaderReceiver = new FileDownloaderReceiver();
			if (mDownloaderReceiver != null) {
				registerReceiver(mDownloaderReceiver, filter);
			}				
		}		
		// Create AudioCacheSaver receiver
		if (mSaverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.lorririx.myapps.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.lorririx.myapps.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.lorririx.myapps.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			mSaverReceiver = new AudioCacheSaverReceiver();
			if (mSaverReceiver != null) {
				registerReceiver(mSaverReceiver, filter);
				// Registering starts with no save in flight, so a name left over from an earlier
				// instance cannot block a new save.
				mSaving = false;
				mSavingFilename = "";
			}				
		}		 			
		// Create AudioCacheLoader receiver
		if (mLoaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.lorririx.myapps.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.lorririx.myapps.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.lorririx.myapps.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);			
			mLoaderReceiver = new AudioCacheLoaderReceiver();
			if (mLoaderReceiver != null) {
				registerReceiver(mLoaderReceiver, filter);
				mLoading = false;
				mLoadingFilename = "";
			}			
		}
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Each action runs its work right away; a missing filename is replaced by the default, and
		// the download and delete results are ignored here.
		final String action = intent.getAction();
		
		if (action.equals(ACTION_START)) {
						
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				filename = DEFAULT_CACHE_FILENAME;
			}
			saveCache(filename);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				filename = DEFAULT_CACHE_FILENAME;
			}  
			loadCache(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
			
		} else if (action.equals(ACTION_DOWNLOAD)) {
			final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			download(fromURI, overwrite, autoplay);
		} else if (action.equals(ACTION_DELETE)) {
			final String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(fromURI);
		} 
	
		// If the process is killed, the system does not recreate the service until a new start
		// request arrives, and any map that was not saved is lost.
		return Service.START_NOT_STICKY;        
	}	
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save starts, so this instance never hears
		// that save's result and a pending load is never started.
		if (mDownloaderReceiver != null) {
			unregisterReceiver(mDownloaderReceiver);
			mDownloaderReceiver = null;
		}				
		if (mSaverReceiver != null) {
			unregisterReceiver(mSaverReceiver);
			mSaverReceiver = null;
			mSaving = false;
			mSavingFilename = "";
		}						
		if (mLoaderReceiver != null) {
			unregisterReceiver(mLoaderReceiver);
			mLoaderReceiver = null;
			mLoading = false;
			mLoadingFilename = "";
		}
		// Saves the loaded file under its own name; nothing is saved if no load ever succeeded,
		// since the name is then empty. The saving state was cleared just above, so the duplicate
		// check in saveCache cannot block this save.
		saveCache(mLoadedFilename);
		// After this, the forwarding methods return their defaults, and loadCache and saveCache do
		// nothing.
		if (mCache != null) mCache.setListener(null);		
		mCache = null;
	}

}
