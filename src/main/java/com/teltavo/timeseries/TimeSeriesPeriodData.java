package com.teltavo.timeseries;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.timeseries.enums.DynamicPeriodType;
import com.teltavo.timeseries.enums.EndDateType;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.apache.log4j.Logger;
import org.joda.time.DateTimeConstants;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

/**
 * Immutable list of subperiods covering a time window, with the per-year scaling derived from it.
 * Instances come from Builder.
 */
public final class TimeSeriesPeriodData {
  /**
   * 365.2425 days times 86,400,000 ms, the mean Gregorian year.
   */
  public static final long STANDARD_YEAR_LENGTH_IN_MILLIS = 31556952000L;

  public static final int BUSINESS_DAYS_PER_YEAR = 252;

  public static final int QUARTERS_PER_YEAR = 4;

  public static final int MONTHS_PER_YEAR = 12;

  /**
   * 365.2425 / 7 = 52.1775.
   */
  public static final double WEEKS_PER_YEAR = 52.1775;

  public static final double DAYS_IN_A_WEEK = 7.0;

  public static final double DAYS_IN_A_MONTH = 28.0;

  public static final double DAYS_IN_A_QUARTER = 86.0;

  public static final String NO_OF_PERIODS_ZERO_MESSAGE = "Could not create TimeSeries, No. of periods is 0, check the selected dates!";

  /**
   * Possible number of consecutive holidays is in [0,65].
   */
  public static final int MAX_CONSECUTIVE_HOLIDAYS = 65;

  private static final Logger LOG = Logger.getLogger(TimeSeriesPeriodData.class);

  private final Frequency pType;

  private final List<SinglePeriod> singlePeriods;

  private final LocalDate startOfTimeWindow;
  private final LocalDate endOfTimeWindow;
  private final int numFwdReturnExpectedAvailablePeriods;
  private final LocalDate lastTradingDayBefore;

  protected TimeSeriesPeriodData(LocalDate startOfTimeWindow, LocalDate endOfTimeWindow, 
      LocalDate lastTradingDayBefore, Frequency pType, List<SinglePeriod> periods, int numReturnAvailablePeriod) {
    this.startOfTimeWindow = startOfTimeWindow;
    this.endOfTimeWindow = endOfTimeWindow;
    this.lastTradingDayBefore = lastTradingDayBefore;
    this.pType = pType;

    // The wrapper is a view of the given list, so that list must not be changed after
    // construction.
    this.singlePeriods = Collections.unmodifiableList(periods);

    this.numFwdReturnExpectedAvailablePeriods = numReturnAvailablePeriod;
  }

  /**
   * Gets the start date of the first subperiod.
   * 
   * @return the start date of the first subperiod.
   * @throws TimeSeriesDoesNotHaveAnyPeriodException in case the {@link TimeSeriesPeriodData} does not have any subperiods.
   */
  public LocalDate getFirstPeriod() {
    if (noSubPeriods()) {
      throw new TimeSeriesDoesNotHaveAnyPeriodException("TSPD does not have any periods.");
    }
    return singlePeriods.get(0).getStartOfPeriod();
  }

  /**
   * Gets the previous trading day of the first date of first subperiod.
   * 
   * @return the previous trading day of the first date of first subperiod.
   */
  public LocalDate getPreviousTradingDayOfFirstPeriod() {
    return lastTradingDayBefore;
  }

  /**
   * Check if a forward return of the singlePeriodIndex-th subperiod might be unavailable.
   * @param singlePeriodIndex The index (0 based) of the singlePeriod
   * @return true if the return of the singlePeriodIndex-th subperiod is not expected to be available
   */
  public boolean fwdReturnMightUnavailable(int singlePeriodIndex) {
    // Indices at or past the count taken before predicted periods were appended return true.
    return singlePeriodIndex >= numFwdReturnExpectedAvailablePeriods;
  }

  /**
   * Get the last trading day of last sub-period
   * @return last trading day in last period
   */
  public LocalDate getLastTradingDayOfLastPeriod() {
    if (noSubPeriods()) {
      throw new IllegalArgumentException("TSPD does not have any periods..");
    }
    return singlePeriods.get(getNoOfPeriods() - 1).getLastTradingDayOfPeriod();
  }

  /**
   * @return the last period
   * @throws TimeSeriesDoesNotHaveAnyPeriodException in case the {@link TimeSeriesPeriodData} does not have any subperiods.
   */
  public LocalDate getLastPeriod() {
    if (noSubPeriods()) {
      throw new TimeSeriesDoesNotHaveAnyPeriodException("TSPD does not have any periods.");
    }
    return singlePeriods.get(getNoOfPeriods() - 1).getEndOfPeriod();
  }

  public int getNoOfPeriods() {
    return singlePeriods.size();
  }

  private boolean noSubPeriods() {
    return singlePeriods == null || singlePeriods.isEmpty();
  }

  /**
   * @return The period length expressed as a fraction of years, e.g. 1/12 for MONTHLY
   */
  public double getPeriodLengthInYears() {
    return 1.0 / getPeriodsPerYear();
  }

  public List<SinglePeriod> getPeriods() {
    return singlePeriods;
  }

  /**
   * Gets the number of subperiods in the series per year, or number of subperiods per year for standard frequency.
   *
   * @return the number of subperiods per year.
   */
  public double getPeriodsPerYear() {
    double result;
    switch (pType) {
      case QUARTERLY:
      case MONTHLY:
      case WEEKLY:
      case DAILY:
      case YEARLY:
        result = getNumPeriodsPerYear(pType);
        break;
      default:
        // Reached by CUSTOM and ENTIRE: periods per year follow from the window length. Example: 6
        // periods over half a year give 12. A zero-length window yields Infinity, not an
        // exception.
        result = (getNoOfPeriods()) * ((double) STANDARD_YEAR_LENGTH_IN_MILLIS) / getTimeWindowInMillis();
    }
    return result;
  }

  public Frequency getPeriodType() {
    return pType;
  }

  public SinglePeriod getSinglePeriod(int index) {
    return getPeriods().get(index);
  }

  /**
   * Calculate the time window i.e. time span from beginning of first subperiod to the end of the last subperiod, in milliseconds
   * @return number of milliseconds
   */
  public long getTimeWindowInMillis() {
    // Both ends are taken at start of day in the default time zone, so a window that crosses a
    // daylight-saving change is an hour off a whole number of days.
    return new Duration(getStartOfTimeWindow().toDateTimeAtStartOfDay(), getEndOfTimeWindow().toDateTimeAtStartOfDay()).getMillis();
  }

  /**
   * Gets the length of time window in years. For standard frequency, the length equals to number of subperiods divided by
   * number of subperiods per year. For CUSTOM frequency, the length is calculated using time span.
   * @return the length of time window in years.
   */
  public double getTimeWindowInYears() {
    if (getPeriodType().equals(Frequency.CUSTOM)) {
     // in case of CUSTOM dates the data is non uniformly distributed, so the time span is used as an approximation
      return getTimeWindowInMillis() / ((double) STANDARD_YEAR_LENGTH_IN_MILLIS);
    }
    else {
      return getTimeWindowInYears(getPeriodType(), getNoOfPeriods());
    }
  }

  /**
   * Get the start of time window, which is the start of the first subperiod
   * @return the start of time window
   */
  public LocalDate getStartOfTimeWindow() {
    return startOfTimeWindow;
  }

  /**
   * @return overall end of window, the end of the last subperiod for non-daily frequencies; otherwise the stored end of
   *         the time window
   * 
   */
  public LocalDate getEndOfTimeWindow() {
    if (!pType.equals(Frequency.DAILY) && !noSubPeriods()) {
      return getLastPeriod();
    }
    return this.endOfTimeWindow;
  }

  /**
   * Providing the no. of points that might have future returns. Future returns after this point is likely to be unseen points and
   * affects the quality of the data.
   * 
   * @return number of points that has future return that can be used
   */
  public int getNumFwdReturnExpectedAvailablePeriods() {
    return numFwdReturnExpectedAvailablePeriods;
  }

  /**
   * Helper method to create the TimeSeriesPeriodData
   */
  public static class Builder {

    private TradingDayFinder myTradingDays;

    private LocalDate myStartDate;

    private LocalDate myEndDate;

    /** The {@link Frequency} for the reporting frequency */
    private Frequency myPeriodType;

    /** The {@link Frequency} of the data that is being used to generated reporting sub periods */
    private Frequency samplingFrequency;

    /**
     *  It is a boolean flag to allow date range truncation. 
     *  When re-calibrating the data with partial subperiods, an exception is thrown for safety reasons.
     *  Developer needs to set it to true to eliminate the exception. */
    private boolean allowDateRangeTruncationFlag = false;

    /** The DynamicPeriodType specifies how to generate the dates automatically */
    private DynamicPeriodType dynamicPeriodType;

    /** Incidates a final prediction subperiod should be generated if needed. e.g. Generated prediction for standard risk */
    private boolean isPredictedSubperiodsIncluded = false;

    /**
     * @param flag if true allow date range truncation. The data truncation includes shifting the user specified startDate 
     * after the first subperiod. This does not break the validity of the time series 
     * but it changes model parameters, such as the start date, and the length of the time series. 
     * The user should use this parameter with precaution. 
     * @return this
     */
    public Builder allowDateRangeTruncation(boolean flag) {
      this.allowDateRangeTruncationFlag = flag;
      return this;
    }

    /**
     * @param flag if true predicted subperiods (standard risk) will be created 
     * @return this
     */
    public Builder setIsPredictedSubperiodsIncluded(boolean flag) {
      this.isPredictedSubperiodsIncluded = flag;
      return this;
    }

    /**
     * @param startDate
     *          specify the beginning of date range, the periods will start from {@link SinglePeriod#getPreviousTradingDay()} + 1
     *          in case {@link TSParameters#getRestartDateType} != null which means restart is on, it might be different from StartDate
     * @return this
     */
    public Builder startDate(LocalDate startDate) {
      this.myStartDate = startDate;
      return this;
    }

    /**
     * Sets the type of sub-period the final {@link TimeSeriesPeriodData} is to have.
     * 
     * @param periodType
     *          the type of the sub-period to use
     * @return this
     */
    public Builder periodType(Frequency periodType) {
      this.myPeriodType = periodType;
      return this;
    }

    /**
     * specify the ending of date range
     * @see #startDate(LocalDate)
     * @param endDate
     * @return builder
     */
    public Builder endDate(LocalDate endDate) {
      this.myEndDate = endDate;
      return this;
    }

    public Builder tradingDays(TradingDayFinder tradingDays) {
      this.myTradingDays = tradingDays;
      return this;
    }

    /**
     * Set the sorted collection dates to be the valid trading days to generate TimeSeriesPeriodData
     * 
     * @param dates the trading days
     * @return the builder
     */
    public Builder tradingDays(SortedSet<LocalDate> dates) {
      Preconditions.checkNotNull(dates);
      this.myTradingDays = new TradingDayFinder(dates);
      return this;
    }

    /**
     * @return the dynamicPeriodType set when useTSParameters(parameters) is used and dynamic window is turned on
     * @see #useTSParameters(TSParameters, IDataController)
     */
    public DynamicPeriodType getDynmaicPeriodtype() {
      return dynamicPeriodType;
    }

    /**
     * Convenience method to initialize the builder using the supplied {@link TSParameters}
     * @param params
     * @return the builder
     */
    public Builder useTSParameters(TSParameters params, IDataController dc) {
      return useTSParameters(params, dc, null);
    }

    /**
     * Convenience method to initialize the builder using the supplied {@link TSParameters}, used by report for full prediction
     * @param tsParameters
     * @param dc
     * @param reportingFrequencyOverride The reporting frequency of the report, this overrides the setting saved in tsParameter. It is used in full and standard prediction where user does not choose the reportFrequency 
     * @return the builder
     */
    public Builder useTSParameters(TSParameters tsParameters, IDataController dc, Frequency reportingFrequencyOverride) {
      Preconditions.checkNotNull(tsParameters, "TSParameters cannot be null in useTSParameters()");
      Preconditions.checkNotNull(dc, "IDataController cannot be null in useTSParameters()");
      
      SortedSet<LocalDate> tradingDates = getAllDates(tsParameters, dc);

      // Still empty after the full-range retry means the id yields no dates at all.
      Preconditions.checkArgument(!tradingDates.isEmpty(), 
              String.format("Trading day calendar is empty for %s. Please verify your date range settings.", 
            		  tsParameters.getTradingDayElementId()));
      // Trading days must be set before getFirstStartDate below, which reads them.
      tradingDays(new TradingDayFinder(tradingDates, tsParameters.getTradingDayElementId()));
      
      // Date changes are made on tsParams.copy(), not on the object passed in.
      TSParameters params = checkEndDateAndCatchUp(tsParameters, dc);
      endDate(params.getEndDate());
      samplingFrequency = params.getSamplingFrequency();

      // if report frequency is not provided through the method we try getting from the ts parameters, or else we use the  
      // sampling frequency as the reporting frequency. They are read from the parameters passed in, since the copy
      // made above is a plain TSParameters.
      Frequency reportFrequency = reportingFrequencyOverride;
      if (tsParameters instanceof ReportTsParameters) {
        setIsPredictedSubperiodsIncluded(((ReportTsParameters) tsParameters).isFinalPredictedPeriodsIncluded());
        if (reportFrequency == null) {
          reportFrequency = ((ReportTsParameters) tsParameters).getReportingFrequency();
        }
      }
      if (reportFrequency == null) {
        reportFrequency = samplingFrequency;
      }
      periodType(reportFrequency);

      // With a dynamic period type the start date is left unset here and derived from the end date
      // at build time; a start date set earlier on this builder is kept and takes precedence.
      if (params.getDynamicPeriodType() == null) {
        Preconditions.checkArgument(params.getStartDate() != null, "startDate is not set");
        // The stored start date is read as the previous trading day, so periods begin the day
        // after it.
        LocalDate prevTradingDay = params.getStartDate();
        startDate(getFirstStartDate(prevTradingDay, samplingFrequency));
      }
      else {
        dynamicPeriodType = params.getDynamicPeriodType();
      }

      // when restart is on, the restart date can be different from the start date
      if (params.getRestartDateType() != null && params.getLatestDayWithSavedPeriodResults() != null) {
          SinglePeriod firstPeriod = TSParameterUtils.getFirstRestartPeriod(params, dc, reportFrequency);
        if (firstPeriod != null) {
          LocalDate lastDayWithSavedResults = params.getLatestDayWithSavedPeriodResults();
          // When saved results end before that period's previous trading day, the period following
          // the last saved day is used instead.
          if (lastDayWithSavedResults.isBefore(firstPeriod.getPreviousTradingDay())) {
            firstPeriod = TSParameterUtils.getNextPeirod(params, dc, reportFrequency, lastDayWithSavedResults);
          }
          // the start date is overwritten
          startDate(firstPeriod.getStartOfPeriod());
        }
      }

      return this;
    }

    /**
     * The first start date is the day after the given previous trading day, moved to the start of the month or year
     * of the next trading day for monthly, quarterly and yearly frequencies, and never before the day after the first
     * trading day.
     * 
     * @param prevTradingDay The previous trading day used in genreating the first subperiod 
     * @param frequency frequency used in prediction
     * @return the first date of reported TSPD
     */
    LocalDate getFirstStartDate(LocalDate prevTradingDay, Frequency frequency) {
      // Example: MONTHLY with a previous trading day of 2021-01-15; if the next trading day falls
      // in January, the start becomes 2021-01-01. QUARTERLY also moves only to the first of the
      // month.
      LocalDate d = prevTradingDay.plusDays(1);
      if (Frequency.MONTHLY.equals(frequency) || Frequency.QUARTERLY.equals(frequency)) {
        LocalDate nextTradingDay = myTradingDays.getNextTradingDayOf(prevTradingDay);
        d= nextTradingDay != null ? nextTradingDay.withDayOfMonth(1) : d;
      }
      else if (Frequency.YEARLY.equals(frequency)) {
        LocalDate nextTradingDay = myTradingDays.getNextTradingDayOf(prevTradingDay);
        d= nextTradingDay != null ? nextTradingDay.withDayOfYear(1) : d;
      }
      
      // The start must lie after the first trading day so that day can serve as the previous
      // trading day of the first period.
      if (!d.isAfter(myTradingDays.getFirstTradingDay())) {
        d = myTradingDays.getFirstTradingDay().plusDays(1);
      }
      
      return d;
    }

    /**
     * Builds a {@link TimeSeriesPeriodData} object from the supplied settings.
     * 
     * @return a {@link TimeSeriesPeriodData} object; never null.
     * @throws TimeSeriesException
     */
    public TimeSeriesPeriodData build() throws TimeSeriesException {
      // Without an explicit period type the sampling frequency from useTSParameters or
      // useDynamicTSType is reported.
      if (myPeriodType == null) {
        myPeriodType = samplingFrequency;
      }

      Preconditions.checkNotNull(myPeriodType, "periodType must be specified");
      Preconditions.checkNotNull(myEndDate, "endDate must be specified");
      Preconditions.checkNotNull(myTradingDays, "tradingDays must be specified");

      TimeSeriesPeriodData tspd = null;

      // CUSTOM is built only through build(List).
      switch (myPeriodType) {
        case QUARTERLY:
        case MONTHLY:
        case WEEKLY:
        case DAILY:
        case YEARLY:
        case ENTIRE:
          tspd = createTimeSeriesPeriodData();
          break;
        default:
          throw new IllegalArgumentException(myPeriodType + " not supported");
      }

      return tspd;
    }

    /**
     * Sets the dynamic period type and the reporting frequency; the sampling frequency defaults to the reporting frequency
     * @param type the dynamic period type
     * @param reportingFrequency the reporting frequency
     * @return The builder
     */
    public Builder useDynamicTSType(DynamicPeriodType type, Frequency reportingFrequency) {
      // endDate must be called before this method.
      Preconditions.checkNotNull(myEndDate, "endDate must be specified for build with DynamicTSType");
      dynamicPeriodType = type;

      myPeriodType = reportingFrequency;

      // A sampling frequency set earlier, e.g. by useTSParameters, is kept.
      if (samplingFrequency == null) {
        samplingFrequency = myPeriodType;
      }

      return this;
    }

    /** Sets the sampling frequency. */
    protected Builder setSamplingFrequency(Frequency samplingFrequency) {
      this.samplingFrequency = samplingFrequency;
      return this;
    }

    /**
     * Builds a {@link TimeSeriesPeriodData} with custom start {@link SinglePeriod}s.
     * <p>
     * Here's an example on which dates are allowed and which are not:
     * <table border="1">
     * <tr>
     * <th>Dates</th>
     * <th>Supported?</th>
     * <tr>
     * <td>[2013-10-01, 2013-10-02,.,2013-10-11]</td>
     * <td>Yes</td>
     * </tr>
     * <tr>
     * <td>[2013-10-01, 2013-10-02, 2013-10-04, 2013-10-07, 2013-10-10, 2013-10-11]</td>
     * <td>Yes</td>
     * </tr>
     * <tr>
     * <td>[2013-10-01, 2013-10-03, 2013-10-03, 2013-10-11]</td>
     * <td>Yes</td>
     * </tr>
     * <tr>
     * <td>[2013-10-01, 2013-10-05, 2013-10-07, 2013-10-10]</td>
     * <td>No</td>
     * </tr>
     * <tr>
     * <td>[2013-10-03, 2013-10-11]</td>
     * <td>No</td>
     * </tr>
     * </table>
     * 
     * @param dates
     *          an array of {@link LocalDate} containing the start dates of the {@link SinglePeriod}s
     * @return a new {@link TimeSeriesPeriodData} object with the supplied dates as effective start dates of the
     * 
     *         Note: this method is not compatible with {@link #useTSParameters(TSParameters, IDataController)}
     */

    public TimeSeriesPeriodData build(List<LocalDate> dates) throws TimeSeriesException {
      Preconditions.checkNotNull(myTradingDays, "tradingDays must be specified");
      Preconditions.checkNotNull(dates, "dates must be specified");
      Preconditions.checkArgument(dates.size() >= 2, "at least two dates must be specified");

      // has to do this, as we do not know it the builder is
      // previously given using useTSParameters
      check();

      LocalDate last = dates.get(0);
      List<SinglePeriod> periods = Lists.newArrayListWithCapacity(dates.size() - 1);
      for (LocalDate date : dates.subList(1, dates.size())) {
        // A repeated date adds no period.
        if (date.equals(last)) {
          continue;
        }
        // Each date pair makes one CUSTOM period: the earlier date is its previous trading day, it
        // starts the day after and ends on the later date, which is also its last trading day.
        if (myTradingDays.isTradingDay(last) && myTradingDays.isTradingDay(date)) {
          LocalDate startOfPeriod = last.plusDays(1);
          SinglePeriod sp = new SinglePeriod(last, startOfPeriod, date, date, periods.size(), Frequency.CUSTOM);

          periods.add(sp);
          last = date;
        }
        else {
          // Either endpoint missing from the calendar aborts the whole build.
          throw new TimeSeriesException(last + " or " + date + " is not a trading day! (or no data is available)");
        }
      }

      LocalDate start = dates.get(0);
      LocalDate end = dates.get(dates.size() - 1);

      // dates.size() exceeds every period index, so fwdReturnMightUnavailable is false for every
      // CUSTOM period.
      return new TimeSeriesPeriodData(start, end, start, Frequency.CUSTOM, periods, dates.size());// all available
    }

    private SortedSet<LocalDate> getAllDates(TSParameters params, IDataController dc) {
      SortedSet<LocalDate> dates = getAllDates(params, dc, false);

      // An empty result in the widened range triggers a second query over the full range.
      if (dates.isEmpty()) {
        dates = getAllDates(params, dc, true);
      }

      return dates;
    }

    /*
     * If flag takeAllDates is true or the boundary date is null, get the date range as the full range
     */
    private boolean maxDateRange(boolean takeAllDates, LocalDate boundaryDate) {
      return takeAllDates || boundaryDate == null;
    }

    private SortedSet<LocalDate> getAllDates(TSParameters params, IDataController dc, boolean takeAllDates) {
      String tradingDayElementName = Preconditions.checkNotNull(params.getTradingDayElementId(), "tradingDayElementName cannot be null");
      TradingDayElementType tradingDayElementType = Preconditions.checkNotNull(params.getTradingDayElementType(), "tradingDayElementType cannot be null");

      SortedSet<LocalDate> dates = null;
      // Each bound is widened by MAX_CONSECUTIVE_HOLIDAYS days so trading days just before the
      // start and just after the end are fetched too. Example: a start of 2021-03-01 fetches from
      // 2020-12-26. A null bound, or takeAllDates, leaves that side open.
      LocalDate minDate = maxDateRange(takeAllDates, params.getStartDate()) ? null : params.getStartDate().minusDays(MAX_CONSECUTIVE_HOLIDAYS);
      LocalDate maxDate = maxDateRange(takeAllDates, params.getEndDate()) ? null : params.getEndDate().plusDays(MAX_CONSECUTIVE_HOLIDAYS);
      // YEARLY sampling moves the first period back to 1 January, so the days before it are fetched.
      if (minDate != null && Frequency.YEARLY.equals(params.getSamplingFrequency())) {
        minDate = getNewYearDay(params.getStartDate()).minusDays(MAX_CONSECUTIVE_HOLIDAYS);
      }
      switch (tradingDayElementType) {
        case ATTRIBUTE:
          // ATTRIBUTE falls back to portfolio dates of the same id when no attribute dates are
          // found.
          dates = dc.getAttributeDates(tradingDayElementName, minDate, maxDate);
          if (noDates(dates)) {
            // when no valid attribute dates are found, check whether or not there are valid portfolio dates
            dates = dc.getPortfolioDates(tradingDayElementName, minDate, maxDate);
          }
          break;
        case FACTORRISKMODEL:
          dates = TSParameterUtils.getRiskModelTradingCalendarDates(tradingDayElementName, dc, minDate, maxDate);
          break;
        case CLASSIFICATION:
          dates = dc.getClassificationDates(tradingDayElementName, minDate, maxDate);
          break;
        case CLASSIFICATION_SCHEME:
          dates = dc.getClassificationSchemeDates(tradingDayElementName, minDate, maxDate);
          break;
        case PORTFOLIO:
          dates = TSParameterUtils.getPortfolioDates(tradingDayElementName, dc, minDate, maxDate);
          break;
        case TRADING_CALENDAR:
          dates = dc.getTradingDatesForModel(tradingDayElementName, minDate, maxDate);
          break;
        default:
          throw new IllegalArgumentException("Unsupported TradingDayElementType " + tradingDayElementType);
      }
      return dates;
    }

    private static boolean noDates(Set<LocalDate> dates) {
      return dates == null || dates.isEmpty();
    }

    /**
     * Only DAILY sampling can end mid-month; for any other sampling frequency this returns false.
     */
    private boolean trailingFromMiddleOfMonth(LocalDate endDate) {
      if (!Frequency.DAILY.equals(samplingFrequency)) {
        return false;
      }

      LocalDate nextMonthFirst = endDate.plusMonths(1).withDayOfMonth(1);
      LocalDate prevTradingDayOfNextMonth = myTradingDays.getPreviousTradingDayOf(nextMonthFirst);

      // Case 1: the last trading day of the month of {@code endDate} is after {@code endDate}
      if (prevTradingDayOfNextMonth != null && prevTradingDayOfNextMonth.isAfter(endDate)) {
        // The end date is still within current month, trailing from middle of month.
        return true;
      }

      // Case 2: there are no more trading days after {@code endDate}. 
      // Partial data in the end of the calendar means {@code endDate} is in the middle of month.
      boolean trailingFromMiddle = false;
      if (myTradingDays.getNextTradingDayOf(endDate) == null) {
        // The calendar stops at the end date; any weekday left in that month means the month is
        // not finished.
        for (LocalDate c = endDate.plusDays(1); nextMonthFirst.isAfter(c); c = c.plusDays(1)) {
          int weekDay = c.getDayOfWeek();
          if (weekDay != DateTimeConstants.SUNDAY && weekDay != DateTimeConstants.SATURDAY) {
            // There is a missing trading day after the last business day.
            trailingFromMiddle = true;
            break;
          }
        }
      }

      return trailingFromMiddle;
    }

    /*
     * Set startDate for a given DynamicPeriodType
     */
    private void setStartDateForDynamicPeriod() throws TimeSeriesException {
      // Reached only when no start date was given, so a dynamic period type is required here.
      if (dynamicPeriodType == null) {
        throw new TimeSeriesException("Start date is not set for non trailing period");
      }

      switch (dynamicPeriodType) {
        case MTD:
          startDate(getFirstOfMonth(myEndDate));
          break;
        case QTD:
          startDate(getFirstOfQuarter(myEndDate));
          break;
        case YTD:
          startDate(getNewYearDay(myEndDate));
          break;
        // If no trading day follows the end date in its month, that month counts as complete;
        // otherwise the previous month is used and the end date moves to its last day. Example:
        // end 2021-03-15 with later March trading days gives 2021-02-01 to 2021-02-28.
        case LCM:
          LocalDate monthEnd = getEndOfMonth(myEndDate);
          if (noTradingDaysBetween(myEndDate, monthEnd)) {
            startDate(getFirstOfMonth(myEndDate));
          }
          else {
            startDate(getFirstOfMonth(myEndDate).minusMonths(1));
            endDate(getFirstOfMonth(myEndDate).minusDays(1));
          }
          break;
        case LCQ:
          LocalDate quarterEnd = getEndOfQuarter(myEndDate);
          if (noTradingDaysBetween(myEndDate, quarterEnd)) {
            startDate(getFirstOfQuarter(myEndDate));
          }
          else {
            startDate(getFirstOfQuarter(myEndDate).minusMonths(3));
            endDate(getFirstOfQuarter(myEndDate).minusDays(1));
          }
          break;
        case LCY:
          LocalDate yearEnd = getEndOfYear(myEndDate);
          if (noTradingDaysBetween(myEndDate, yearEnd)) {
            startDate(getNewYearDay(myEndDate));
          }
          else {
            startDate(getNewYearDay(myEndDate).minusYears(1));
            endDate(getNewYearDay(myEndDate).minusDays(1));
          }
          break;
        // When the end date's year is complete it is one of the three years, so the start goes
        // back only two years. Example: end 2021-12-31 with no later trading days gives a start of
        // 2019-01-01.
        case LC3Y:
          LocalDate yearEnd3y = getEndOfYear(myEndDate);
          if (noTradingDaysBetween(myEndDate, yearEnd3y)) {
            startDate(getNewYearDay(myEndDate).minusYears(2));
          }
          else {
            startDate(getNewYearDay(myEndDate).minusYears(3));
            endDate(getNewYearDay(myEndDate).minusDays(1));
          }
          break;
        case LC5Y:
          LocalDate yearEnd5y = getEndOfYear(myEndDate);
          if (noTradingDaysBetween(myEndDate, yearEnd5y)) {
            startDate(getNewYearDay(myEndDate).minusYears(4));
          }
          else {
            startDate(getNewYearDay(myEndDate).minusYears(5));
            endDate(getNewYearDay(myEndDate).minusDays(1));
          }
          break;
        case LTM:
          // handle the cases where there are trading days after {@code myEndDate} in current month.
          if (trailingFromMiddleOfMonth(myEndDate)) {
            // A trailing month of calendar days ending on the end date. Example: end 2021-03-15
            // gives a start of 2021-02-16.
            startDate(myEndDate.minusMonths(1).plusDays(1));
          }
          else {
            // Here the end date closes its month, so that whole month is the trailing month.
            startDate(myEndDate.withDayOfMonth(1));
          }
          break;
        case LTQ:
          if (trailingFromMiddleOfMonth(myEndDate)) {
            startDate(myEndDate.minusMonths(3).plusDays(1));
          }
          else {
            // Three whole months ending with the end date's month. Example: end 2021-03-31 gives
            // 2021-01-01.
            startDate(myEndDate.minusMonths(2).withDayOfMonth(1));
          }
          break;
        case LTY:
          if (trailingFromMiddleOfMonth(myEndDate)) {
            startDate(myEndDate.minusYears(1).plusDays(1));
          }
          else {
            // Twelve whole months ending with the end date's month. Example: end 2021-03-31 gives
            // 2020-04-01.
            startDate(myEndDate.withDayOfMonth(1).minusMonths(11));
          }
          break;
        case LT3Y:
          if (trailingFromMiddleOfMonth(myEndDate)) {
            startDate(myEndDate.minusYears(3).plusDays(1));
          }
          else {
            // 36 whole months ending with the end date's month.
            startDate(myEndDate.minusMonths(35).withDayOfMonth(1));
          }
          break;
        case LT5Y:
          if (trailingFromMiddleOfMonth(myEndDate)) {
            startDate(myEndDate.minusYears(5).plusDays(1));
          }
          else {
            // 60 whole months ending with the end date's month.
            startDate(myEndDate.withDayOfMonth(1).minusMonths(59));
          }
          break;
        default:
          throw new TimeSeriesException("Start date is not set for " + dynamicPeriodType);
      }
    }

    /**
     * MONTHLY and YEARLY reporting sample at their own frequency; every other reporting frequency
     * samples DAILY.
     */
    private void setSamplingFrequencyIfNull(Frequency periodType) {
      if (samplingFrequency != null) {//ts parameter already specificed the sampling frequency
        return;
      }

      switch (periodType) {
        case MONTHLY:
        case YEARLY:
          samplingFrequency = periodType;
          break;
        default:
          samplingFrequency = Frequency.DAILY;
      }
    }

    /**
     * With MONTHLY or YEARLY sampling an incomplete last month or year is dropped by moving the
     * end date back. Example: MONTHLY with end date 2021-03-15 and trading days later in March
     * gives 2021-02-28. DAILY is left as is; any other sampling frequency throws
     * IllegalArgumentException.
     */
    private void checkSamplingFrequencyAndCorrectEndDate(Frequency samplingFrequency) {
      switch (samplingFrequency) {
        // @formatter:off
        case MONTHLY:
          LocalDate endOfMonth = getEndOfMonth(myEndDate);
          // Case 1: there are no trading days between {@code myEndDate} and the end of its month.
          // The subperiod is already complete by using myEndDate.

          // Case 2: there are trading days between {@code myEndDate} and the end of its month. The subperiod is not complete if we use {@code myEndDate} to create.
          if (!noTradingDaysBetween(myEndDate, endOfMonth)) {
            // In this case, reset the {@code myEndDate} to the last day of the previous month.
            myEndDate = getFirstOfMonth(myEndDate).minusDays(1);
          }
          break;
        case DAILY:
          // No need to adjust the end date for daily frequency.
          break;
        case YEARLY:
          LocalDate endOfYear = getEndOfYear(myEndDate);
          // Case 1: It is the last trading day of the year. The subperiod is complete if we use {@code myEndDate}
          // Case 2 : It is not the last trading day of the year. The subperiod is not complete if we use {@code myEndDate} to create.  
          if (!noTradingDaysBetween(myEndDate,endOfYear)) {
            // In this case, reset the {@code myEndDate} to the last day of the previous year.
            myEndDate = getNewYearDay(myEndDate).minusDays(1);
          }
          break;
        default:
          throw new IllegalArgumentException(samplingFrequency + " is not a valid sampling frequency");
        // @formatter:on
      }
    }

    private TimeSeriesPeriodData createTimeSeriesPeriodData() throws TimeSeriesException {
      check();

      Frequency frequency = myPeriodType;
      // Fills the sampling frequency only if useTSParameters, setSamplingFrequency or
      // useDynamicTSType has not set it.
      setSamplingFrequencyIfNull(frequency);

      // compareTo uses the declaration order of Frequency; a reporting frequency declared before
      // the sampling frequency is rejected.
      if (frequency.compareTo(samplingFrequency) < 0) {
        throw new IllegalArgumentException(String.format("Cannot use sampling frequency %s for Reporting frequency %s", samplingFrequency, frequency));
      }

      // Must run before the dynamic start date is derived below, since it can move the end date
      // back and the dynamic ranges are computed from the moved end date.
      checkSamplingFrequencyAndCorrectEndDate(samplingFrequency);

      // A start date set with a dynamic period type, as a restart does, moves only the start: the
      // dynamic window still sets the end date.
      if (myStartDate == null || dynamicPeriodType != null) {
        LocalDate restartDate = myStartDate;
        setStartDateForDynamicPeriod();
        if (restartDate != null) {
          startDate(restartDate);
        }
      }

      // The first subperiod starts from the start of the period containing the start date.
      LocalDate startOfPeriod = getStartOfPeriod(myStartDate, frequency);
      LocalDate endPeriod = getEndOfPeriod(startOfPeriod, frequency);

      /*
       * If partial subperiods are supported for the reporting and sampling frequency, the first subperiod starts
       * at the start of the sampling period containing the start date.
       */
      if (isPartialSubperiodSupported(frequency, samplingFrequency)) {
        // Example: WEEKLY reporting with DAILY sampling and a start date on a Wednesday gives a
        // first subperiod from that Wednesday to Sunday, not from Monday. With MONTHLY sampling
        // and QUARTERLY reporting, the first subperiod starts on the first of the start date's
        // month.
        startOfPeriod = getStartOfPeriod(myStartDate, samplingFrequency);
      }
      LocalDate lastTradingDayBefore = myTradingDays.getPreviousTradingDayOf(startOfPeriod);

      // If the first period has no trading day on or after the start date, skip it.
      LocalDate lastTradingDayOfFirstPeriod = myTradingDays.moveToLastTradingDayBefore(endPeriod);
      if (lastTradingDayOfFirstPeriod.isBefore(myStartDate)) {
        lastTradingDayBefore = lastTradingDayOfFirstPeriod;
        startOfPeriod = endPeriod.plusDays(1);
        // Reset endPeriod using the updated start date
        endPeriod = getEndOfPeriod(startOfPeriod, frequency);
      }

      if (lastTradingDayBefore == null) {
        // The previous trading day of the first subperiod is missing. Either shift the start date to a period date
        // after the first trading day, if truncation is allowed, or report an error.
        if (allowDateRangeTruncationFlag) {
          lastTradingDayBefore = myTradingDays.getFirstTradingDay();
          startOfPeriod = getStartOfPeriod(lastTradingDayBefore.plusDays(1), frequency);
          // The start date needs to be adjusted to be in the range based on the selected trading calendars.
          if (!startOfPeriod.isAfter(lastTradingDayBefore)) {
            // A period starting on or before the first trading day has no previous trading day in
            // the calendar, so the period after it is used.
            startOfPeriod = getEndOfPeriod(startOfPeriod, frequency).plusDays(1);
          }
          // The builder's start date is overwritten, so a later build on this builder starts from
          // the truncated date.
          myStartDate = startOfPeriod;
        }
        else {
          String msg1 = String.format("StartDate %s is adjusted to %s. ", myStartDate, startOfPeriod);
          String msg2 = String.format("Previous trading day of the first subperiod [%s, %s] is missing in the trading calendar generated from %s", 
              startOfPeriod, endPeriod, myTradingDays.getTradingCalendarName());
          throw new TimeSeriesDateRangeException(msg1 + msg2, myStartDate, myEndDate);
        }
      }
      return createTimeSeriesPeriodData(lastTradingDayBefore, startOfPeriod, frequency, samplingFrequency);
    }
    
    private TimeSeriesPeriodData createTimeSeriesPeriodData(LocalDate lastTradingDayBefore, LocalDate startOfFirstPeriod,
        Frequency frequency, Frequency samplingFrequency) throws TimeSeriesException {
      List<SinglePeriod> periods = Lists.newArrayList();
      LocalDate startOfPeriod = startOfFirstPeriod;
      LocalDate endOfPeriod = getEndOfPeriod(startOfPeriod, frequency);
      LocalDate lastAvailableTradingDay = myTradingDays.getLastTradingDay();

      SinglePeriod sp = null; // last created period
      int numHolidays = 0;
      LocalDate previousTradingDay = null;
      // Keep going while the period ends on or before the end date, or, except for ENTIRE, while
      // the days from the end date to the period end hold no trading day. Example: WEEKLY with the
      // end date on a Friday; the week runs to Sunday, and if the weekend holds no trading days
      // that week is still generated. Weekdays after the calendar's last trading day count as
      // trading days in noTradingDaysBetween, so the second condition cannot hold forever.
      while (!endOfPeriod.isAfter(myEndDate) // generate enough periods within the specified date range
          || (!Frequency.ENTIRE.equals(frequency) && noTradingDaysBetween(myEndDate, endOfPeriod))) {
        previousTradingDay = myTradingDays.getPreviousTradingDayOf(startOfPeriod);
        LocalDate lastTradingDay = myTradingDays.moveToLastTradingDayBefore(endOfPeriod);
        // When the period reaches the calendar's last trading day, any weekday between it and the
        // end date that is missing from the calendar throws TimeSeriesDateRangeException, unless
        // truncation is allowed.
        if (lastTradingDay.equals(lastAvailableTradingDay) && !allowDateRangeTruncationFlag) {
          // Make sure there are no working days between the last trading day and the end date
          checkWorkingDayInLastPeriod(startOfPeriod, lastTradingDay, myEndDate);
        }

        // Equal previous and last trading days mean the period holds no trading day; such a period
        // is skipped and counted in numHolidays instead of being added.
        if (!previousTradingDay.equals(lastTradingDay)) {
          boolean isSubPeriodComplete = true;

          // Only the first generated period is tested for completeness; every later one in this
          // loop is marked complete.
          if (periods.isEmpty()) {
            isSubPeriodComplete = 
                checkSubPeriodComplete(previousTradingDay, startOfPeriod, lastTradingDay, endOfPeriod, frequency, samplingFrequency);
          }
          sp = new SinglePeriod(previousTradingDay, startOfPeriod, lastTradingDay, endOfPeriod, periods.size(), frequency, isSubPeriodComplete);
          // only non-empty single period can be added
          periods.add(sp);
          numHolidays = 0;
        }
        else {
          numHolidays++;
        }

        startOfPeriod = endOfPeriod.plusDays(1);
        endOfPeriod = getEndOfPeriod(startOfPeriod, frequency);
        // if there are too many consecutive holiday( the end < start ), we give up the search 
        if (numHolidays > MAX_CONSECUTIVE_HOLIDAYS) {
          break;
        }
      }

      boolean isLastSubPeriodComplete = true;
      // A trailing partial subperiod is considered only when partial subperiods are supported for
      // this frequency pair and the end date reaches into the next period, which may be the first.
      if (isPartialSubperiodSupported(frequency, samplingFrequency) && !myEndDate.isBefore(startOfPeriod)) {
        LocalDate partialPeriodEnd = myEndDate;
        LocalDate previousTradingDayOfPartialPeriod = myTradingDays.getPreviousTradingDayOf(startOfPeriod);
        if (!previousTradingDayOfPartialPeriod.equals(previousTradingDay)) {
          // Create partial subperiod if: (1) the subperiod start date is different from the previous standard SubPeriod start trading day
          // AND (2) The partial subperiod has data. Remember that creating the TSPD and creating the data point are two different things,
          // there may not be any data to calculate the data point. 
          LocalDate lastTradingDay = myTradingDays.moveToLastTradingDayBefore(partialPeriodEnd);
          // The partial period counts as complete when no trading day lies between its last
          // trading day and the end of the full standard period.
          isLastSubPeriodComplete = noTradingDaysBetween(lastTradingDay, endOfPeriod);
          
          // A partial period with no trading day of its own is not added.
          if (!previousTradingDayOfPartialPeriod.equals(lastTradingDay)) {
            sp = new SinglePeriod(previousTradingDayOfPartialPeriod, startOfPeriod, lastTradingDay, partialPeriodEnd, periods.size(), frequency,
                isLastSubPeriodComplete);
            LOG.debug(String.format("createSubperiod(prevTradDay=%s, start=%s, lastTradDay=%s, end=%s)", previousTradingDayOfPartialPeriod,
                startOfPeriod, lastTradingDay, partialPeriodEnd));
            periods.add(sp);
          }
        }
      }

      // Counted before predicted periods are appended, so fwdReturnMightUnavailable returns true
      // for every predicted period.
      int numPeriodForReturn = periods.size();
      // Predicted periods follow only a complete final subperiod; an incomplete trailing subperiod
      // suppresses them.
      if (isPredictedSubperiodsIncluded && isLastSubPeriodComplete) {
        startOfPeriod = myEndDate.plusDays(1);
        addFollowingPeriodForRisk(startOfPeriod, sp, lastTradingDayBefore, periods, frequency);
      }

      LocalDate startOfTimeWindow = myStartDate;
      LocalDate endOfTimeWindow = myEndDate;
      LocalDate lastTradingDayBeforeTimeWindow = lastTradingDayBefore;

      // The window is taken from the generated periods, predicted ones included; with no periods
      // it falls back to the builder's start and end dates and the previous trading day passed in.
      if (!periods.isEmpty()) {
        startOfTimeWindow = periods.get(0).getStartOfPeriod();
        endOfTimeWindow = periods.get(periods.size() - 1).getEndOfPeriod();
        lastTradingDayBeforeTimeWindow = periods.get(0).getPreviousTradingDay();
      }

      return new TimeSeriesPeriodData(startOfTimeWindow, endOfTimeWindow, lastTradingDayBeforeTimeWindow, 
          frequency, periods, numPeriodForReturn);
    }

    /**
     * A first subperiod is complete only when its previous trading day matches that of the
     * standard period start and its last trading day matches that of the standard period end.
     * Without partial support every subperiod is complete.
     */
    private boolean checkSubPeriodComplete(LocalDate previousTradingDay, LocalDate startOfPeriod, LocalDate lastTradingDay,
        LocalDate endOfPeriod, Frequency frequency, Frequency samplingFrequency) {
      if (!isPartialSubperiodSupported(frequency, samplingFrequency)) {
        return true;
      }

      LocalDate standardPeriodStart = getStartOfPeriod(startOfPeriod, frequency);
      LocalDate standardPeriodPrevTradingDay = myTradingDays.getPreviousTradingDayOf(standardPeriodStart);

      if (!previousTradingDay.equals(standardPeriodPrevTradingDay)) {
        return false;
      }

      LocalDate standardPeriodEnd = getEndOfPeriod(endOfPeriod, frequency);
      LocalDate standardPeriodLastTradingDay = myTradingDays.moveToLastTradingDayBefore(standardPeriodEnd);
      return lastTradingDay.equals(standardPeriodLastTradingDay);
    }

    /**
     * Partial subperiods arise for DAILY sampling with WEEKLY, MONTHLY, QUARTERLY or YEARLY
     * reporting, and for MONTHLY sampling with QUARTERLY or YEARLY reporting.
     */
    private boolean isPartialSubperiodSupported(Frequency reportingFrequency, Frequency samplingFrequency) {
      return isPartialSubperiodSupportedDaily(reportingFrequency, samplingFrequency)
          || isPartialSupportedMonthly(reportingFrequency, samplingFrequency);
    }

    private boolean isPartialSubperiodSupportedDaily(Frequency reportingFrequency, Frequency samplingFrequency) {
      return Frequency.DAILY.equals(samplingFrequency)
          && (Frequency.WEEKLY.equals(reportingFrequency) || Frequency.MONTHLY.equals(reportingFrequency)
              || Frequency.QUARTERLY.equals(reportingFrequency) || Frequency.YEARLY.equals(reportingFrequency));
    }

    private boolean isPartialSupportedMonthly(Frequency reportingFrequency, Frequency samplingFrequency) {
      return Frequency.MONTHLY.equals(samplingFrequency)
          && (Frequency.QUARTERLY.equals(reportingFrequency) || Frequency.YEARLY.equals(reportingFrequency));
    }

    /**
     * This method figures out the prediction period needed for straight line risk
     * 
     * @param startOfPeriod The prediction interval starts after the myEndDate.
     * @param lastSinglePeriod The last {@link SinglePeriod}
     * @param lastTradingDayBeforeTimeWindow The last transaction day before the window list of periods
     * @param periods list of {@link SinglePeriod}s for the new {@link TimeSeriesPeriodData}
     * @param frequency the freqeuncy of period
     */
    private void addFollowingPeriodForRisk(LocalDate startOfPeriod, SinglePeriod lastSinglePeriod, LocalDate lastTradingDayBeforeTimeWindow,
        List<SinglePeriod> periods, Frequency frequency) {
      // The predicted period follows the last generated period's last trading day, or the window's
      // previous trading day when no period was generated.
      LocalDate previousTradingDay = lastSinglePeriod != null 
          ? lastSinglePeriod.getLastTradingDayOfPeriod() : lastTradingDayBeforeTimeWindow;

      // Nothing is predicted from a day outside the calendar or past the end date.
      if (!myTradingDays.isTradingDay(previousTradingDay) || previousTradingDay.isAfter(myEndDate)) {
        return;
      }

      LocalDate endOfPeriod;
      LocalDate lastTradingDay;
      if (Frequency.DAILY.equals(frequency)) {
        // special case for daily, the period ends at the next trading day
        // the return for every date needs to be different.
        LocalDate nextTradingDay = myTradingDays.moveToFirstTradingDayAfter(startOfPeriod);
        // With no later trading day, a one-day period on the start day is created, whose last
        // trading day is the start day itself.
        endOfPeriod = nextTradingDay == null ? startOfPeriod : nextTradingDay;
        lastTradingDay = nextTradingDay == null ? endOfPeriod : nextTradingDay;
      }
      else {
        endOfPeriod = getEndOfPeriod(startOfPeriod, frequency);
        // towards here, we do not need to worry about the last date, extra ( empty ) days are added to the series
        lastTradingDay = myTradingDays.moveToLastTradingDayBefore(endOfPeriod);
      }

      boolean isFullSubperiod = true;
      // A predicted period with no trading day of its own is marked as not full.
      if (lastTradingDay.equals(previousTradingDay)) {
        isFullSubperiod = false;
      }

      SinglePeriod sp = new SinglePeriod(previousTradingDay, startOfPeriod, lastTradingDay, endOfPeriod, periods.size(), frequency,
          isFullSubperiod);
      periods.add(sp);

      LOG.debug(String.format("createLastSubperiod(prevTradDay=%s, start=%s, lastTradDay=%s, end=%s)", previousTradingDay, startOfPeriod,
          lastTradingDay, endOfPeriod));

      LocalDate nextStartOfPeriod = endOfPeriod.plusDays(1);

      if (isFullSubperiod && !nextStartOfPeriod.isAfter(myEndDate)) {
        addFollowingPeriodForRisk(nextStartOfPeriod, sp, lastTradingDayBeforeTimeWindow, periods, frequency);
      }
    }

    /**
     * Checks the days after d1 up to and including d2, and returns true when d2 is not after d1.
     * Example: Friday to Sunday checks only Saturday and Sunday.
     */
    private boolean noTradingDaysBetween(LocalDate d1, LocalDate d2) {
      for (LocalDate c = d1.plusDays(1); !c.isAfter(d2); c = c.plusDays(1)) {
        if (myTradingDays.isTradingDay(c)) {
          return false;
        }
        // There may be no trading days after last available trading day of calendar. Weekdays there count as trading days.
        if (c.isAfter(myTradingDays.getLastTradingDay())) {
          int d = c.getDayOfWeek();
          if (d != DateTimeConstants.SUNDAY && d != DateTimeConstants.SATURDAY) {
            return false;
          }
        }
      }
      return true;
    }

    /**
     * Covers the days after the last trading day up to and including the end date; weekends are
     * skipped and the first weekday found throws.
     */
    private void checkWorkingDayInLastPeriod(LocalDate lastPeriodStartDate, LocalDate lastTradingDay, LocalDate endDate) throws TimeSeriesException {
      // report the first weekday after the last trading day that is missing in the calendar
      for (LocalDate c = lastTradingDay.plusDays(1); !c.isAfter(endDate); c = c.plusDays(1)) {
        int d = c.getDayOfWeek();
        if (d != DateTimeConstants.SUNDAY && d != DateTimeConstants.SATURDAY) {
          String msg = String.format("Cannot find the expected trading day %s in the trading calendar generated from %s."
              + " The last subperiod [%s, %s] is truncated.", c, myTradingDays.getTradingCalendarName(), lastPeriodStartDate, endDate);
          throw new TimeSeriesDateRangeException(msg, myStartDate, myEndDate);
        }
      }
    }

    /**
     * The first day of the calendar period holding the date. Example: QUARTERLY 2021-02-10 starts on
     * 2021-01-01, and that period ends on 2021-03-31. DAILY and ENTIRE keep the date.
     */
    private LocalDate getStartOfPeriod(LocalDate dateInperiod, Frequency frequency) {
      LocalDate d = dateInperiod;
      switch (frequency) {
        case QUARTERLY:
          d = getFirstOfQuarter(dateInperiod);
          break;
        case MONTHLY:
          d = getFirstOfMonth(dateInperiod);
          break;
        case WEEKLY:
          d = getFirstOfWeek(dateInperiod);
          break;
        case YEARLY:
          d = getNewYearDay(dateInperiod);
          break;
        default:
          /* fall through */
      }
      return d;
    }

    private LocalDate getEndOfPeriod(LocalDate startOfPeriod, Frequency frequency) {
      LocalDate endDate = null;
      switch (frequency) {
        case QUARTERLY:
          endDate = getEndOfQuarter(startOfPeriod);
          break;
        case MONTHLY:
          endDate = getEndOfMonth(startOfPeriod);
          break;
        case WEEKLY:
          endDate = getEndOfWeek(startOfPeriod);
          break;
        case DAILY:
          endDate = startOfPeriod;
          break;
        case YEARLY:
          endDate = getEndOfYear(startOfPeriod);
          break;
        case ENTIRE:
          // ENTIRE runs to the end date; a start on or after the end date gives a one-day period.
          endDate = startOfPeriod.isBefore(myEndDate) ? myEndDate : startOfPeriod;
          break;
        default:
          throw new IllegalArgumentException("Unsupported Frequency " + frequency);
      }
      return endDate;
    }

    private void check() throws TimeSeriesException {
      // An empty calendar fails the build before any date arithmetic.
      if (myTradingDays.isEmpty()) {
        throw new TimeSeriesException("Cannot generate TimeSeries, Trading day list is empty!");
      }
    }

    /**
     * If latestDayWithSavedPeriodResults is not null, catchUp is true and restart is off,
     * startDate = latestDayWithSavedPeriodResults. If endDateType is not null the end date will be found based on
     * endDateType/endDateData. The supplied parameters are copied before being changed.
     */
    private TSParameters checkEndDateAndCatchUp(TSParameters tsParams, IDataController dc) {
      // A null catch-up flag means no catch-up.
      boolean catchup = tsParams.getCatchUp() == null ? false : tsParams.getCatchUp();
      LocalDate latestDayWithSavedResults = tsParams.getLatestDayWithSavedPeriodResults();

      boolean needResetEndDate = tsParams.getEndDateType() != null;
      boolean needResetStartDate = (catchup && latestDayWithSavedResults != null && tsParams.getRestartDateType() == null); 

      TSParameters result = tsParams;
      if (needResetEndDate || needResetStartDate) {
        // A copy is made only when a date changes; otherwise the same instance is returned.
        result = tsParams.copy();
      }

      if (tsParams.getEndDateType() != null) {
        // myEndDate will be explicitly set later
        LocalDate dynamicEndDate = getDynmamicEndDate(tsParams.getEndDateType(), tsParams.getEndDateData(), dc);
        result.setEndDate(dynamicEndDate);
      }

      if (catchup && latestDayWithSavedResults != null && tsParams.getRestartDateType() == null) {
        // The last saved day becomes the start date, which useTSParameters reads as the previous
        // trading day, so catch-up periods begin the day after it.
        result.setStartDate(latestDayWithSavedResults);
      }

      return result;
    }

    /**
     * For MOST_RECENT_PORTFOLIO_DATE and MOST_RECENT_RISK_MODEL_DATE, endDateData is the id whose
     * last date is returned. LocalDate.now uses the default time zone.
     */
    public static LocalDate getDynmamicEndDate(EndDateType endDateType, String endDateData, IDataController dc) {
      LocalDate date = null;
      // the reference date may be taken from endDateData instead of today
      LocalDate today = endDateType.isMostRecentDateOverwritable() && endDateData != null ? 
          LocalDate.parse(endDateData) : LocalDate.now();
      switch (endDateType) {
      
        case MOST_RECENT_DATE:
          // The day before the reference date, whether or not it is a trading day.
          date = today.minusDays(1);
          break;
        case MOST_RECENT_PORTFOLIO_DATE:
          date = getLastPortfolioDate(dc, endDateData);
          break;

        case MOST_RECENT_RISK_MODEL_DATE:
          date = getLastRiskModelDate(dc, endDateData);
          break;
        case PREVIOUS_MONTH_END:
          date = getFirstOfMonth(today).minusDays(1);
          break;
        // Example: a reference date of 2021-05-20 gives 2021-03-31.
        case PREVIOUS_QUARTER_END:
          date = getFirstOfQuarter(today).minusDays(1);
          break;
        case PREVIOUS_YEAR_END:
          date = getNewYearDay(today).minusDays(1);
          break;
        default:
          throw new IllegalArgumentException(endDateType + " is not supported");
      }
      return date;
    }

    /**
     * @param dc instance of {@link IDataController}
     * @param riskModelName id of the risk model being analysed
     * @return last date of the given risk model
     */
    private static LocalDate getLastRiskModelDate(IDataController dc, String riskModelName) {
      SortedSet<LocalDate> dates = dc.getFactorRiskModelDates(riskModelName, null, null);
      if (noDates(dates)) {
        throw new IllegalArgumentException(riskModelName + " does not exist. Risk model dates cannot be obtained");
      }

      return dates.last();
    }

    /**
     * @param dc instance of {@link IDataController}
     * @param portfolioName id of the portfolio being analysed
     * @return last date of the given portfolio
     */
    private static LocalDate getLastPortfolioDate(IDataController dc, String portfolioName) {
      SortedSet<LocalDate> dates = TSParameterUtils.getPortfolioDates(portfolioName, dc, null, null);

      if (noDates(dates)) {
        throw new IllegalArgumentException(portfolioName + " does not exist. Portfolio dates cannot be obtained");
      }

      return dates.last();
    }

    protected static LocalDate getNewYearDay(LocalDate today) {
      return today.withDayOfMonth(1).withMonthOfYear(1);
    }

    protected static LocalDate getFirstOfMonth(LocalDate today) {
      return today.withDayOfMonth(1);
    }

    protected static LocalDate getFirstOfQuarter(LocalDate today) {
      // Example: August (8) gives 8 - (7 % 3) = 7, so July 1.
      return today.withDayOfMonth(1).withMonthOfYear(today.getMonthOfYear() - (today.getMonthOfYear() - 1) % 3);
    }

    protected static LocalDate getFirstOfWeek(LocalDate today) {
      // Joda weeks run Monday to Sunday, so this and getEndOfWeek bound the same ISO week.
      return today.withDayOfWeek(DateTimeConstants.MONDAY);
    }

    protected static LocalDate getEndOfWeek(LocalDate startDate) {
      return startDate.withDayOfWeek(DateTimeConstants.SUNDAY);
    }

    private static LocalDate getEndOfMonth(LocalDate startDate) {
      // Example: 2021-01-31 plus one month is 2021-02-28, its first day 2021-02-01, minus one day
      // 2021-01-31.
      return startDate.plusMonths(1).withDayOfMonth(1).minusDays(1);
    }

    private static LocalDate getEndOfQuarter(LocalDate startDate) {
      return getFirstOfQuarter(startDate).plusMonths(3).minusDays(1);
    }

    private static LocalDate getEndOfYear(LocalDate startDate) {
      return startDate.plusYears(1).withDayOfYear(1).minusDays(1);
    }

    protected Frequency getSamplingFrequency() {
      return samplingFrequency;
    }
  }

  /**
   * Gets the length of time window in years given sample frequency and number of subperiods within the window.
   * 
   * @param sampleFrequency the sample frequency provided
   * @param numSubPeriod the number of subperiods in the window
   * @return the length of time window in years.
   */
  public static double getTimeWindowInYears(Frequency sampleFrequency, int numSubPeriod) {
    // Example: 18 MONTHLY periods give 1.5 years; 504 DAILY periods give 2. CUSTOM and ENTIRE
    // throw IllegalStateException.
    double years;
    switch (sampleFrequency) {
      case QUARTERLY:
        years = numSubPeriod / (double) QUARTERS_PER_YEAR;
        break;
      case MONTHLY:
        years = numSubPeriod / (double) MONTHS_PER_YEAR;
        break;
      case WEEKLY:
        years = numSubPeriod / WEEKS_PER_YEAR;
        break;
      case DAILY:
        years = numSubPeriod / (double) BUSINESS_DAYS_PER_YEAR;
        break;
      case YEARLY:
        years = numSubPeriod;
        break;
      default:
        throw new IllegalStateException("Cannot calculate time window with sample frequency " + sampleFrequency);
    }
    return years;
  }

  public static double getNumPeriodsPerYear(Frequency sampleFrequency) {
    // Same divisors as getTimeWindowInYears(Frequency, int), so n periods span n divided by this
    // value in years.
    double periodsPerYear;
    switch (sampleFrequency) {
      case QUARTERLY:
        periodsPerYear = QUARTERS_PER_YEAR;
        break;
      case MONTHLY:
        periodsPerYear = MONTHS_PER_YEAR;
        break;
      case WEEKLY:
        periodsPerYear = WEEKS_PER_YEAR;
        break;
      case DAILY:
        periodsPerYear = BUSINESS_DAYS_PER_YEAR;
        break;
      case YEARLY:
        periodsPerYear = 1;
        break;
      default:
        throw new IllegalStateException("Cannot calculate time window with sample frequency " + sampleFrequency);
    }
    return periodsPerYear;
  }

  /**
   * Get the time window in years given the start and end date.
   * 
   * @param startDate The effective start date of the time window
   * @param endDate The effective end date of the time window
   * @return the time window of years
   */
  public static double getTimeWindowInYears(LocalDate startDate, LocalDate endDate) {
    // Example: 2020-01-01 to 2021-01-01 is 366 days, about 1.0021 years.
    return (double) (new Duration(startDate.toDateTimeAtStartOfDay(), endDate.toDateTimeAtStartOfDay())).getMillis()
        / STANDARD_YEAR_LENGTH_IN_MILLIS;
  }
}
