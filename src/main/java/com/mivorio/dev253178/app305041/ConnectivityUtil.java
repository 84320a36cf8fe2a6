package com.mivorio.dev253178.app305041;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.File;

/**
 * Network and cache probes that decide whether cached audio is kept and whether downloads start.
 * The network ones read the active network from ConnectivityManager (ACCESS_NETWORK_STATE).
 */
final class ConnectivityUtil {
	private ConnectivityUtil() {
	}

	private static ConnectivityManager manager(Context context) {
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/** The active network when it is connected, else null. */
	private static NetworkInfo connectedNetwork(Context context) {
		ConnectivityManager cm = manager(context);
		if (cm == null) {
			return null;
		}
		NetworkInfo info;
		try {
			info = cm.getActiveNetworkInfo();
		} catch (SecurityException e) {
			return null;
		}
		return (info != null && info.isConnected() ? info : null);
	}

	/** A network is connected. */
	static boolean isConnected(Context context) {
		return connectedNetwork(context) != null;
	}

	/** The connected network is Wi-Fi. */
	static boolean isWifi(Context context) {
		NetworkInfo info = connectedNetwork(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** The connected network is mobile data. */
	static boolean isMobileConnected(Context context) {
		NetworkInfo info = connectedNetwork(context);
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * Background downloads may start: a network is connected and it is not metered (Wi-Fi,
	 * Ethernet and the like), so automatic caching spends no mobile data.
	 */
	static boolean canDownload(Context context) {
		NetworkInfo info = connectedNetwork(context);
		if (info == null) {
			return false;
		}
		if (Build.VERSION.SDK_INT >= 16) {
			ConnectivityManager cm = manager(context);
			return cm != null && !cm.isActiveNetworkMetered();
		}
		int type = info.getType();
		return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET
				|| type == ConnectivityManager.TYPE_WIMAX;
	}

	/** Cached audio can be kept: the cache folder exists (or can be made) and can be written. */
	static boolean isCachingEnabled(Context context) {
		File folder = AudioCacheMap.cacheFolder(context);
		return (folder.isDirectory() || folder.mkdirs()) && folder.canWrite();
	}
}
