package com.mivorio.dev253178.app305041;

/**
 * Stand-in for an outside ad network's base ad view, which can't be had here; it shows nothing.
 */
public class BaseAdView {
}
