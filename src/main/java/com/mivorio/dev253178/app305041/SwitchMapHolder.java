/*
 * Maps enum ordinals to fixed case numbers, so switches over PlaylistStatus, PlaybackState and
 * RepeatMode hold even if constant order changes.
 */
package com.mivorio.dev253178.app305041;

// Ordinal lookup tables for switch statements over enums
final class SwitchMapHolder {
	/**
	 * Despite its name, this table is sized and indexed by PlaylistStatus; the slot at
	 * ERROR_LOADING's ordinal holds 2.
	 */
	static final int $SwitchMap$com$mivorio$dev253178$app305041$ErrorCode[] = new int[PlaylistStatus
			.values().length];
	static final int $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[];
	static final int $SwitchMap$com$mivorio$dev253178$app305041$RepeatState[];

	static {
		// Each store sits in its own try, so a constant missing at run time leaves its slot 0,
		// which a switch treats as no matching case, without stopping the other stores.
		try {
			$SwitchMap$com$mivorio$dev253178$app305041$ErrorCode[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$mivorio$dev253178$app305041$ErrorCode[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$mivorio$dev253178$app305041$ErrorCode[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		// These two arrays are allocated here, before their stores; the first comes from its field
		// initializer, which runs before this block.
		$SwitchMap$com$mivorio$dev253178$app305041$PlaybackState = new int[PlaybackState.values().length];
		try {
			$SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError e) {
		}
		// The RepeatState table is indexed by RepeatMode ordinals.
		$SwitchMap$com$mivorio$dev253178$app305041$RepeatState = new int[RepeatMode.values().length];
		try {
			$SwitchMap$com$mivorio$dev253178$app305041$RepeatState[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$mivorio$dev253178$app305041$RepeatState[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			$SwitchMap$com$mivorio$dev253178$app305041$RepeatState[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError e) {
		}
	}
}
