/*
 * Read-only view of the parameters that set up a time series run. They cover the trading-day
 * source, the sampling frequency, the start and end dates, catch-up and run-to-latest options, the
 * last day with saved results, and restart settings.
 */
package com.teltavo.timeseries;

import com.teltavo.timeseries.enums.DynamicPeriodType;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.RestartDateType;
import com.teltavo.timeseries.enums.TradingDayElementType;

import org.joda.time.LocalDate;

public interface ItfTSParameters
{
	TradingDayElementType getTradingDayElementType();

	String getTradingDayElementId();

	Frequency getSamplingFrequency();

	Boolean getCatchUp();

	Boolean getRunUpToMostRecentDate();

	LocalDate getLatestDayWithSavedPeriodResults();

	LocalDate getStartDate();

	LocalDate getEndDate();

	DynamicPeriodType getDynamicPeriodType();

	RestartDateType getRestartDateType();

	String getRestartDateData();
}
