/*
 * Time series parameters for reports, adding a reporting frequency and a flag for including final
 * predicted periods. Sampling is always set to daily in the constructor. Parsing from a string
 * multimap reuses the base class logic, and setEnumMapEntry additionally reads the
 * "reportingFrequency" key.
 */
package com.teltavo.timeseries;

import com.teltavo.timeseries.enums.Frequency;
import com.google.common.collect.Multimap;

import java.util.Map;

public class ReportTsParameters extends TSParameters
{
	public static final String REPORTING_FREQUENCY_KEY = "reportingFrequency";
	private Frequency reportingFrequency;
	private boolean finalPredictedPeriodsIncluded;

	public ReportTsParameters(Frequency reportFrequency)
	{
		reportingFrequency = reportFrequency;
		this.setSamplingFrequency(Frequency.DAILY);
	}

	public Frequency getReportingFrequency()
	{
		// With no reporting frequency set, the sampling frequency is used instead, which is daily
		// unless the parameters change it.
		return reportingFrequency == null ? getSamplingFrequency() : reportingFrequency;
	}

	public void setReportingFrequency(Frequency frequency)
	{
		this.reportingFrequency = frequency;
	}
	
	public boolean isFinalPredictedPeriodsIncluded()
	{
		return finalPredictedPeriodsIncluded;
	}

	public void setFinalPredictedPeriodsIncluded(boolean includePredictedPeriods)
	{
		this.finalPredictedPeriodsIncluded = includePredictedPeriods;
	}

	public static ReportTsParameters getInstance(Multimap<String, String> map)
	{
		// Starts with a null reporting frequency, so the getter falls back to sampling until the
		// map supplies the key.
		ReportTsParameters params = new ReportTsParameters(null);
		return (ReportTsParameters) params.fromStringMultimap(map, params);
	}

	@Override
	protected void setEnumMapEntry(Map.Entry<String, String> entry, TSParameters paramsLocal)
	{
		ReportTsParameters reportTSParameters = (ReportTsParameters) paramsLocal;
		// The base entries are applied first; the key comparison ignores case.
		super.setEnumMapEntry(entry, paramsLocal);
		if (entry.getKey().equalsIgnoreCase(REPORTING_FREQUENCY_KEY))
			reportTSParameters.setReportingFrequency(Frequency.getFrequency(entry.getValue()));
	}
}
