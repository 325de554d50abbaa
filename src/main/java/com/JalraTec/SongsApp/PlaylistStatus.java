/*
 * The constants come in groups for each job, loading, expanding and saving, and each group has
 * running and error states, with cancelled states for the first two.
 */
package com.JalraTec.SongsApp;

/**
 * The state of a playlist manager's last job. Stored and broadcast by name, so the names stay as
 * they are.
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
