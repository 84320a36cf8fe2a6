package com.mivorio.dev253178.app305041;

import android.content.Context;

public final class ConnectionChecker {

	/**
	 * Delegates entirely to DisplayUtils.isLargeScreen and returns its negation.
	 */
	public static boolean isOffline(Context context) {
		return !DisplayUtils.isLargeScreen(context);
	}
}
