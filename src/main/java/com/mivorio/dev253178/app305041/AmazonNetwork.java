package com.mivorio.dev253178.app305041;

/**
 * Stand-in for the Amazon ad network, an outside service whose SDK can't be had here; it shows
 * nothing, as AdNetwork.
 */
public final class AmazonNetwork extends AdNetwork {
}
