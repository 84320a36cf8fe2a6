package com.mivorio.dev253178.app305041;

/** What happens when a track ends: go on and stop after the last, repeat it, or repeat the list. */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
