/*
 * The cache's fixed settings. No Context: it is asked from worker threads too.
 */
package com.lorririx.myapps;

public final class CachePolicy {

	private CachePolicy() {
	}

	/** Downloaded files are kept in the cache folder (gates download and delete). */
	public static boolean isKeepFilesEnabled() {
		return true;
	}

	/** Queued records are not downloaded by the screens' sync tasks. */
	public static boolean isAutoDownloadEnabled() {
		return false;
	}
}
