/*
 * Enumerates the statuses a playlist manager records, grouped into loading, expanding and saving,
 * each with its running, done, error and cancelled forms.
 */
package com.galrivio.abdurahmansudys;

/**
 * Status of a playlist manager, kept in its shared preferences under its name.
 */
public enum LoadStatus {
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
