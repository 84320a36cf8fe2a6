package com.mivorio.dev253178.app305041;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

/** Represents a ResolveInfo object and its weight for activity ranking. */
public final class WeightedResolveInfo implements Comparable {
	/** The actual ResolveInfo */
	public final ResolveInfo resolveInfo;

	/** The weight representing the importance of this Activity */
	public float weight;

	/** Our parent object */
	final ActivityChooserModel owner;

	/**
	 * Create a new WeightedResolveInfo
	 * 
	 * @param resolveInfo the ResolveInfo to wrap
	 */
	public WeightedResolveInfo(final ActivityChooserModel owner, final ResolveInfo resolveInfo) {
		this.owner = owner;
		this.resolveInfo = resolveInfo;
	}

	/**
	 * Sorts by descending weight: the other object's bits minus this object's bits.
	 */
	@Override
	public final int compareTo(final Object o) {
		return Float.floatToIntBits(((WeightedResolveInfo) o).weight)
				- Float.floatToIntBits(weight);
	}

	@Override
	public final boolean equals(final Object object) {
		boolean ret;
		if (this == object) {
			ret = true;
		}
		else if (object == null) {
			ret = false;
		}
		else if (getClass() != object.getClass()) {
			ret = false;
		}
		else {
			final WeightedResolveInfo other = (WeightedResolveInfo) object;
			// Equality and the hash use only the weight, so two different activities with equal
			// weight are equal.
			ret = Float.floatToIntBits(weight) == Float.floatToIntBits(other.weight);
		}
		return ret;
	}

	@Override
	public final int hashCode() {
		return 31 + Float.floatToIntBits(weight);
	}

	@Override
	public final String toString() {
		final StringBuilder s = new StringBuilder();
		s.append("[");
		s.append("resolveInfo:").append(resolveInfo.toString());
		// BigDecimal prints the float's exact binary value, not a rounded decimal.
		s.append("; weight:").append(new BigDecimal(weight));
		s.append("]");
		return s.toString();
	}

}
