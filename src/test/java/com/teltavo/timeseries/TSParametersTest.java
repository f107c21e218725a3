/*
 * Checks how TSParameters.getInstance reads settings from a string multimap. Keys match in any
 * letter case, dates and booleans are parsed, enum settings are read from their descriptions or
 * camel-case names, and empty values are skipped. It also checks that copy keeps the settings and
 * that createEqualsBuilder tells a copy apart once a setting changes. Further cases show how the
 * legacy key and a dynamic type clear other dates, and that ReportTsParameters falls back to the
 * sampling frequency.
 */
package com.teltavo.timeseries;

import static com.teltavo.timeseries.PeriodFixtures.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teltavo.timeseries.enums.DynamicPeriodType;
import com.teltavo.timeseries.enums.EndDateType;
import com.teltavo.timeseries.enums.Frequency;
import com.teltavo.timeseries.enums.RestartDateType;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class TSParametersTest {

	@Test
	void settingsFromAStringMultimapSurviveACopy() {
		// A LinkedHashMultimap keeps insertion order and lets one key hold several values, so
		// tradingDayElementId can carry both "Price" and an empty value below.
		Multimap<String, String> map = LinkedHashMultimap.create();
		// Upper-case, lower-case and mixed-case keys all reach the same setting.
		map.put("STARTDATE", "2021-01-04");
		map.put("endDate", "2021-06-30");
		// Value text is matched without regard to case as well: "daily" gives Frequency.DAILY.
		map.put("SamplingFrequency", "daily");
		map.put("tradingdayelementtype", "attribute");
		map.put("tradingDayElementId", "Price");
		// Empty values are skipped, whatever the key.
		map.put("tradingDayElementId", "");
		map.put("dynamicPeriodType", "");
		map.put("latestdaywithsavedperiodresults", "2021-06-15");
		map.put("restartDateType", "previousMonth");
		// Restart data is kept as the raw string, while latestdaywithsavedperiodresults is parsed
		// to a LocalDate.
		map.put("restartDateData", "2021-05-31");
		map.put("endDateType", "previousQuarterEnd");
		// The text "true" becomes Boolean.TRUE.
		map.put("catchUp", "true");

		TSParameters params = TSParameters.getInstance(map);
		assertEquals(new LocalDate(2021, 1, 4), params.getStartDate());
		assertEquals(new LocalDate(2021, 6, 30), params.getEndDate());
		assertEquals(Frequency.DAILY, params.getSamplingFrequency());
		assertEquals(TradingDayElementType.ATTRIBUTE, params.getTradingDayElementType());
		// The empty second value did not replace "Price".
		assertEquals("Price", params.getTradingDayElementId());
		assertEquals(RestartDateType.PREVIOUS_MONTH, params.getRestartDateType());
		assertEquals("2021-05-31", params.getRestartDateData());
		assertEquals(EndDateType.PREVIOUS_QUARTER_END, params.getEndDateType());
		assertEquals(Boolean.TRUE, params.getCatchUp());
		assertEquals(new LocalDate(2021, 6, 15), params.getLatestDayWithSavedPeriodResults());

		TSParameters copy = params.copy();
		// The copy compares equal, and the asserts after it check the restart, end and catch-up
		// settings one by one.
		assertTrue(TSParameters.createEqualsBuilder(params, copy).isEquals());
		assertEquals(params.getEndDate(), copy.getEndDate());
		assertEquals(params.getRestartDateType(), copy.getRestartDateType());
		assertEquals(params.getRestartDateData(), copy.getRestartDateData());
		assertEquals(params.getEndDateType(), copy.getEndDateType());
		assertEquals(params.getCatchUp(), copy.getCatchUp());
		assertEquals(params.getLatestDayWithSavedPeriodResults(), copy.getLatestDayWithSavedPeriodResults());
	}

	@Test
	void legacyKeyDynamicTypeAndReportingFrequency() {
		// The legacy key clears the end date set before it; a dynamic type clears the start date.
		TSParameters params = TSParameters.getInstance(map("endDate", "2021-06-30", "runUpToMostRecentDate", "true",
				"startDate", "2021-01-04", "dynamicPeriodType", "last-trailing-year", "samplingFrequency", "Daily"));
		// runUpToMostRecentDate came after endDate in the map, so the end date is cleared and the
		// end date type is set to MOST_RECENT_DATE instead.
		assertNull(params.getEndDate());
		assertEquals(EndDateType.MOST_RECENT_DATE, params.getEndDateType());
		assertTrue(params.getRunUpToMostRecentDate());
		// The lower-case description "last-trailing-year" selects LTY, and the dynamic type drops
		// the start date.
		assertNull(params.getStartDate());
		assertEquals(DynamicPeriodType.LTY, params.getDynamicPeriodType());

		TSParameters copy = params.copy();
		assertEquals(EndDateType.MOST_RECENT_DATE, copy.getEndDateType());
		assertTrue(TSParameters.createEqualsBuilder(params, copy).isEquals());
		// Changing only the sampling frequency breaks equality, so the comparison covers that
		// field.
		copy.setSamplingFrequency(Frequency.MONTHLY);
		assertFalse(TSParameters.createEqualsBuilder(params, copy).isEquals());

		// Key and value case are ignored for ReportTsParameters too.
		assertEquals(Frequency.QUARTERLY, ReportTsParameters.getInstance(map("REPORTINGFREQUENCY", "quarterly")).getReportingFrequency());
		// Without the key a report is made at the sampling frequency.
		assertEquals(Frequency.MONTHLY, ReportTsParameters.getInstance(map("samplingFrequency", "Monthly")).getReportingFrequency());
	}

	@Test
	void unknownEnumTextIsRefusedAsTheLookupsSay() {
		// The lookups read the descriptions and camel-case names, not the constant names.
		assertThrows(IllegalArgumentException.class, () -> TSParameters.getInstance(map("dynamicPeriodType", "LTY")));
		// The same holds for EndDateType: the constant name is refused where camel-case text such
		// as "previousQuarterEnd" is read.
		assertThrows(IllegalArgumentException.class, () -> TSParameters.getInstance(map("endDateType", "MOST_RECENT_DATE")));
		// An unknown frequency is not refused but left unset.
		assertNull(TSParameters.getInstance(map("samplingFrequency", "Hourly")).getSamplingFrequency());
	}
}
