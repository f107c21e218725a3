package com.teltavo.datacontroller.util;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.idatacontroller.exception.DataException;

/**
 * Finds the family of a factor risk model, which names its trading calendar.
 */
public final class ModelFamilyNameHelper {

	private ModelFamilyNameHelper() {
	}

	/**
	 * The model name up to its last '-', or the whole name when it has none. A model the data
	 * controller does not know throws DataException.
	 */
	public static String getModelFamilyNameFromModelName(String modelName, IDataController dc) {
		if (!dc.getFactorRiskModelNames().contains(modelName)) {
			throw new DataException("Unknown factor risk model " + modelName);
		}
		int dash = modelName.lastIndexOf('-');
		return dash < 0 ? modelName : modelName.substring(0, dash);
	}
}
