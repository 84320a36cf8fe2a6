/*
 * Relays each change or invalidation notification to aChooserView.b. The base DataSetObserver
 * handling runs first, and then the matching notify method is called on b.
 */
package com.mivorio.dev253178.app305041;

import android.database.DataSetObserver;

final class ChooserDataObserver extends DataSetObserver
{

    @Override
    public final void onChanged()
    {
        super.onChanged();
        aChooserView.b.notifyDataSetChanged();
    }

    @Override
    public final void onInvalidated()
    {
        super.onInvalidated();
        aChooserView.b.notifyDataSetInvalidated();
    }

    final ActivityChooserView aChooserView;

    ChooserDataObserver(ActivityChooserView activitychooserview)
    {
        aChooserView = activitychooserview;
    }
}
