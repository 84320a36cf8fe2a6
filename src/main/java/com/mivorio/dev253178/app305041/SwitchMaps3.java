/*
 * Builds three lookup tables that turn the ordinals of PlaylistStatus, PlaybackState and
 * RepeatMode constants into small case numbers starting at 1. Each array is sized by its enum's
 * values(), so every ordinal has a slot, and constants that are not listed keep the default 0.
 * Every assignment sits in its own try block, so a constant missing at run time raises
 * NoSuchFieldError, leaves only that slot at 0 and lets the other slots still fill.
 */
package com.mivorio.dev253178.app305041;

final class SwitchMaps3 {
    /**
     * This table is indexed by PlaylistStatus ordinals. Example: ERROR_LOADING reads back 2, while
     * any status other than the three error constants reads 0.
     */
    static final int[] $SwitchMap$com$mivorio$dev253178$app305041$PlaylistError = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState;
    static final int[] $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode;

    static {
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Each later array is created in the static block before its own try blocks write to it,
        // which they need to avoid a null array.
        $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // RepeatMode values map in declaration order of the assignments: OFF to 1, ONE_TRACK to 2
        // and ALL_TRACKS to 3.
        $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
