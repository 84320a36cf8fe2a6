/*
 * Ordinal-to-case-number tables for switch statements over PlaylistStatus, PlaybackState and
 * RepeatMode. Each array has one slot per enum constant, and any slot left unassigned reads 0.
 * Every assignment catches NoSuchFieldError, so a constant absent at run time leaves its slot at 0
 * and class initialisation still succeeds. The static block creates and fills the second and third
 * arrays in turn.
 */
package com.mivorio.dev253178.app305041;

final class RadioEnumSwitchMapsB
{
    /**
     * Filled from PlaylistStatus, whatever its name says. ERROR_SAVING maps to 1, ERROR_LOADING to
     * 2, ERROR_EXPANDING to 3, and any other status maps to 0.
     */
    static final int[] $SwitchMap$com$mivorio$dev253178$app305041$ErrorType = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState;
    static final int[] $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode;
    static {
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$ErrorType[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored) {}
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$ErrorType[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored2) {}
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$ErrorType[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError ignored3) {}
        // Preparing maps to 1, Stopped to 2, Playing to 3 and Paused to 4. Example:
        // Playing.ordinal() indexes a slot holding 3.
        $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored4) {}
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored5) {}
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError ignored6) {}
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError ignored7) {}
        // OFF maps to 1, ONE_TRACK to 2 and ALL_TRACKS to 3.
        $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError ignored8) {}
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError ignored9) {}
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError ignored10) {}
    }
}
