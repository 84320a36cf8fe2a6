package com.mivorio.dev253178.app305041;

import android.content.Context;

/** The app's settings, kept in its default shared preferences. */
public final class PodcastPreferences {
    private static final String PLAYER_TYPE = "playerType";

    private PodcastPreferences() {
    }

    /** The kind of player the stations are; stations play live streams unless a setting says else. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
