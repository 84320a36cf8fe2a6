package com.mivorio.dev253178.app305041;

/**
 * Why a playlist moves on: the user asked for the next track (MANUAL), or the current one ended
 * (AUTOMATIC), where the repeat mode decides.
 */
public enum AdvanceMode {
    MANUAL, AUTOMATIC
}
