/*
 * Holds lookup tables that map enum ordinals to case numbers starting at 1, for switching over
 * PlaylistStatus, PlaybackState and RepeatMode. Each table is sized by its enum's values().length,
 * and any slot not assigned stays 0. Every store is wrapped in a catch of NoSuchFieldError, so a
 * constant missing from its enum at runtime leaves that slot at 0 instead of failing class
 * initialization.
 */
package com.mivorio.dev253178.app305041;

final class SwitchMapHolder2 {

	/**
	 * Indexed by PlaylistStatus ordinals; only ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING get
	 * the numbers 1, 2 and 3.
	 */
	final static int[] $SwitchMap$com$mivorio$dev253178$app305041$StorageError =
			new int[PlaylistStatus.values().length];
	/**
	 * Assigned in the static block below, after the first table has been filled.
	 */
	final static int[] $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState;
	final static int[] $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode;
	
	static {
		try {
			$SwitchMap$com$mivorio$dev253178$app305041$StorageError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$mivorio$dev253178$app305041$StorageError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {}
		try {
			$SwitchMap$com$mivorio$dev253178$app305041$StorageError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {}
		// Example: Paused stores 4 at whatever ordinal it has, so a lookup of that ordinal yields
		// case 4.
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
		// OFF, ONE_TRACK and ALL_TRACKS map to 1, 2 and 3.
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
