package com.teltavo.timeseries;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
		Multimap<String, String> map = LinkedHashMultimap.create();
		map.put("startDate", "2021-01-04");
		map.put("endDate", "2021-06-30");
		map.put("samplingFrequency", "Daily");
		map.put("tradingdayelementtype", "attribute");
		map.put("tradingDayElementId", "Price");
		map.put("restartDateType", "previousMonth");
		map.put("restartDateData", "2021-05-31");
		map.put("endDateType", "previousQuarterEnd");
		map.put("catchUp", "true");

		TSParameters params = TSParameters.getInstance(map);
		assertEquals(new LocalDate(2021, 1, 4), params.getStartDate());
		assertEquals(new LocalDate(2021, 6, 30), params.getEndDate());
		assertEquals(Frequency.DAILY, params.getSamplingFrequency());
		assertEquals(TradingDayElementType.ATTRIBUTE, params.getTradingDayElementType());
		assertEquals("Price", params.getTradingDayElementId());
		assertEquals(RestartDateType.PREVIOUS_MONTH, params.getRestartDateType());
		assertEquals("2021-05-31", params.getRestartDateData());
		assertEquals(EndDateType.PREVIOUS_QUARTER_END, params.getEndDateType());
		assertEquals(Boolean.TRUE, params.getCatchUp());

		TSParameters copy = params.copy();
		assertTrue(TSParameters.createEqualsBuilder(params, copy).isEquals());
		assertEquals(params.getEndDate(), copy.getEndDate());
		assertEquals(params.getRestartDateType(), copy.getRestartDateType());
		assertEquals(params.getRestartDateData(), copy.getRestartDateData());
		assertEquals(params.getEndDateType(), copy.getEndDateType());
		assertEquals(params.getCatchUp(), copy.getCatchUp());
	}
}
