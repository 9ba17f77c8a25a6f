/*
 * Since the names are stored, renaming or removing a constant leaves stored names that no longer
 * match any constant.
 */
package com.mivorio.dev27966.app206338;

/**
 * What a playlist manager did last; its name is stored in the manager's preferences and sent as the STATUS extra.
 */
public enum PlaylistStatus
{
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
