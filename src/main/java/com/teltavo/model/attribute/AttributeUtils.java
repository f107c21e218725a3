/*
 * Sums and accumulates per-asset double values kept in maps keyed by asset; the accumulation
 * changes its target map in place and returns nothing.
 */
package com.teltavo.model.attribute;

import com.teltavo.model.asset.Asset;

import java.util.Map;

/**
 * Arithmetic over attribute values.
 */
public final class AttributeUtils {

	private AttributeUtils() {
	}

	/**
	 * An empty map gives 0.0, and a null value throws NullPointerException when it is unboxed.
	 */
	public static double getSumOfElements(Map<Asset, Double> values) {
		double sum = 0.0;
		for (Double value : values.values()) {
			sum += value;
		}
		return sum;
	}

	/**
	 * target[a] += scale * added[a] for every asset of added.
	 */
	public static void computeScaledAdditionInPlace(Map<Asset, Double> target, Map<Asset, Double> added, double scale) {
		for (Map.Entry<Asset, Double> entry : added.entrySet()) {
			// A key missing from target counts as 0.0 and is then added, while keys found only in
			// target stay as they are; for example target {A:1}, added {A:2, B:3} and scale 0.5
			// make target {A:2, B:1.5}.
			Double old = target.get(entry.getKey());
			target.put(entry.getKey(), (old == null ? 0.0 : old) + scale * entry.getValue());
		}
	}
}
