package com.obvavik.shmohamad;

/**
 * Status of a playlist manager's last request. The managers persist it by name(), so renaming a
 * constant breaks values stored earlier.
 */
public enum PlaylistState {
    /**
     * Adding constants leaves stored names readable; removing one breaks them just as renaming
     * does.
     */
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
