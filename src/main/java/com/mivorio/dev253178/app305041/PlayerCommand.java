package com.mivorio.dev253178.app305041;

/** Commands a player may or may not support for what it plays. */
public enum PlayerCommand {
    SEEK_TO
}
