/*
 * Checks which classification getRiskModelClassification builds for a risk model. A
 * "<model>.Custom Common Factors" scheme is preferred over "<model>.Common Factors", and the
 * scheme is looked for up to a given number of days before the requested date. Each leaf's
 * constituent comes from the attribute of its name, or otherwise from the model's factor exposure
 * of that name.
 */
package com.teltavo.timeseries;

import static com.teltavo.timeseries.RollFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import com.teltavo.datacontroller.InMemoryDataController;
import com.teltavo.model.UnitType;
import com.teltavo.model.classification.Classification;
import com.teltavo.model.classification.ClassificationNode;
import com.teltavo.model.classification.ClassificationScheme;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class ClassificationUtilsTest {

	@Test
	void aRiskModelsClassificationIsItsCustomSchemeWithLeavesMatchedToAttributesOrExposures() {
		// Runs once with the data dated D and once with it dated four days earlier, so the same
		// checks cover a same-day hit and one found by looking back.
		for (LocalDate x : new LocalDate[] { D, D4 }) {
			ClassificationNode size = new ClassificationNode("Size"), value = new ClassificationNode("M.Value"), mom = new ClassificationNode("Momentum");
			InMemoryDataController dc = new InMemoryDataController();
			dc.putClassificationScheme(new ClassificationScheme("M.Custom Common Factors", x,
					new ClassificationNode("M.Custom Common Factors", new ClassificationNode("Style", size, value, mom))));
			dc.putClassificationScheme(new ClassificationScheme("M.Common Factors", x, new ClassificationNode("Size")));
			// a leaf takes the attribute of its name before the model's exposure; Momentum has neither
			dc.putAttribute(doubles("Size", x, UnitType.NUMBER, A, 1.5));
			dc.putFactorExposure("M", doubles("Size", x, UnitType.NUMBER, A, 9));
			dc.putFactorExposure("M", doubles("M.Value", x, UnitType.NUMBER, A, 0.8));
			// The last argument is the look-back in days; with 4 it reaches D4 exactly.
			Classification c = ClassificationUtils.getRiskModelClassification("M", dc, D, 4);
			assertEquals("M.Custom Common Factors", c.getName());
			// The classification takes the date of the data it found, not the requested date D.
			assertEquals(x, c.getDate());
			// Only Size and M.Value get constituents; the leaf Momentum and the inner node Style
			// get none.
			assertEquals(2, c.getConstituents().size());
			assertEquals(1.5, c.getConstituents().get(size).get(A), 1e-9);
			assertEquals(0.8, c.getConstituents().get(value).get(A), 1e-9);
			// A three-day look-back does not reach data dated D4, so only the run with data dated
			// D finds a classification.
			assertEquals(x == D, ClassificationUtils.getRiskModelClassification("M", dc, D, 3) != null);
		}
	}

	@Test
	void withoutACustomSchemeItIsTheCommonFactorScheme() {
		ClassificationNode size = new ClassificationNode("Size");
		InMemoryDataController dc = new InMemoryDataController();
		dc.putClassificationScheme(new ClassificationScheme("M.Common Factors", D, new ClassificationNode("M.Common Factors", size)));
		dc.putFactorExposure("M", doubles("Size", D, UnitType.NUMBER, A, 0.3));
		// A look-back of zero days still finds data dated on D itself.
		Classification c = ClassificationUtils.getRiskModelClassification("M", dc, D, 0);
		assertEquals("M.Common Factors", c.getName());
		assertEquals(0.3, c.getConstituents().get(size).get(A), 1e-9);
	}
}
