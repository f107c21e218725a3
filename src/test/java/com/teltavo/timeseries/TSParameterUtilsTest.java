/*
 * Checks how restart and dynamic-window settings in TSParameters reshape the monthly periods that
 * TimeSeriesPeriodData.Builder makes from daily data. It also checks that
 * TSParameters.createStaticSnapshot fixes a dynamic window as plain start and end dates. Each test
 * builds an InMemoryDataController, passes parameters and a report frequency to useTSParameters,
 * and reads the result through show, getNoOfPeriods, getFirstPeriod and getLastPeriod. The restart
 * cases share one table whose rows hold the restart type, its data, the last saved day, the
 * expected first period and the expected period count.
 */
package com.teltavo.timeseries;

import static com.teltavo.timeseries.PeriodFixtures.d;
import static com.teltavo.timeseries.PeriodFixtures.dc;
import static com.teltavo.timeseries.PeriodFixtures.params;
import static com.teltavo.timeseries.PeriodFixtures.show;
import static com.teltavo.timeseries.PeriodFixtures.weekdays;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.teltavo.datacontroller.InMemoryDataController;
import com.teltavo.model.Tag;
import com.teltavo.model.UnitType;
import com.teltavo.model.attribute.Attribute;
import com.teltavo.timeseries.enums.DynamicPeriodType;
import com.teltavo.timeseries.enums.Frequency;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class TSParameterUtilsTest {

	@Test
	void restartBuildsFromTheRestartPeriod() throws TimeSeriesException {
		InMemoryDataController dc = dc();
		// A benchmark-tagged attribute dated 10 March, so the mostRecentPortfolio row naming Bench
		// restarts on that day: first period "03-09 03-10 03-31 03-31*", then April and May, 3
		// periods.
		dc.putAttribute(new Attribute<Double>("Bench", "", d("2021-03-10"), UnitType.NUMBER, Collections.singleton(Tag.BENCHMARK)));
		// Monthly reports of daily data over January to May 2021. FROM and MOST_RECENT_PORTFOLIO find the
		// restart day among daily periods; results saved only up to 15 January restart from the period after.
		String[][] cases = { { "from", "2021-03-15", "2021-04-30", "03-15 03-16 03-31 03-31*", "3" },
				{ "2021-03-15", "2021-03-15", "2021-01-15", "01-29 02-01 02-26 02-28", "4" },
				{ "2021-03-15", "", "2021-04-30", "03-15 03-16 03-31 03-31*", "3" },
				{ "fromStartDate", "", "2021-04-30", "2020-12-31 01-01 01-29 01-31", "5" },
				{ "previousMonth", "", "2021-04-30", "03-31 04-01 04-30 04-30", "2" },
				{ "mostRecentPortfolio", "Hold", "2021-04-30", "02-09 02-10 02-26 02-28*", "4" },
				{ "mostRecentPortfolio", "Bench", "2021-04-30", "03-09 03-10 03-31 03-31*", "3" } };
		// Every row keeps the 31 December to 31 May range and only the restart settings differ, so
		// the count falls as the restart moves later; previousMonth with 30 April saved leaves
		// April and May, 2 periods.
		for (String[] c : cases) {
			TSParameters params = params("startDate", "2020-12-31", "endDate", "2021-05-31", "samplingFrequency", "Daily",
					"restartDateType", c[0], "restartDateData", c[1], "latestDayWithSavedPeriodResults", c[2]);
			TimeSeriesPeriodData tspd = new TimeSeriesPeriodData.Builder().useTSParameters(params, dc, Frequency.MONTHLY).build();
			// show joins periods with ", ", so element 0 is the first period; the row's type and
			// saved day label a failure.
			assertEquals(c[3], show(tspd).split(", ")[0], c[0] + " " + c[2]);
			assertEquals(Integer.parseInt(c[4]), tspd.getNoOfPeriods(), c[0] + " " + c[2]);
			// The restart moves only the start; the last period stays at the end date.
			assertEquals(d("2021-05-31"), tspd.getLastPeriod());
		}
		TSParameters unknown = params("startDate", "2020-12-31", "endDate", "2021-05-31", "samplingFrequency", "Daily",
				"restartDateType", "mostRecentPortfolio", "restartDateData", "Nope", "latestDayWithSavedPeriodResults", "2021-04-30");
		// An unknown portfolio name is refused inside useTSParameters, before build is reached.
		assertThrows(IllegalArgumentException.class, () -> new TimeSeriesPeriodData.Builder().useTSParameters(unknown, dc));
	}

	@Test
	void aRestartInsideALastCompleteWindowMovesOnlyItsStart() throws TimeSeriesException {
		InMemoryDataController dc = dc();
		dc.putTradingCalendar("W22", weekdays("2021-10-01", "2022-06-30"));
		// Rows: dynamic type, end date, sampling frequency, restart type, expected first and last
		// period dates.
		String[][] cases = { { "Last-Complete-Quarter", "2022-05-31", "Monthly", "fromStartDate", "2022-01-01", "2022-03-31" },
				{ "Last-Complete-Quarter", "2022-05-31", "Monthly", "previousMonth", "2022-02-01", "2022-03-31" },
				{ "Last-Complete-Month", "2022-05-18", "Daily", "fromStartDate", "2022-04-01", "2022-04-30" } };
		for (String[] c : cases) {
			TSParameters params = params("tradingDayElementId", "W22", "dynamicPeriodType", c[0], "endDate", c[1], "samplingFrequency",
					c[2], "restartDateType", c[3], "latestDayWithSavedPeriodResults", c[1]);
			TimeSeriesPeriodData tspd = new TimeSeriesPeriodData.Builder().useTSParameters(params, dc, Frequency.MONTHLY).build();
			// For the last complete quarter before 31 May 2022, fromStartDate keeps the window
			// start of 1 January while previousMonth moves it to 1 February; the end of 31 March
			// holds in both rows.
			assertEquals(d(c[4]), tspd.getFirstPeriod(), c[0] + " " + c[3]);
			assertEquals(d(c[5]), tspd.getLastPeriod(), c[0] + " " + c[3]);
		}
	}

	@Test
	void staticSnapshotFixesADynamicWindow() throws TimeSeriesException {
		InMemoryDataController dc = dc();
		TSParameters params = params("dynamicPeriodType", "Last-Complete-Month", "endDate", "2021-03-15", "samplingFrequency", "Daily");
		// Frequency.MONTHLY resolves the Last-Complete-Month window on 15 March to February,
		// stored as start 29 January, the trading day before, and end 28 February.
		TSParameters snapshot = TSParameters.createStaticSnapshot(params, dc, Frequency.MONTHLY);
		assertNull(snapshot.getDynamicPeriodType());
		assertEquals(d("2021-01-29"), snapshot.getStartDate());
		assertEquals(d("2021-02-28"), snapshot.getEndDate());
		// params itself keeps its dynamic type; only the snapshot is made static.
		assertEquals(DynamicPeriodType.LCM, params.getDynamicPeriodType());
		// Built again, the snapshot gives the same single February period that the dynamic
		// settings give.
		assertEquals("01-29 02-01 02-26 02-28", show(new TimeSeriesPeriodData.Builder().useTSParameters(snapshot, dc, Frequency.MONTHLY).build()));

		// Frequency.ENTIRE is refused for a snapshot.
		assertThrows(IllegalArgumentException.class, () -> TSParameters.createStaticSnapshot(params, dc, Frequency.ENTIRE));
	}
}
