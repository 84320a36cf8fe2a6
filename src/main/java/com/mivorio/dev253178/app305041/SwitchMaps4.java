/*
 * Holds three tables for switch statements, one for each enum, each mapping a constant's ordinal
 * to a case number starting at 1. An ordinal that is never assigned stays 0, meaning no case. Each
 * assignment has its own NoSuchFieldError catch, so if one constant is missing only its slot stays
 * 0 and the class still initialises.
 */
package com.mivorio.dev253178.app305041;

/**
 * Ordinal lookup tables for switch statements over enums.
 */
final class SwitchMaps4 {

    /**
     * Despite its name, this table is sized and indexed by PlaylistStatus: ERROR_SAVING maps to 1,
     * ERROR_LOADING to 2 and ERROR_EXPANDING to 3.
     */
    static final int[] $SwitchMap$com$mivorio$dev253178$app305041$ErrorType = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState;
    static final int[] $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode;
    static {
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$ErrorType[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch(NoSuchFieldError ignore) {}

        try {
            $SwitchMap$com$mivorio$dev253178$app305041$ErrorType[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch(NoSuchFieldError ignore) {}

        try {
            $SwitchMap$com$mivorio$dev253178$app305041$ErrorType[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch(NoSuchFieldError ignore) {}

        // For example, PlaybackState.Paused maps to 4, so a switch on a paused state jumps to its
        // fourth case.
        $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState = new int[PlaybackState.values().length];
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch(NoSuchFieldError ignore) {}

        try {
            $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch(NoSuchFieldError ignore) {}

        try {
            $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
        } catch(NoSuchFieldError ignore) {}

        try {
            $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
        } catch(NoSuchFieldError ignore) {}

        $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch(NoSuchFieldError ignore) {}

        try {
            $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch(NoSuchFieldError ignore) {}

        try {
            $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch(NoSuchFieldError ignore) {}
    }
}
