package com.mivorio.dev253178.app305041;

/**
 * Stand-in for the Millennial Media ad network, an outside service whose SDK can't be had here;
 * it shows nothing, as AdNetwork. The app id is not used.
 */
public final class MillennialMediaNetwork extends AdNetwork {
    public MillennialMediaNetwork(String appId) {
    }
}
