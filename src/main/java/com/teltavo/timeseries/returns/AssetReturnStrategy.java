package com.teltavo.timeseries.returns;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Represent the various strategies applied to CorporateAction to generate Asset Returns.
 * <p>
 * The description of the strategy is also visible in the result of {@link #toString()}.
 */
public enum AssetReturnStrategy {
    /**
     * Asset Returns with all corporate actions taken into account.
     */
    GROSS_RETURN("Gross Return"),

    /**
     * Asset Returns with franking credit cash dividends left out.
     */
    NET_OF_FRANKING_CREDIT_RETURN("Return Net of Franking Credits"),

    /**
     * Asset Returns with only adjustment factor and termination corporate actions taken into account.
     */
    PRICE_RETURN("Price Return");

    /**
     * Also returned by toString, and matched by getAssetReturnStrategy.
     */
    private final String desc;

    AssetReturnStrategy(String desc) {
        this.desc = desc;
    }

    @Override
    public String toString() {
        return desc;
    }

    public static List<AssetReturnStrategy> getAssetReturnStrategies() {
        // Constants come back in declaration order.
        return Arrays.asList(AssetReturnStrategy.class.getEnumConstants());
    }

    public static AssetReturnStrategy getAssetReturnStrategy(String desc) {
        for (AssetReturnStrategy ars : getAssetReturnStrategies()) {
            // The match is against the description, ignoring case. "price return" finds
            // PRICE_RETURN, but "PRICE_RETURN" does not. A null desc matches nothing and throws.
            if (ars.toString().equalsIgnoreCase(desc)) {
                return ars;
            }
        }
        throw new IllegalArgumentException("Cannot find [" + desc + "]");
    }

    public static Set<String> getAssetReturnStrategiesDescriptions() {
        // A linked set keeps the declaration order for display.
        Set<String> strategies = Sets.newLinkedHashSet();
        for (AssetReturnStrategy assetReturnStrategy : AssetReturnStrategy.values()) {
            strategies.add(assetReturnStrategy.toString());
        }
        return strategies;
    }
}
