/*
 * Turns TSParameters into concrete period lists through TimeSeriesPeriodData.Builder and picks the
 * period a calculation should start or resume from. Both period finders first copy the parameters
 * and clear the restart type, the restart data and the saved-results date on the copy. They then
 * build the periods with date-range truncation allowed and search the resulting list. The
 * remaining helpers look up date calendars, falling back to a second data-controller query when
 * the first one yields nothing. createStaticSnapshot turns a parameter set into one with fixed
 * start and end dates taken from the built window.
 */
package com.teltavo.timeseries;

import com.teltavo.datacontroller.util.ModelFamilyNameHelper;
import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.exception.DataException;
import com.teltavo.model.Tag;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.RestartDateType;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.SortedSet;

import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

/**
 * Utility class for time series parameters.
 */
public final class TSParameterUtils {
    private static final Logger LOG = Logger.getLogger(TSParameterUtils.class);

    private TSParameterUtils() {

    }

    /**
     * Finds the first period to calculate for the RestartDateType of the given parameters.
     * 
     * @param tsParameters original parameters
     * @param dc data controller instance
     * @param reportFrequency frequency used to build the periods
     * @return the restart period, or null when there are no periods.
     */
    public static SinglePeriod getFirstRestartPeriod(final TSParameters tsParameters, final IDataController dc, Frequency reportFrequency) {

        // The copy keeps the caller's parameters untouched, while the builder sees them without
        // the restart and saved-results settings.
        TSParameters tsParamCopy = tsParameters.copy();

        tsParamCopy.setRestartDateData(null);
        tsParamCopy.setRestartDateType(null);
        tsParamCopy.setLatestDayWithSavedPeriodResults(null);

        Frequency frequencyToUse = reportFrequency;
        RestartDateType restartDateType = tsParameters.getRestartDateType();
        // FROM and MOST_RECENT_PORTFOLIO build their periods at the sampling frequency. Every
        // other restart type uses reportFrequency.
        if (RestartDateType.FROM.equals(restartDateType) || RestartDateType.MOST_RECENT_PORTFOLIO.equals(restartDateType)) {
            frequencyToUse = tsParameters.getSamplingFrequency();
        }

        TimeSeriesPeriodData tspd;
        try {
            tspd = new TimeSeriesPeriodData.Builder().useTSParameters(tsParamCopy, dc, frequencyToUse)
                    .allowDateRangeTruncation(true)
                    .build();
        } catch (TimeSeriesException e) {
            // The checked builder failure is rethrown unchecked, so callers see
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }

        List<SinglePeriod> periods = tspd.getPeriods();

        // This runs before the restart type is examined, so an empty period list returns null even
        // for FROM_START_DATE.
        if (periods.isEmpty()) {
            return null;
        }
        String restartDateData = tsParameters.getRestartDateData();
        LocalDate restartDate = null;

        if (RestartDateType.FROM_START_DATE.equals(restartDateType)) {
            return periods.get(0);
        } else if (RestartDateType.FROM.equals(restartDateType)) {
            // The restart date is the day after the given ISO date, so "2020-03-31" gives
            // 2020-04-01. A malformed string makes LocalDate.parse throw IllegalArgumentException.
            restartDate = LocalDate.parse(restartDateData).plusDays(1);
        } else if (RestartDateType.MOST_RECENT_PORTFOLIO.equals(restartDateType)) {
            // A portfolio name takes precedence. An attribute is used only if it is also tagged
            // BENCHMARK. The latest date of whichever date set is found becomes the restart date,
            // and an empty set makes last() throw NoSuchElementException.
            if (dc.portfolioExists(restartDateData)) {
                restartDate = dc.getPortfolioDates(restartDateData, null, null).last();
            } else if (dc.attributeExists(restartDateData) && dc.getAttributeNamesForTag(Tag.BENCHMARK).contains(restartDateData)) {
                restartDate = dc.getAttributeDateRange(restartDateData, null, null).last();
            } else
            {
                throw new IllegalArgumentException(String.format("Portfolio %s does not exist. Restart date cannot be obtained.", restartDateData));
            }
        } else {
            // A null restartDateType also reaches here, and the switch in getDynamicRestartDate
            // then throws NullPointerException.
            restartDate = TSParameterUtils.getDynamicRestartDate(restartDateType, tspd);
        }
        return TSParameterUtils.getRestartSinglePeriod(restartDate, periods);

    }

    /**
     * Get risk model trading date calendar.
     * 
     * @param riskModelName
     * @param dc
     * @param tradingDateStartDate
     * @param tradingDateEndDate 
     * @return
     */
    public static SortedSet<LocalDate> getRiskModelTradingCalendarDates(String riskModelName, IDataController dc, LocalDate tradingDateStartDate,
            LocalDate tradingDateEndDate) {
        // This tries the model family's trading calendar first. A failure to resolve the family is
        // only logged. Only a null result, not an empty one, falls back to the factor risk model
        // dates.
        SortedSet<LocalDate> dates = null;
        String riskModelFamilyName;
        try {
            riskModelFamilyName = ModelFamilyNameHelper.getModelFamilyNameFromModelName(riskModelName, dc);
        } catch (DataException e) {
            LOG.warn("Cannot get trading region calendar for " + riskModelName, e);
            riskModelFamilyName = null;
        }
        if (riskModelFamilyName != null) {
            dates = dc.getTradingDatesForModel(riskModelFamilyName, tradingDateStartDate, tradingDateEndDate);
        } 
        if (dates == null) {
            dates = dc.getFactorRiskModelDates(riskModelName, tradingDateStartDate, tradingDateEndDate);
        }
        return dates;
    }

    public static SortedSet<LocalDate> getPortfolioDates(String portfolioName, IDataController dc, LocalDate minDate, LocalDate maxDate) {
        // A null or empty portfolio date set falls back to the attribute dates for the same name
        // and range.
        SortedSet<LocalDate> dates = dc.getPortfolioDates(portfolioName, minDate, maxDate);
        if (dates == null || dates.isEmpty()) {
            dates = dc.getAttributeDates(portfolioName, minDate, maxDate);
        }
        return dates;
    }

    /**
     * Get date for one of dynamic RestartDateType.
     * 
     * @param restartDateType
     * @param tspd representing time series period
     * @return
     */
    private static LocalDate getDynamicRestartDate(RestartDateType restartDateType, TimeSeriesPeriodData tspd) {
        LocalDate restartDate = null;
        // Every dynamic restart date is measured back from the end of the built time window, not
        // from today.
        LocalDate endDate = tspd.getEndOfTimeWindow();

        switch (restartDateType) {
        case CURRENT_MONTH:
            restartDate = TimeSeriesPeriodData.Builder.getFirstOfMonth(endDate);
            break;
        case CURRENT_YEAR:
            restartDate = TimeSeriesPeriodData.Builder.getNewYearDay(endDate);
            break;
        case PREVIOUS_MONTH:
            restartDate = TimeSeriesPeriodData.Builder.getFirstOfMonth(endDate)
                    .minusMonths(1);
            break;
        case PREVIOUS_YEAR:
            restartDate = TimeSeriesPeriodData.Builder.getNewYearDay(endDate)
                    .minusYears(1);
            break;
        case PREVIOUS_3_MONTHS:
            // Counting back two months from the month start that getFirstOfMonth returns spans
            // three months including the current one: an end in May 2020 gives March 2020.
            restartDate = TimeSeriesPeriodData.Builder.getFirstOfMonth(endDate)
                    .minusMonths(2);
            break;
        case PREVIOUS_12_MONTHS:
            // Likewise, subtracting 11 months from the May 2020 month start gives June 2019, which
            // spans twelve months.
            restartDate = TimeSeriesPeriodData.Builder.getFirstOfMonth(endDate)
                    .minusMonths(11);
            break;
        case PREVIOUS_QUARTER:
            // This goes back one full quarter from the start of the quarter that contains the end
            // date.
            restartDate = TimeSeriesPeriodData.Builder.getFirstOfQuarter(endDate)
                    .minusMonths(3);
            break;
        default:
            throw new IllegalArgumentException("Unsupported restart date type "
                    + restartDateType.toString());
        }

        return restartDate;
    }

    /**
     * Get the next calculation period: the first period whose previous trading day is not before
     * the last day with saved results, or the last period. The RestartDateType is ignored.
     * 
     * @param tsParameters
     * @param dc
     * @param reportFrequency
     * @param lastDayWithSavedResult The last date with saved period results. 
     * @return
     */
    public static SinglePeriod getNextPeirod(TSParameters tsParameters, IDataController dc, Frequency reportFrequency, LocalDate lastDayWithSavedResult) {
        // Unlike getFirstRestartPeriod, this builds at reportFrequency alone and throws when no
        // periods exist instead of returning null.
        Preconditions.checkNotNull(lastDayWithSavedResult, "Last day with saved result cannot be null");
        TSParameters tsParamCopy = tsParameters.copy();

        tsParamCopy.setRestartDateData(null);
        tsParamCopy.setRestartDateType(null);
        tsParamCopy.setLatestDayWithSavedPeriodResults(null);

        TimeSeriesPeriodData tspd;
        try {
            tspd = new TimeSeriesPeriodData.Builder().useTSParameters(tsParamCopy, dc, reportFrequency)
                    .allowDateRangeTruncation(true)
                    .build();
        } catch (TimeSeriesException e) {
            throw new IllegalArgumentException(e);
        }
        List<SinglePeriod> periods = tspd.getPeriods();
        if (periods.isEmpty()) {
            throw new IllegalArgumentException(
                    "Cannot find the restart date in trading calendar. Check the date range in the settings");
        }
        SinglePeriod nextPeriod = periods.get(0);
        // The loop picks the first period whose previous trading day is on or after
        // lastDayWithSavedResult. If none qualifies, it ends on the last period. For previous
        // trading days of Jan 31, Feb 29 and Mar 31, a saved day of Feb 15 gives the second
        // period, and Apr 10 gives the last.
        for (SinglePeriod sp : periods) {
            nextPeriod = sp;
            if (!sp.getPreviousTradingDay().isBefore(lastDayWithSavedResult)) {
                break;
            }
        }

        return nextPeriod;
    }

    /**
     * The periods must be in date order. A restart date before the first period's start returns
     * the first period.
     */
    private static SinglePeriod getRestartSinglePeriod(LocalDate restartDate, List<SinglePeriod> periods) {

        // Return the first calculation period
        SinglePeriod restartPeriod = periods.get(0);
        if (restartDate.isBefore(restartPeriod.getStartOfPeriod())) {
            return restartPeriod;
        }

        restartPeriod = periods.get(periods.size() - 1);
        LocalDate lastEndDate = restartPeriod.getEndOfPeriod();
        // This scans backwards. lastEndDate starts as the last period's end, then becomes the
        // previous trading day of the period just examined. The latest period with
        // previousTradingDay < restartDate <= lastEndDate is chosen. With periods ending Jan 31,
        // Feb 29 and Mar 31, a restart on Feb 10 fails for March (Feb 29 is not before Feb 10) and
        // matches February. A restart after the last end matches nothing, so the last period is
        // kept.
        for (int i = periods.size() - 1; i >= 0; i--) {

            SinglePeriod sp = periods.get(i);

            // Current previous trading day (The last date in the Single Period equals to this day) is before the restart date .
            // The last date in the previous period is after the restart date or equals to it.
            LocalDate prevTradingDay = sp.getPreviousTradingDay();
            if (prevTradingDay.isBefore(restartDate) && !lastEndDate.isBefore(restartDate)) {
                restartPeriod = sp;
                break;
            }
            lastEndDate = prevTradingDay;
        }
        return restartPeriod;
    }

    public static TSParameters createStaticSnapshot(TSParameters params, IDataController dc, Frequency reportFrequency) {

        // ENTIRE and CUSTOM are rejected before any periods are built.
        Preconditions.checkArgument(!Frequency.ENTIRE.equals(reportFrequency) && !Frequency.CUSTOM.equals(reportFrequency),
                "Unsupported frequency for static snapshot: " + reportFrequency);

        TimeSeriesPeriodData timeWindow;
        try {
            timeWindow = new TimeSeriesPeriodData.Builder().useTSParameters(params, dc, reportFrequency).allowDateRangeTruncation(true).build();
        } catch (TimeSeriesException e) {
            // If the builder fails or yields no periods, the original instance is returned, not a
            // copy.
            return params;
        }
        if (timeWindow.getNoOfPeriods() == 0) {
            return params;
        }

        TSParameters snapshot = params.copy();
        // The snapshot starts at the trading day before the first period rather than at that
        // period's start. Setting a non-null end date also clears the end date type, so a
        // MOST_RECENT_DATE setting becomes a fixed date.
        snapshot.setDynamicPeriodType(null);
        snapshot.setStartDate(timeWindow.getPreviousTradingDayOfFirstPeriod());
        snapshot.setEndDate(timeWindow.getEndOfTimeWindow());
        return snapshot;

    }
}
