package com.mivorio.dev432666.app395821.Salsa.radio;

/**
 * Where a playlist manager stands with its playlist: the last step it started or finished. The
 * managers keep it in their preferences by name, so the names must not change.
 */
public enum PlaylistStatus {
    /** Nothing recorded yet. */
    UNKNOWN,
    LOADING,
    /** Loaded a saved playlist young enough for the requested max age. */
    FRESH,
    /** Found a saved playlist older than the requested max age (or saved in the future). */
    STALE,
    /** No saved playlist file. */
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
