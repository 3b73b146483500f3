package com.teldelor.khaled;

/**
 * What a playlist manager is doing or last did. Stored by name() in the manager's preferences, so
 * the constant names are persisted data.
 */
enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
