package com.mivorio.dev253178.app305041;

import android.content.ComponentName;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Callback that re-ranks resolve-info entries by summing historical activity
 * weights for each component's package.  The lookup list is walked from newest
 * to oldest, with each successive entry contributing 95% of the previous
 * one's weight (exponential decay).
 */
final class PackageRanker implements ListsCallback {

    final ActivityChooserModel source;

    private final Map hitsByPackage;

    private PackageRanker(ActivityChooserModel model) {
        this.source = model;
        hitsByPackage = new HashMap();
    }

    PackageRanker(ActivityChooserModel model, byte ignored) {
        this(model);
    }

    /**
     * Recomputes each entry's weight from the history, then sorts the entries by their own
     * ordering.
     */
    @Override
    public final void onListsChanged(List activities, List history) {
        Map hitsByPackage = this.hitsByPackage;
        // Rebuilt on every call, so entries from an earlier list never linger.
        hitsByPackage.clear();

        // Reset weights and index entries by package
        int activityCount = activities.size();
        for (int i = 0; i < activityCount; i++) {
            WeightedResolveInfo info = (WeightedResolveInfo) activities.get(i);
            info.weight = 0.0f;
            String pkg = info.resolveInfo.activityInfo.packageName;
            // Several entries with the same package keep only the last one, and only that one gets
            // weight.
            hitsByPackage.put(pkg, info);
        }

        // Walk history newest → oldest, accumulating weighted hits
        int historySize = history.size();
        float weight = 1.0f;
        // The newest entry counts fully and each later match 95% of the one before: three hits of
        // weight 1 sum to 1 + 0.95 + 0.9025 = 2.8525.
        for (int i = historySize - 1; i >= 0; i--) {
            WeightedActivityKey key = (WeightedActivityKey) history.get(i);
            ComponentName component = key.activity;
            WeightedResolveInfo info = (WeightedResolveInfo) hitsByPackage.get(
                    component.getPackageName());
            if (info != null) {
                info.weight += weight * key.weight;
                // The decay applies only after a match, so history for unknown packages does not
                // age later entries.
                weight *= 0.95f;
            }
        }
        Collections.sort(activities);
    }
}
