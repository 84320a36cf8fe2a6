package com.mivorio.dev253178.app305041;

/**
 * Stand-in for the MobPartner ad network, an outside service whose SDK can't be had here; it shows
 * nothing, as AdNetwork.
 */
public final class MobPartnerNetwork extends AdNetwork {
}
