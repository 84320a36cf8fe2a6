/*
 * Immutable value that joins an activity ComponentName with a time and a float weight. equals and
 * hashCode both cover all three fields, so equal keys hash alike, and the activity may be null.
 */
package com.mivorio.dev253178.app305041;

import android.content.ComponentName;

import java.math.BigDecimal;

public final class WeightedActivityKey {
    public final ComponentName activity;
    public final long time;
    public final float weight;

    public WeightedActivityKey(ComponentName activity, long time, float weight) {
        this.activity = activity;
        this.time = time;
        this.weight = weight;
    }

    /**
     * Parses a "package/class" string through ComponentName.unflattenFromString; a string without
     * a slash gives a null activity.
     */
    public WeightedActivityKey(String flatString, long time, float weight) {
        this(ComponentName.unflattenFromString(flatString), time, weight);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        WeightedActivityKey other = (WeightedActivityKey) obj;
        if (this.activity == null) {
            if (other.activity != null) {
                return false;
            }
        } else if (!this.activity.equals(other.activity)) {
            return false;
        }
        // Weights compare by bit pattern, so NaN equals NaN while 0.0f and -0.0f differ, which
        // matches hashCode.
        return this.time == other.time && Float.floatToIntBits(this.weight) == Float.floatToIntBits(other.weight);
    }

    @Override
    public final int hashCode() {
        int result;
        if (this.activity == null) {
            result = 0;
        } else {
            result = this.activity.hashCode();
        }
        // Example: a null activity, time 0 and weight 0f give (0+31)*31 = 961, then 961*31 =
        // 29791, and adding the zero weight bits leaves 29791.
        result = (result + 31) * 31;
        // The long is folded into an int by xoring its upper and lower halves.
        long j = this.time;
        return ((result + ((int) (j ^ (j >>> 32)))) * 31) + Float.floatToIntBits(this.weight);
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append("; activity:").append(this.activity);
        builder.append("; time:").append(this.time);
        // The BigDecimal shows the float's exact binary value; for example, 0.1f prints as
        // 0.100000001490116119384765625.
        builder.append("; weight:").append(new BigDecimal((double) this.weight));
        builder.append("]");
        return builder.toString();
    }
}
