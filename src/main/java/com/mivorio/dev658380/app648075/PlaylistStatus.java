package com.mivorio.dev658380.app648075;

/**
 * State of a playlist manager's last action, stored by name() in its preferences (key "STATUS")
 * and sent in the STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
    /** nothing stored yet */
    UNKNOWN,
    LOADING,
    /** the file loaded within its maximum age */
    FRESH,
    /** the file is older than its maximum age, or dated in the future */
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
