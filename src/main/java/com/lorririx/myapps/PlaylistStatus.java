/*
 * Where a playlist manager's latest load, expand or save request stands. The managers persist it by
 * name in their preferences, so screens can read it back at any time.
 */
package com.lorririx.myapps;

public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
