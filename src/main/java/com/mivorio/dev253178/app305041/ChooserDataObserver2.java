/*
 * Relays each onChanged notification to the ActivityChooserView it was built with. The base
 * DataSetObserver handling runs first, then access$2800 on that view.
 */
package com.mivorio.dev253178.app305041;

import android.database.DataSetObserver;

final class ChooserDataObserver2 extends DataSetObserver
{
	final ActivityChooserView view;

	ChooserDataObserver2(ActivityChooserView view)
	{
		this.view = view;
	}

	@Override
	public final void onChanged()
	{
		super.onChanged();
		ActivityChooserView.access$2800(this.view);
	}
}
