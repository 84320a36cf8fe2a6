package com.mivorio.dev253178.app305041;

import android.content.Context;

public final class ConnectionChecker {

	/**
	 * Returns true when there is no connected active network.
	 */
	public static boolean isOffline(Context context) {
		return !ConnectivityUtil.isConnected(context);
	}
}
