/*
 * Holds three int tables that turn enum constants into small case numbers, so code can switch on
 * PlaylistStatus, PlaybackState and RepeatMode through an int. Each table is sized by
 * values().length, which gives one slot per constant. All three are filled once, in the static
 * initializer, when the class is first used. Any constant that is not listed keeps 0.
 */
package com.mivorio.dev253178.app305041;

final class EnumSwitchMaps3
{
	/**
	 * Indexed by PlaylistStatus ordinals: ERROR_SAVING, ERROR_LOADING and ERROR_EXPANDING map to
	 * 1, 2 and 3.
	 */
	static final int $SwitchMap$com$mivorio$dev253178$app305041$StorageStatus[] = new int[PlaylistStatus.values().length];
	static final int $SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[];
	static final int $SwitchMap$com$mivorio$dev253178$app305041$RepeatMode[];
	static
	{
		// Each entry sits in its own try block. If a constant is missing from the enum at run
		// time, the NoSuchFieldError affects only that entry, which stays 0, and the remaining
		// entries are still filled.
		try
		{
			$SwitchMap$com$mivorio$dev253178$app305041$StorageStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		}
		catch (NoSuchFieldError nosuchfielderror)
		{ }
		try
		{
			$SwitchMap$com$mivorio$dev253178$app305041$StorageStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		}
		catch (NoSuchFieldError nosuchfielderror1)
		{ }
		try
		{
			$SwitchMap$com$mivorio$dev253178$app305041$StorageStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		}
		catch (NoSuchFieldError nosuchfielderror2)
		{ }
		$SwitchMap$com$mivorio$dev253178$app305041$PlaybackState = 
			new int[PlaybackState.values().length];

		try
		{
			// PlaybackState.Playing gets 3 whatever its ordinal is, so reordering the enum keeps
			// the case numbers the same.
			$SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Preparing.ordinal()] = 1;
		}
		catch (NoSuchFieldError nosuchfielderror3)
		{ }
		try
		{
			$SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Stopped.ordinal()] = 2;
		}
		catch (NoSuchFieldError nosuchfielderror4)
		{ }
		try
		{
			$SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Playing.ordinal()] = 3;
		}
		catch (NoSuchFieldError nosuchfielderror5)
		{ }
		try
		{
			$SwitchMap$com$mivorio$dev253178$app305041$PlaybackState[PlaybackState.Paused.ordinal()] = 4;
		}
		catch (NoSuchFieldError nosuchfielderror6)
		{ }
		$SwitchMap$com$mivorio$dev253178$app305041$RepeatMode = 
			new int[RepeatMode.values().length];
		
		try
		{
			$SwitchMap$com$mivorio$dev253178$app305041$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		}
		catch (NoSuchFieldError nosuchfielderror7)
		{ }
		try
		{
			$SwitchMap$com$mivorio$dev253178$app305041$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		}
		catch (NoSuchFieldError nosuchfielderror8)
		{ }
		try {
			$SwitchMap$com$mivorio$dev253178$app305041$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		}
		catch (NoSuchFieldError nosuchfielderror9)
		{ }

	}
}
