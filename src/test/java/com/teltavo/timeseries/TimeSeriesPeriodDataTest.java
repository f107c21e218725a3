/*
 * Checks how TimeSeriesPeriodData.Builder turns TSParameters, ReportTsParameters or given trading
 * days into a list of periods. show writes each period as four dates and joins periods with ", ",
 * and a trailing star marks a partial period. In "01-29 02-01 02-26 02-28", February follows the
 * trading day 29 January, its last trading day is 26 February and it ends on 28 February. The
 * tests cover where trading days come from, dynamic windows, end date types, catch-up, predicted
 * periods, ranges the calendar cannot cover, and custom closing dates.
 */
package com.teltavo.timeseries;

import static com.teltavo.timeseries.PeriodFixtures.build;
import static com.teltavo.timeseries.PeriodFixtures.d;
import static com.teltavo.timeseries.PeriodFixtures.dc;
import static com.teltavo.timeseries.PeriodFixtures.map;
import static com.teltavo.timeseries.PeriodFixtures.params;
import static com.teltavo.timeseries.PeriodFixtures.show;
import static com.teltavo.timeseries.PeriodFixtures.weekdays;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.datacontroller.InMemoryDataController;
import com.teltavo.timeseries.enums.EndDateType;
import com.teltavo.timeseries.enums.Frequency;

import java.util.Arrays;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class TimeSeriesPeriodDataTest {

	@Test
	void staticRangeOnAnAttributeGivesMonthlyPeriods() throws TimeSeriesException {
		TSParameters params = TSParameters.getInstance(map("tradingDayElementType", "attribute", "tradingDayElementId", "Price",
				"startDate", "2021-01-29", "endDate", "2021-03-31", "samplingFrequency", "Monthly"));
		// The start date 29 January is the trading day before February, so February is the first
		// period and March the last.
		TimeSeriesPeriodData tspd = new TimeSeriesPeriodData.Builder().useTSParameters(params, dc()).build();
		assertEquals("01-29 02-01 02-26 02-28, 02-26 03-01 03-31 03-31", show(tspd));
		// The first period's previous trading day is the start date itself.
		assertEquals(d("2021-01-29"), tspd.getPreviousTradingDayOfFirstPeriod());
		// The time window ends on the end date, 31 March.
		assertEquals(d("2021-03-31"), tspd.getEndOfTimeWindow());

		// 29 January, the next trading day after 28 January, lies in January, so January is reported too.
		params.setStartDate(d("2021-01-28"));
		assertEquals("2020-12-31 01-01 01-29 01-31, 01-29 02-01 02-26 02-28, 02-26 03-01 03-31 03-31",
				show(new TimeSeriesPeriodData.Builder().useTSParameters(params, dc()).build()));
	}

	@Test
	void eachTradingDayElementTypeReadsItsOwnDates() throws TimeSeriesException {
		// Three daily periods from 25 February to 2 March, passing over the weekend of 27 and 28
		// February.
		String weekdays = "02-25 02-26 02-26 02-26, 02-26 03-01 03-01 03-01, 03-01 03-02 03-02 03-02";
		String monthEnds = "01-29 02-26 02-26 02-26";
		// Fund is a portfolio only, so ATTRIBUTE falls back to its dates; XM has no family calendar.
		String[][] cases = { { "attribute", "Price", weekdays }, { "attribute", "Fund", weekdays }, { "portfolio", "Fund", weekdays },
				{ "factorriskmodel", "RM-1", weekdays }, { "factorriskmodel", "XM", monthEnds }, { "classification", "Cls", weekdays },
				{ "classificationscheme", "Sch", weekdays }, { "tradingcalendar", "CAL", weekdays } };
		for (String[] c : cases) {
			TSParameters params = params("tradingDayElementType", c[0], "tradingDayElementId", c[1], "startDate", "2021-02-25",
					"endDate", "2021-03-02", "samplingFrequency", "Daily");
			// With null, build uses the frequency set in the parameters, here daily.
			assertEquals(c[2], show(build(params, null)), c[0] + " " + c[1]);
		}
	}

	@Test
	void dynamicWindowsEndInPartialPeriods() throws TimeSeriesException {
		TSParameters qtd = params("dynamicPeriodType", "Quarter-to-Date", "endDate", "2021-05-20", "samplingFrequency", "Daily");
		// Quarter-to-date on 20 May starts with April, since the quarter opened on 1 April, and
		// ends in a partial May.
		assertEquals("03-31 04-01 04-30 04-30, 04-30 05-01 05-20 05-20*", show(build(qtd, Frequency.MONTHLY)));

		// March is not complete on 15 March, so the last complete month is February.
		TSParameters lcm = params("dynamicPeriodType", "Last-Complete-Month", "endDate", "2021-03-15", "samplingFrequency", "Daily");
		assertEquals("01-29 02-01 02-26 02-28", show(build(lcm, Frequency.MONTHLY)));

		TSParameters ltm = params("dynamicPeriodType", "Last-Trailing-Month", "endDate", "2021-03-15", "samplingFrequency", "Daily");
		// The trailing month from 15 February gives a partial first week starting 16 February and
		// a partial last one holding only 15 March.
		assertEquals("02-15 02-16 02-19 02-21*, 02-19 02-22 02-26 02-28, 02-26 03-01 03-05 03-07, 03-05 03-08 03-12 03-14, "
				+ "03-12 03-15 03-15 03-15*", show(build(ltm, Frequency.WEEKLY)));
	}

	@Test
	void aRangeEndingInsideItsFirstReportingPeriodGivesOnePartialPeriod() throws TimeSeriesException {
		TimeSeriesPeriodData week = new TimeSeriesPeriodData.Builder().tradingDays(weekdays("2021-02-01", "2021-03-31"))
				.startDate(d("2021-03-01")).endDate(d("2021-03-03")).periodType(Frequency.WEEKLY).build();
		// Ending on Wednesday 3 March, the week of 1 March is cut short and is the only period.
		assertEquals("02-26 03-01 03-03 03-03*", show(week));
		ReportTsParameters qtd = ReportTsParameters.getInstance(map("tradingDayElementType", "tradingcalendar", "tradingDayElementId",
				"CAL", "dynamicPeriodType", "Quarter-to-Date", "endDate", "2021-04-14", "samplingFrequency", "Daily",
				"reportingFrequency", "Monthly"));
		// The quarter opened on 1 April, so on 14 April only a partial April is left;
		// reportingFrequency gives monthly periods here.
		assertEquals("03-31 04-01 04-14 04-14*", show(build(qtd, null)));
	}

	@Test
	void endDateTypesSetTheLastPeriod() throws TimeSeriesException {
		// Rows: end date type, its data, expected last period; mostRecentDate takes the day before
		// 20 May, and the three period-end types take the end of the month, quarter or year before
		// it.
		String[][] cases = { { "mostRecentDate", "2021-05-20", "2021-05-19" }, { "previousMonthEnd", "2021-05-20", "2021-04-30" },
				{ "previousQuarterEnd", "2021-05-20", "2021-03-31" }, { "previousYearEnd", "2021-05-20", "2020-12-31" },
				{ "mostRecentPortfolioDate", "Hold", "2021-02-10" }, { "mostRecentRiskModelDate", "RM-1", "2021-06-30" } };
		for (String[] c : cases) {
			TSParameters params = params("startDate", "2020-11-30", "endDate", "2021-06-30", "samplingFrequency", "Daily",
					"endDateType", c[0], "endDateData", c[1]);
			// Every row keeps endDate at 30 June; the end date type and its data decide the last
			// period instead.
			assertEquals(d(c[2]), build(params, null).getLastPeriod(), c[0]);
		}
		// Without endDateData the reference date is today.
		assertEquals(LocalDate.now().minusDays(1), TimeSeriesPeriodData.Builder.getDynmamicEndDate(EndDateType.MOST_RECENT_DATE, null, dc()));
	}

	@Test
	void catchUpStartsAfterTheLastSavedDay() throws TimeSeriesException {
		String[] keys = { "startDate", "2021-01-29", "endDate", "2021-03-12", "samplingFrequency", "Daily", "catchUp", "true",
				"latestDayWithSavedPeriodResults", "2021-03-10" };
		TSParameters params = params(keys);
		// With catchUp, periods start after the last saved day, 10 March, leaving only 11 and 12
		// March.
		assertEquals("03-10 03-11 03-11 03-11, 03-11 03-12 03-12 03-12", show(build(params, null)));
		// Catch-up leaves the stored start date as it was.
		assertEquals(d("2021-01-29"), params.getStartDate());

		// Index 7 is the value of catchUp; with false the periods follow the start date again, the
		// first being 1 February.
		keys[7] = "false";
		assertEquals(d("2021-02-01"), build(params(keys), null).getFirstPeriod());
	}

	@Test
	void reportSettingsWithAnEndDateTypeAddAPredictedPeriod() throws TimeSeriesException {
		ReportTsParameters params = ReportTsParameters.getInstance(map("tradingDayElementType", "tradingcalendar",
				"tradingDayElementId", "CAL", "startDate", "2021-01-31", "endDateType", "previousQuarterEnd", "endDateData",
				"2021-05-20", "reportingFrequency", "Monthly", "finalPredictedPeriodsIncluded", "true"));
		TimeSeriesPeriodData tspd = new TimeSeriesPeriodData.Builder().useTSParameters(params, dc()).build();
		// The previous quarter end before 20 May is 31 March; with finalPredictedPeriodsIncluded
		// one more monthly period, April, is added.
		assertEquals("01-29 02-01 02-26 02-28, 02-26 03-01 03-31 03-31, 03-31 04-01 04-30 04-30", show(tspd));
		assertFalse(tspd.fwdReturnMightUnavailable(1));
		assertTrue(tspd.fwdReturnMightUnavailable(2));
	}

	@Test
	void quarterlyFirstPeriodIsFullOnlyFromTheQuarterStart() throws TimeSeriesException {
		// startDate is the trading day before the report's first day.
		ReportTsParameters report = ReportTsParameters.getInstance(map("tradingDayElementType", "tradingcalendar",
				"tradingDayElementId", "CAL", "startDate", "2021-01-31", "endDate", "2021-05-20", "reportingFrequency", "Quarterly"));
		// A start of 31 January leaves January out of the first quarter, so it is partial; the
		// quarter ending on 20 May is partial too.
		assertEquals("01-29 02-01 03-31 03-31*, 03-31 04-01 05-20 05-20*", show(build(report, null)));

		report.setStartDate(d("2020-12-31"));
		// From 31 December, the trading day before 1 January, the first quarter is full.
		assertEquals("2020-12-31 01-01 03-31 03-31, 03-31 04-01 05-20 05-20*", show(build(report, null)));
	}

	@Test
	void aCalendarThatDoesNotCoverTheRangeIsRefused() {
		InMemoryDataController dc = dc();
		// A calendar that covers only 1 to 10 March.
		dc.putTradingCalendar("Short", weekdays("2021-03-01", "2021-03-10"));
		// DAILY: the weekdays after 10 March up to the end date are missing.
		TSParameters daily = params("tradingDayElementId", "Short", "startDate", "2021-03-03", "endDate", "2021-03-19",
				"samplingFrequency", "Daily");
		TimeSeriesDateRangeException e = assertThrows(TimeSeriesDateRangeException.class,
				() -> new TimeSeriesPeriodData.Builder().useTSParameters(daily, dc).build());
		// The exception names the uncovered range, from 4 March, the day after the start, to the
		// end date, 19 March.
		assertEquals(d("2021-03-04"), e.getStartDate());
		assertEquals(d("2021-03-19"), e.getEndDate());
		// MONTHLY: March has no previous trading day in the calendar.
		TSParameters monthly = params("tradingDayElementId", "Short", "startDate", "2021-02-26", "endDate", "2021-03-31",
				"samplingFrequency", "Monthly");
		assertThrows(TimeSeriesDateRangeException.class, () -> new TimeSeriesPeriodData.Builder().useTSParameters(monthly, dc).build());

		// An unknown model has no dates at all; an unknown portfolio has no last date; no start date and no dynamic type.
		TSParameters noModel = params("tradingDayElementType", "factorriskmodel", "tradingDayElementId", "Nope", "startDate",
				"2021-02-25", "endDate", "2021-03-02", "samplingFrequency", "Daily");
		TSParameters noPortfolio = params("startDate", "2021-02-25", "endDateType", "mostRecentPortfolioDate", "endDateData", "Nope",
				"samplingFrequency", "Daily");
		TSParameters noStart = params("endDate", "2021-03-02", "samplingFrequency", "Daily");
		for (TSParameters p : Arrays.asList(noModel, noPortfolio, noStart)) {
			// Each is refused inside useTSParameters, before build is reached.
			assertThrows(IllegalArgumentException.class, () -> new TimeSeriesPeriodData.Builder().useTSParameters(p, dc));
		}
	}

	@Test
	void yearlySamplingFromMidYearStartsOnNewYearsDay() throws TimeSeriesException {
		InMemoryDataController dc = dc();
		// The calendar starts in October 2019, so 31 December 2019 is there as the previous
		// trading day.
		dc.putTradingCalendar("Long", weekdays("2019-10-01", "2021-12-31"));
		TSParameters params = params("tradingDayElementId", "Long", "startDate", "2020-06-30", "endDate", "2021-12-31",
				"samplingFrequency", "Yearly");
		// A start of 30 June 2020 still yields the whole of 2020 as the first period, from 1
		// January.
		assertEquals("2019-12-31 2020-01-01 2020-12-31 2020-12-31, 2020-12-31 01-01 12-31 12-31",
				show(new TimeSeriesPeriodData.Builder().useTSParameters(params, dc).build()));
	}

	@Test
	void customDatesCloseOnePeriodEach() throws TimeSeriesException {
		TimeSeriesPeriodData.Builder builder = new TimeSeriesPeriodData.Builder().tradingDays(weekdays("2021-02-01", "2021-03-31"));
		// The first date opens the series and each later date closes one period; a period opens on
		// the day after the previous closing date, even when that is Saturday 6 March.
		TimeSeriesPeriodData tspd = builder.build(Arrays.asList(d("2021-03-01"), d("2021-03-05"), d("2021-03-12"), d("2021-03-19")));
		assertEquals("03-01 03-02 03-05 03-05, 03-05 03-06 03-12 03-12, 03-12 03-13 03-19 03-19", show(tspd));
		// Custom dates set the period type to CUSTOM, and the window ends on the last date.
		assertEquals(Frequency.CUSTOM, tspd.getPeriodType());
		assertEquals(d("2021-03-19"), tspd.getEndOfTimeWindow());
		// A repeated date adds no period.
		assertEquals("03-01 03-02 03-05 03-05, 03-05 03-06 03-12 03-12",
				show(builder.build(Arrays.asList(d("2021-03-01"), d("2021-03-05"), d("2021-03-05"), d("2021-03-12")))));

		// 6 March is a Saturday.
		assertThrows(TimeSeriesException.class, () -> builder.build(Arrays.asList(d("2021-03-01"), d("2021-03-06"))));
		// A single date closes no period and is refused.
		assertThrows(IllegalArgumentException.class, () -> builder.build(Arrays.asList(d("2021-03-01"))));
	}
}
