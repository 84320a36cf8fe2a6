/*
 * Static lookup tables that turn enum constants into small case numbers. Each table is sized by
 * its enum's values() count and filled by ordinal. A switch can then branch on 1, 2, 3 or 4
 * through these numbers rather than on the constants themselves. Any slot left unassigned keeps
 * the int default of 0.
 */
package com.mivorio.dev253178.app305041;

final class RadioSwitchMaps3 {
    /**
     * Indexed by PlaylistStatus ordinals. ERROR_SAVING maps to 1, ERROR_LOADING to 2 and
     * ERROR_EXPANDING to 3.
     */
    static final int[] $SwitchMap$com$mivorio$dev253178$app305041$PlaylistError = new int[PlaylistStatus.values().length];
    static final int[] $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState;
    static final int[] $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode;

    static {
        // Catching NoSuchFieldError means a constant absent at run time leaves its slot at 0
        // without stopping the remaining assignments.
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mivorio$dev253178$app305041$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        // Created only here, after the first table, and sized by PlaybackState. For example,
        // Paused's ordinal slot is set to 4.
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
        // RepeatMode table: OFF gets 1, ONE_TRACK gets 2, ALL_TRACKS gets 3, each guarded the same
        // way.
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
