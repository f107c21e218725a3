package com.teltavo.timeseries;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.account.PortfolioDefaults;
import com.teltavo.timeseries.enums.TradingDayElementType;
import com.google.common.base.Strings;

import org.apache.commons.lang3.tuple.Pair;

public final class TradingDayElementInferator {

    private TradingDayElementInferator() {
    }

    // Inference:
    //     - Look if 'portfolioId' represents a valid Portfolio
    //     - If so, use its default RiskModel, if any
    //     - Otherwise, use 'benchmarkId' unless it's 'null' or 'Cash'
    //     - In all other cases, use 'priceId'
    public static Pair<TradingDayElementType, String> infer(String portfolioId, String benchmarkId, String priceId, IDataController dc) {
        // These defaults stand unless a rule below replaces them, so a null 'priceId' comes back
        // as a null element id.
        TradingDayElementType type = TradingDayElementType.ATTRIBUTE;
        String elementId = priceId;

        // An existing portfolio with no default risk model falls back to 'priceId'; its benchmark
        // is never consulted.
        if (dc.portfolioExists(portfolioId)) {
            PortfolioDefaults pd = dc.getPortfolioDefaults(portfolioId);
            if (pd != null && !Strings.isNullOrEmpty(pd.getDefaultRiskModelId())) {
                type = TradingDayElementType.FACTORRISKMODEL;
                elementId = pd.getDefaultRiskModelId();
            }
        } else {
            // The "Cash" check ignores case; an empty 'benchmarkId' still passes and replaces
            // 'priceId'.
            if (benchmarkId != null && !"Cash".equalsIgnoreCase(benchmarkId)) {
                // A benchmark keeps the ATTRIBUTE type; only the risk-model branch changes it.
                elementId = benchmarkId;
            }
        }

        return Pair.of(type, elementId);
    }

}
