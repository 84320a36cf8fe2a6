/*
 * Holds three static int tables that turn an enum constant's ordinal into a small case number,
 * counting up from 1, for switching over PlaylistStatus, PlaybackState and RepeatMode values. The
 * static initializer fills them once, when the class is first used. Any ordinal not listed stays
 * 0, which matches no case.
 */
package com.mivorio.dev253178.app305041;

/** Switch tables mapping StorageError, PlaybackState and RepeatMode ordinals to case indexes */
final class PlayerSwitchMapHolder
{

    /**
     * Sized and indexed by PlaylistStatus ordinals. For example, ERROR_LOADING maps to 2.
     */
    static final int[] $SwitchMap$com$mivorio$dev253178$app305041$StorageError = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState;
    static final int[] $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode;

    static
    {
        // Each entry has its own try block. A constant missing from the enum at run time raises
        // NoSuchFieldError, which leaves just that slot at 0 while the rest still fill.
        try
        {
            $SwitchMap$com$mivorio$dev253178$app305041$StorageError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$com$mivorio$dev253178$app305041$StorageError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$com$mivorio$dev253178$app305041$StorageError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError _ex) { }
        // Example: PlaybackState.Paused maps to 4, and any PlaybackState constant not listed here
        // maps to 0.
        $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState = new int[PlaybackState.values().length];
        try
        {
            $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError _ex) { }
        // RepeatMode cases are OFF 1, ONE_TRACK 2 and ALL_TRACKS 3.
        $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError _ex) { }
        try
        {
            $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError _ex) { }
    }

    /**
     * Instances hold no state, and all use goes through the static tables.
     */
    PlayerSwitchMapHolder()
    {
    }
}
