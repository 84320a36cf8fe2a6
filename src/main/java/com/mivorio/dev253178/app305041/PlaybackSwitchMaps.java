/*
 * Builds three static tables that map enum ordinals to case numbers, for switches on
 * PlaylistStatus, PlaybackState and RepeatMode. The tables are filled once when the class is
 * initialised. Any ordinal that is not assigned keeps the value 0.
 */
package com.mivorio.dev253178.app305041;

// ordinal lookup tables for switch statements on enums
final class PlaybackSwitchMaps {
	static final int[] cacheErrorMap = new int[PlaylistStatus.values().length];
	static final int[] playbackStateMap;
	static final int[] repeatModeMap;

	static {
		// Each slot is set in its own try, so a constant missing at run time (NoSuchFieldError)
		// leaves only that entry at 0.
		try {
			cacheErrorMap[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			cacheErrorMap[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			cacheErrorMap[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		playbackStateMap = new int[PlaybackState.values().length];
		try {
			playbackStateMap[PlaybackState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			playbackStateMap[PlaybackState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			playbackStateMap[PlaybackState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		try {
			playbackStateMap[PlaybackState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {}
		repeatModeMap = new int[RepeatMode.values().length];
		try {
			repeatModeMap[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			repeatModeMap[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			repeatModeMap[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
	}
}
