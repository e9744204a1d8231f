/*
 * Names the stages of a playlist manager's load, expand and save, each with running, done, error
 * or cancelled values.
 */
package com.mivorio.dev781143.app1043837;

/**
 * Status of a playlist manager's load, expand or save, kept by name in shared preferences.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
