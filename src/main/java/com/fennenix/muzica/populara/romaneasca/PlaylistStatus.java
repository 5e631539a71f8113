/*
 * Names the stages a station's playlist manager goes through. It loads the saved file, expands the
 * list from resources and saves it, and each stage has a running, done, error and cancelled
 * outcome.
 */
package com.fennenix.muzica.populara.romaneasca;

/**
 * What a station's playlist manager is doing or last did. It is kept in the manager's shared
 * preferences (key "STATUS") and sent in its broadcasts by {@link #name()}.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    /** Loaded from the saved file, which was young enough. */
    FRESH,
    /** The saved file is older than the maximum age (or dated in the future). */
    STALE,
    /** There is no saved file. */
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
