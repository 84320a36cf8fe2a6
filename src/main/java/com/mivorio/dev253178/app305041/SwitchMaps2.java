/*
 * Lookup tables from the ordinal of PlaylistStatus, PlaybackState and RepeatMode constants to
 * fixed small numbers starting at 1. Each listed constant gets a number that does not depend on
 * its position in the enum's declaration.
 */
package com.mivorio.dev253178.app305041;

final class SwitchMaps2 {
	/**
	 * Sized by values().length so every ordinal is a valid index; constants that are not listed
	 * keep 0.
	 */
	static final int[] cacheStatus = new int[PlaylistStatus.values().length];
	static final int[] playbackState;
	static final int[] repeatMode;

	static {
		// Each entry sits in its own try. A constant missing at run time raises NoSuchFieldError,
		// is skipped, and the remaining entries still load.
		try {
			cacheStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		}
		catch (final NoSuchFieldError e) {
			/*
			 * intentionally blank
			 */
		}

		try {
			cacheStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		}
		catch (final NoSuchFieldError e) {
			/*
			 * intentionally blank
			 */
		}

		try {
			cacheStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		}
		catch (final NoSuchFieldError e) {
			/*
			 * intentionally blank
			 */
		}

		playbackState = new int[PlaybackState.values().length];

		try {
			playbackState[PlaybackState.Preparing.ordinal()] = 1;
		}
		catch (final NoSuchFieldError e) {
			/*
			 * intentionally blank
			 */
		}

		try {
			playbackState[PlaybackState.Stopped.ordinal()] = 2;
		}
		catch (final NoSuchFieldError e) {
			/*
			 * intentionally blank
			 */
		}

		try {
			playbackState[PlaybackState.Playing.ordinal()] = 3;
		}
		catch (final NoSuchFieldError e) {
			/*
			 * intentionally blank
			 */
		}

		try {
			// For example, Paused maps to 4 whatever its ordinal is.
			playbackState[PlaybackState.Paused.ordinal()] = 4;
		}
		catch (final NoSuchFieldError e) {
			/*
			 * intentionally blank
			 */
		}

		repeatMode = new int[RepeatMode.values().length];

		try {
			repeatMode[RepeatMode.OFF.ordinal()] = 1;
		}
		catch (final NoSuchFieldError e) {
			/*
			 * intentionally blank
			 */
		}

		try {
			repeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		}
		catch (final NoSuchFieldError e) {
			/*
			 * intentionally blank
			 */
		}

		try {
			repeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		}
		catch (final NoSuchFieldError e) {
			/*
			 * intentionally blank
			 */
		}
	}
}
