/*
 * The cache's record of one remote file: its status, whether the file is downloaded, where it
 * lies, its size and the stored play position (ms).
 */
package com.lorririx.myapps;

public class CacheItem {

	public enum CacheStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheStatus status = CacheStatus.NONE;
	public boolean downloaded;
	public String path = "";
	public int size;
	public int progress;

	/** A record for a URL the cache does not know. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
