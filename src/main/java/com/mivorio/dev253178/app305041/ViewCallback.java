/*
 * Declares two callbacks: bindView, which receives a View, and update, which takes no arguments.
 */
package com.mivorio.dev253178.app305041;

import android.view.View;

public interface ViewCallback {
	public void bindView(View v);
	public void update();
}
