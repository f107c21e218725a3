/*
 * Mutable parameter bean for the time series command, holding the date range, sampling frequency,
 * dynamic period, trading-day element, catch-up flag, and restart and end settings. Several
 * setters keep settings mutually exclusive: a non-null start date clears the dynamic period type
 * and the reverse, and a non-null end date clears the end date type. Building from a string
 * multimap lets the superclass map plain fields first; setEnumMapEntry then parses the enum-valued
 * keys, and its setter side effects apply during that pass. copy() round-trips through that same
 * multimap form, so a copy carries only what the round trip preserves.
 */
package com.teltavo.timeseries;

import com.teltavo.command.AbstractStringMultimapCommandParameters;
import com.teltavo.command.IStringMultimapCommandParameters;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.timeseries.enums.DynamicPeriodType;
import com.teltavo.timeseries.enums.EndDateType;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.RestartDateType;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.teltavo.utils.LoggingEqualsBuilder;
import com.teltavo.utils.NotMappable;
import com.google.common.collect.Multimap;

import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.joda.time.LocalDate;

/**
 * 
 * Command Arguments for running Time Series Data Control command This bean contains all arguments which required running time series data control command.
 * 
 *
 */
public class TSParameters extends AbstractStringMultimapCommandParameters implements ItfTSParameters {
	/**
	 * These keys are matched case-insensitively in setEnumMapEntry, and three of them label fields
	 * in createEqualsBuilder.
	 */
	public static final String TRADING_DAY_ELEMENT_TYPE_KEY = "tradingdayelementtype";
	public static final String DYNAMIC_PERIOD_TYPE_KEY = "dynamicPeriodType";
	public static final String FREQUENCY_KEY = "samplingFrequency";
	public static final String LATEST_DAY_WITH_SAVED_PERIOD_RESULTS = "latestDayWithSavedPeriodResults";
	public static final String CATCH_UP = "catchUp";
	public static final String START_DATE = "startDate";
	public static final String END_DATE = "endDate";

	public static final String MOST_RECENT_DATE = "mostRecentDate";
	public static final String RUN_UP_TO_MOST_RECENT_DATE = "runUpToMostRecentDate";

	public static final String RESTART_DATE_TYPE_KEY = "restartDateType";

	public static final String RESTART_DATE_DATA_KEY = "restartDateData";
	public static final String END_DATE_TYPE_KEY = "endDateType";
	public static final String END_DATE_DATA_KEY = "endDateData";

	private LocalDate startDate;
	private LocalDate endDate;
	private Frequency samplingFrequency;
	private DynamicPeriodType dynamicPeriodType;
	private String tradingDayElementId;
	private TradingDayElementType tradingDayElementType;
	private Boolean catchUp;
	private LocalDate latestDayWithSavedPeriodResults;
	private RestartDateType restartDateType;
	private String restartDateData;
	private EndDateType endDateType;
	private String endDateData;

	/**
	 * Only the start date, frequency, dynamic period type and trading-day element id and type are
	 * compared. The end date, restart settings and catch-up do not affect the result.
	 */
	public static LoggingEqualsBuilder createEqualsBuilder(final TSParameters first, final TSParameters second) {
		final LoggingEqualsBuilder equalsBuilder = new LoggingEqualsBuilder();
		equalsBuilder.append(START_DATE, first.getStartDate(), second.getStartDate());
		equalsBuilder.append(FREQUENCY_KEY, first.getSamplingFrequency(), second.getSamplingFrequency());
		equalsBuilder.append(DYNAMIC_PERIOD_TYPE_KEY, first.getDynamicPeriodType(), second.getDynamicPeriodType());
		equalsBuilder.append("tradingDayElementId", first.getTradingDayElementId(), second.getTradingDayElementId());
		equalsBuilder.append("tradingDayElementType", first.getTradingDayElementType(), second.getTradingDayElementType());

		return equalsBuilder;
	}

	/**
	 * @return the runUpToMostRecentDate
	 * @deprecated -
	 * Holds single value EndDateType.MOST_RECENT_DATE.  Use the endDateType field instead.
	 */
	@Override
	@Deprecated
	@NotMappable
	public Boolean getRunUpToMostRecentDate() {
		// The result is never null: it is false whenever the end date type is null or any other
		// value.
		return EndDateType.MOST_RECENT_DATE.equals(getEndDateType());
	}

	/**
	 * true clears the end date and selects MOST_RECENT_DATE. null or false clears the end date
	 * type even if it held some other type. setEndDate(null) leaves the type alone, which is why
	 * it can run first.
	 */
	public void setRunUpToMostRecentDate(final Boolean mostRecentDate) {
		if (mostRecentDate != null && mostRecentDate) {
			setEndDate(null);
			setEndDateType(EndDateType.MOST_RECENT_DATE);
		} else {
			setEndDateType(null);
		}
	}

	/**
	 * @return the runUpToMostRecentDate
	 * @deprecated -
	 * Use runUpToMostRecentDate field instead.
	 */
	@NotMappable
    @Deprecated
	public Boolean getMostRecentDate() {
		return getRunUpToMostRecentDate();
	}

	/**
	 * @deprecated -
	 * Use runUpToMostRecentDate field instead.
	 */
	@Deprecated
	public void setMostRecentDate(Boolean mostRecentDate) {
	    setRunUpToMostRecentDate(mostRecentDate);
	}

	/**
	 * @return the startDate
	 */
	@Override
	public LocalDate getStartDate() {
		return this.startDate;
	}

	/**
	 * @param startDate the startDate to set
	 */
	public void setStartDate(final LocalDate startDate) {
		// Only a non-null start date clears the dynamic period type. Setting null leaves it in
		// place.
		if (startDate != null) {
			this.dynamicPeriodType = null;
		}
		this.startDate = startDate;
	}

	/**
	 * @return the endDate
	 */
	@Override
	public LocalDate getEndDate() {
		return this.endDate;
	}

	/**
	 * @param endDate the endDate to set
	 */
	public void setEndDate(final LocalDate endDate) {
		// A fixed end date replaces any end date type, such as MOST_RECENT_DATE.
		if (endDate != null) {
			this.setEndDateType(null);
		}
		this.endDate = endDate;
	}

	/**
	 * @return the samplingFrequency
	 */
	@Override
	public Frequency getSamplingFrequency() {
		return this.samplingFrequency;
	}

	/**
	 * @param frequency the samplingFrequency to set
	 */
	public void setSamplingFrequency(final Frequency frequency) {
		this.samplingFrequency = frequency;
	}

	/**
	 * @return the dynamicPeriodType
	 */
	@Override
	public DynamicPeriodType getDynamicPeriodType() {
		return this.dynamicPeriodType;
	}

	/**
	 * @param dynamicTsType the dynamicPeriodType to set
	 */
	public void setDynamicPeriodType(final DynamicPeriodType dynamicTsType) {
		// This is the reverse of setStartDate. If both keys are parsed and the type is non-null,
		// the start date is dropped.
		if (dynamicTsType != null) {
			this.startDate = null;
		}
		this.dynamicPeriodType = dynamicTsType;
	}

	/**
	 * @return the tradingDayElementId
	 */
	@Override
	public String getTradingDayElementId() {
		return this.tradingDayElementId;
	}

	/**
	 * @param tradingDayElementId the tradingDayElementId to set
	 */
	public void setTradingDayElementId(final String tradingDayElementId) {
		this.tradingDayElementId = tradingDayElementId;
	}

	/**
	 * @return the tradingDayElementType
	 */
	@Override
	public TradingDayElementType getTradingDayElementType() {
		return this.tradingDayElementType;
	}

	/**
	 * @param tradingDayElementType the tradingDayElementType to set
	 */
	public void setTradingDayElementType(final TradingDayElementType tradingDayElementType) {
		this.tradingDayElementType = tradingDayElementType;
	}

	/**
	 * @return the catchUp
	 */
	@Override
	public Boolean getCatchUp() {
		return this.catchUp;
	}

	/**
	 * @param catchUp the catchUp to set
	 */
	public void setCatchUp(final Boolean catchUp) {
		this.catchUp = catchUp;
	}

	/**
	 * @return the latestDayWithSavedPeriodResults
	 */
	@Override
	public LocalDate getLatestDayWithSavedPeriodResults() {
		return this.latestDayWithSavedPeriodResults;
	}

	/**
	 * @param latestDayWithSavedPeriodResults the latestDayWithSavedPeriodResults to set
	 */
	public void setLatestDayWithSavedPeriodResults(final LocalDate latestDayWithSavedPeriodResults) {
		this.latestDayWithSavedPeriodResults = latestDayWithSavedPeriodResults;
	}

	public static TSParameters getInstance(final Multimap<String, String> map) {
		TSParameters params = new TSParameters();
		// The new instance is passed as both receiver and target, so the superclass fills that
		// same object.
		return params.fromStringMultimap(map, params);
	}

	@Override
	public TSParameters fromStringMultimap(Multimap<String, String> map, IStringMultimapCommandParameters params) {

		// The superclass result is cast back to TSParameters. Entries with null or empty values
		// are skipped. When a key repeats, each entry is applied in turn, so the last one
		// processed wins.
		TSParameters paramsLocal = (TSParameters) super.fromStringMultimap(map, params);
		for (Map.Entry<String, String> entry : map.entries()) {
			if (entry.getValue() != null && !entry.getValue().isEmpty()) {
				setEnumMapEntry(entry, paramsLocal);
			}
		}
		return paramsLocal;
	}

	/**
	 * Maps key used in map to the name in TSParameters class.
	 * 
	 * @param entry
	 * @param paramsLocal
	 */
	protected void setEnumMapEntry(final Map.Entry<String, String> entry, final TSParameters paramsLocal) {
		// Keys not listed here are ignored by this method. Parsing of each value is left to the
		// enum's own lookup.
		if (entry.getKey().equalsIgnoreCase(TSParameters.DYNAMIC_PERIOD_TYPE_KEY)) {
			paramsLocal.setDynamicPeriodType(DynamicPeriodType.getDynamicPeriodType(entry.getValue()));
		} else if (entry.getKey().equalsIgnoreCase(TSParameters.FREQUENCY_KEY)) {
			paramsLocal.setSamplingFrequency(Frequency.getFrequency(entry.getValue()));
		} else if (entry.getKey().equalsIgnoreCase(TSParameters.TRADING_DAY_ELEMENT_TYPE_KEY)) {
			paramsLocal.setTradingDayElementType(TradingDayElementType.fromName(entry.getValue()));
		} else if (entry.getKey().equalsIgnoreCase(TSParameters.RESTART_DATE_TYPE_KEY)) {
			RestartDateType restartDateType = RestartDateType.fromName(entry.getValue());
			paramsLocal.setRestartDateType(restartDateType);
			// A date given as the type is the date to restart from.
			if (RestartDateType.FROM.equals(restartDateType) && !RestartDateType.FROM.toName().equalsIgnoreCase(entry.getValue())) {
				paramsLocal.setRestartDateData(entry.getValue());
			}
		} else if (entry.getKey().equalsIgnoreCase(TSParameters.END_DATE_TYPE_KEY)) {
			paramsLocal.setEndDateType(EndDateType.fromName(entry.getValue()));
		}
	}

	public TSParameters copy() {
		// Re-parsing applies the setter side effects again. For example, a non-null dynamic period
		// type clears the start date in the copy.
		return getInstance(this.toStringMultimap());
	}

	public static TSParameters createStaticSnapshot(final TSParameters params, final IDataController dc, final Frequency frequency) {
		// This delegates to TSParameterUtils and can return the same instance when no window can
		// be built.
		return TSParameterUtils.createStaticSnapshot(params, dc, frequency);
	}

	@Override
	public String toString() {
		// Every field is listed by reflection, including the restart and end settings.
		return ToStringBuilder.reflectionToString(this);
	}

	/**
	 * @return the restartDateType
	 */
	@Override
	public RestartDateType getRestartDateType() {
		return this.restartDateType;
	}

	/**
	 * @param restartDateType the restartDateType to set
	 */
	public void setRestartDateType(final RestartDateType restartDateType) {
		this.restartDateType = restartDateType;
	}

	/**
	 * @return the restartDateData
	 */
	@Override
	public String getRestartDateData() {
		return this.restartDateData;
	}

	public void setEndDateData(final String endDateData) {
		this.endDateData = endDateData;
	}

	public EndDateType getEndDateType() {
		return endDateType;
	}

	public void setEndDateType(final EndDateType endDateType) {
		this.endDateType = endDateType;
	}

	/**
	 * Sets restart date data.
	 * @param restartDateString
	 */
	public void setRestartDateData(final String restartDateString) {
		this.restartDateData = restartDateString;
	}

	public String getEndDateData() {
		return endDateData;
	}

}
