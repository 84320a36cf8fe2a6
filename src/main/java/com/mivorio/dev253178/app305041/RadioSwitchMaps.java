/*
 * Fills three int arrays once, in the static initializer, mapping enum ordinals to case numbers so
 * switch code can branch on ints: CACHE_ERROR over PlaylistStatus, PLAYBACK_STATE over
 * PlaybackState and REPEAT_MODE over RepeatMode. Each array has one slot per enum constant, so
 * constants not listed keep case 0.
 */
package com.mivorio.dev253178.app305041;

// Case indices for switches over CacheError, PlaybackState and RepeatMode
final class RadioSwitchMaps
{
    /**
     * Indexed by PlaylistStatus ordinal: ERROR_SAVING gives 1, ERROR_LOADING 2, ERROR_EXPANDING 3,
     * all other statuses 0.
     */
    static final int[] CACHE_ERROR = new int[PlaylistStatus.values().length];
    static final int[] PLAYBACK_STATE;
    static final int[] REPEAT_MODE;

    static
    {
        // Each store has its own try, so a NoSuchFieldError for one constant missing at runtime
        // leaves the other entries filled.
        try
        {
            CACHE_ERROR[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored)
        {
        }
        try
        {
            CACHE_ERROR[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored)
        {
        }
        try
        {
            CACHE_ERROR[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError ignored)
        {
        }
        // Preparing maps to 1, Stopped 2, Playing 3, Paused 4; e.g. a lookup for Paused returns 4.
        PLAYBACK_STATE = new int[PlaybackState.values().length];
        try
        {
            PLAYBACK_STATE[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored)
        {
        }
        try
        {
            PLAYBACK_STATE[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored)
        {
        }
        try
        {
            PLAYBACK_STATE[PlaybackState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError ignored)
        {
        }
        try
        {
            PLAYBACK_STATE[PlaybackState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError ignored)
        {
        }
        REPEAT_MODE = new int[RepeatMode.values().length];
        try
        {
            REPEAT_MODE[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored)
        {
        }
        try
        {
            REPEAT_MODE[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored)
        {
        }
        try
        {
            REPEAT_MODE[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError ignored)
        {
        }
    }
}
