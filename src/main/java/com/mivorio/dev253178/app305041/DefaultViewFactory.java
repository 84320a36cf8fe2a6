/*
 * A ViewFactory that does nothing: shouldHandle, shouldAttach, isEnabled and isViewSupported
 * always return false, createView returns null, and getLayoutId and getFlags return 0, so it never
 * claims an activity or supplies a view.
 */
package com.mivorio.dev253178.app305041;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class DefaultViewFactory extends ViewFactory {
	@Override
	public final boolean shouldHandle(Activity activityObj) {
		return false;
	}

	@Override
	public final boolean shouldAttach(Activity activityObj, ViewGroup parentView, ViewFactoryCallback metadata) {
		return false;
	}

	@Override
	public final View createView(LayoutInflater inflater) {
		return null;
	}

	@Override
	protected final int getLayoutId() {
		return 0;
	}

	@Override
	protected final boolean isEnabled() {
		return false;
	}

	@Override
	protected final boolean isViewSupported(View view) {
		return false;
	}

	@Override
	protected final int getFlags() {
		return 0;
	}
}
