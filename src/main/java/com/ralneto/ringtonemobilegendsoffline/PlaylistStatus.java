/*
 * Names the stages a playlist goes through: loading, expanding and saving, each with a running
 * step and its end outcomes. UNKNOWN and the load outcomes FRESH, STALE and NOT_FOUND complete the
 * set.
 */
package com.ralneto.ringtonemobilegendsoffline;

/**
 * The states a playlist service stores in its preferences and sends in its broadcasts. The names
 * are persisted, so renaming a constant breaks reading a stored status.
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
