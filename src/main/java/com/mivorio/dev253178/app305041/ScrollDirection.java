package com.mivorio.dev253178.app305041;

/**
 * Enumeration of scroll directions.
 *
 */
public enum ScrollDirection {
    /**
     * NONE is the no-movement value beside the two directions.
     */
    NONE, DOWN, UP
}
