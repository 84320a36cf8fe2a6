package com.mivorio.dev253178.app305041;

/** Whether the playback service holds the audio focus. */
public enum FocusState {
    Focused, Unfocused
}
