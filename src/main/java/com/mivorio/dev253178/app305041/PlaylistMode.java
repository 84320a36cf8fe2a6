package com.mivorio.dev253178.app305041;

/** Order in which a playlist advances: in list order, or at random. */
public enum PlaylistMode {
    SEQUENTIAL, SHUFFLE
}
