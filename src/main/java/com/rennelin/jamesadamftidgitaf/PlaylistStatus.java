/*
 * Groups the states into loading, expanding and saving phases, each with its own end states.
 */
package com.rennelin.jamesadamftidgitaf;

// What the playlist service is doing or last did
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
