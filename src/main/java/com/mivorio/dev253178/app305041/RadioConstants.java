/*
 * Dialog ids the radio passes to showDialog and removeDialog.
 */
package com.mivorio.dev253178.app305041;

public final class RadioConstants {
	public static final class DialogId {
		public static final int TRACK_INFO_DIALOG = 2;
		public static final int PROGRESS_DIALOG = 3;
	}
}
