package com.mivorio.dev253178.app305041;

/**
 * Kind of a track, from the token in a station's track types array: a live stream, a playlist to
 * expand into its entries, a file in the app's assets, or a remote file.
 */
public enum AudioResource {
    STREAM("stream"), PLAYLIST("playlist"), ASSET("asset"), REMOTE("remote");

    final String token;

    AudioResource(String token) {
        this.token = token;
    }

    /** The kind a types-array token names; an unknown token is a remote file. */
    static AudioResource fromToken(String token) {
        for (AudioResource resource : values()) {
            if (resource.token.equalsIgnoreCase(token == null ? "" : token.trim())) return resource;
        }
        return REMOTE;
    }

    public boolean isLiveStream() {
        return this == STREAM;
    }
}
