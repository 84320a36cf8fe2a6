/*
 * Replaces a view in its parent with a newly inflated layout at the same child index and returns
 * the new view. It returns null when oldView is null or no inflater is available.
 */
package com.mivorio.dev253178.app305041;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewUtils
{
	public static View replaceView(final View oldView, int newViewResourceId)
	{
		View newView = null;
		if (oldView != null)
		{
	        final LayoutInflater li = (LayoutInflater)oldView.getContext().getSystemService("layout_inflater");
	        if (li != null)
	        {
	            // oldView must have a ViewGroup parent, or the cast and indexOfChild fail.
	            final ViewGroup parent = (ViewGroup)oldView.getParent();
	            int index = parent.indexOfChild(oldView);
	            parent.removeView(oldView);
	            // Inflating against the parent with false gives the new view layout params that
	            // fit the parent without attaching it, so addView can place it at the saved index.
	            View inflatedView = li.inflate(newViewResourceId, parent, false);
	            parent.addView(inflatedView, index);
	            newView = inflatedView;
	        }			
		}
        return newView;
    }
}
