/*
 * Lifecycle states: loading and expanding each have error and cancelled outcomes, while saving has
 * only an error outcome.
 */
package com.mivorio.dev137436.app218323;

/**
 * The states a playlist manager stores (by name) and broadcasts while it loads, expands and saves.
 */
public enum PlaylistStatus {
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
