package com.mivorio.dev253178.app305041;

/** When the playlist entries of a track list are replaced by their tracks: as the list is built. */
public enum ExpandMode {
    AUTOMATIC
}
