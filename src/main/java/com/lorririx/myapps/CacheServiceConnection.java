/*
 * What a holder of the audio cache offers: the records of the cached remote files, keyed by their
 * URL (status, downloaded flag, local path, size, stored position). AudioCacheMap keeps them;
 * AudioCacheService passes every call on to its map.
 */
package com.lorririx.myapps;

public interface CacheServiceConnection {

	/** Told each time a record's status is set. */
	public interface CacheListener {
		void onStatusChanged(String fromURI, CacheItem.CacheStatus newStatus);
	}

	boolean hasItem(String fromURI);

	boolean isCached(String fromURI);

	CacheItem.CacheStatus getStatus(String fromURI);

	CacheItem getItem(String fromURI);

	String getPath(String fromURI);

	String getFileName(String fromURI);

	String getCachePath();

	String createTempPath(String fromURI);

	void setFlag(String fromURI, boolean value);

	void setPath(String fromURI, String path);

	void setItem(String fromURI, int size, CacheItem.CacheStatus status);

	void setStatus(String fromURI, CacheItem.CacheStatus status);

	void setProgress(String fromURI, int progress);

	void setListener(CacheListener listener);
}
