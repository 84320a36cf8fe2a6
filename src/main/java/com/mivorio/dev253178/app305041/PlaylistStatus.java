package com.mivorio.dev253178.app305041;

/**
 * Steps of a playlist manager's LOAD, EXPAND and SAVE jobs; the name travels in the STATUS extra
 * and in the manager's preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
