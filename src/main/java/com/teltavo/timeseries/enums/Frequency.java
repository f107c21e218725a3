/*
 * Lists period frequencies with display labels, which getFrequency matches without regard to case.
 * The static block builds two sublists once: the reporting list holds every constant except CUSTOM
 * and ENTIRE, and the sampling list holds DAILY and MONTHLY.
 */
package com.teltavo.timeseries.enums;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum Frequency {

	DAILY("Daily"),
	WEEKLY("Weekly"),
	MONTHLY("Monthly"),
	QUARTERLY("Quarterly"),
	YEARLY("Yearly"),
	CUSTOM("Custom"),
	ENTIRE("Entire");

	private static final List<Frequency> SAMPLING_FREQUENCY_LIST;
	private static final List<Frequency> REPORTING_FREQUENCY_LIST;

	static {
		SAMPLING_FREQUENCY_LIST = createSamplingFrequencyList();
		REPORTING_FREQUENCY_LIST = createReportingFrequency();
	}

	private String type;

	Frequency(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return this.type;
	}

	public static Frequency getFrequency(String type) {
		for (Frequency result : Frequency.values()) {
			if (result.toString().equalsIgnoreCase(type)) {
				return result;
			}
		}
		// An unknown or null label returns null instead of throwing, so callers must check the
		// result.
		return null;
	}

	public static List<Frequency> getReportingFrequencyList() {
		return REPORTING_FREQUENCY_LIST;
	}

	public static List<Frequency> getSamplingFrequencyList() {
		return SAMPLING_FREQUENCY_LIST;
	}

	private static List<Frequency> createReportingFrequency() {
		// Copies into a new ArrayList because the list from Arrays.asList cannot shrink. The
		// result is DAILY, WEEKLY, MONTHLY, QUARTERLY, YEARLY.
		List<Frequency> periodTypes = new ArrayList<>(Arrays.asList(Frequency.class.getEnumConstants()));
		periodTypes.remove(Frequency.CUSTOM);
		periodTypes.remove(Frequency.ENTIRE);
		return periodTypes;
	}

	private static List<Frequency> createSamplingFrequencyList() {
		List<Frequency> frequencyList = Lists.newArrayList();
		frequencyList.add(Frequency.DAILY);
		frequencyList.add(Frequency.MONTHLY);
		return frequencyList;
	}

}
