/*
 * Steps a playlist manager reports: loading, expanding and saving, each with an in-progress value,
 * a success value, and error or cancel outcomes.
 */
package com.garlabex.suguajuxnyimbompya;

/**
 * Status of a playlist manager's load, expand and save steps. The constant names are stored in
 * the managers' preferences and sent in their broadcasts, so they must not be renamed.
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
