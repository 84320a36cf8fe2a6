/*
 * Callback interface through which implementers receive a queue list and a history list together.
 */
package com.mivorio.dev253178.app305041;

import java.util.List;

public interface ListsCallback {
	public void onListsChanged(List queue, List history);
}
