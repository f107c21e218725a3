package com.teltavo.timeseries.returns;

import com.teltavo.idatacontroller.IDataController;
import com.teltavo.model.asset.Asset;
import com.teltavo.model.corporateaction.CorporateAction;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * Loads and caches corporate actions as returns are being calculated.
 */
public final class CorporateActionCache {
    private static final Logger LOG = Logger.getLogger(CorporateActionCache.class);
    
    private final LocalDate m_startDate;
    private final LocalDate m_endDate;
    /**
     * Date to asset to actions. Only dates holding at least one included action become keys.
     */
    private final Map<LocalDate, Map<Asset,List<CorporateAction>>> m_actions;
    
    /**
     * An asset is recorded here even if it has no actions, so it is never fetched again.
     */
    private final Set<Asset> m_loadedAssets = Sets.newHashSet();
    private final IDataController m_dc;
    private final Pattern includePattern;
    private final Pattern excludePattern;
    
    public CorporateActionCache(IDataController dc, LocalDate startDate, LocalDate endDate, Pattern includePattern, Pattern excludePattern) {
        m_startDate = startDate;
        m_endDate = endDate;
        
        // Only a sizing hint. An end date two or more days before the start makes the expected
        // size negative, and Guava then throws IllegalArgumentException.
        final int numDays = Days.daysBetween(m_startDate, m_endDate).getDays();
        m_actions = Maps.newHashMapWithExpectedSize(numDays + 1);
        m_dc = dc;
        this.includePattern = includePattern;
        this.excludePattern = excludePattern;
    }
    
    public Set<Asset> getLoadedAssets() {
        return m_loadedAssets;
    }
    
    /**
     * Adds new assets to this cache, loading their corporate actions.
     * 
     * @return {@code true} if corporate actions were fetched for at least one of the assets in {@code assets}.
     */
    public boolean addAssets(Set<Asset> assets) {
        
        // Returns false when nothing is new, including for an empty asset set.
        if (!m_loadedAssets.containsAll(assets)) {
            final Set<Asset> newAssets = Sets.newHashSet(assets);
            newAssets.removeAll(m_loadedAssets);
            
            LOG.debug(String.format("New assets for which corporate actions need to be fetched: %s", newAssets));
            
            // Assets are marked loaded before the fetch. If the fetch throws, they stay marked and
            // a later call will not fetch them.
            m_loadedAssets.addAll(newAssets);
            loadCorporateActions(newAssets);
            
            // There was at least one asset for which corporate actions still
            // needed to be fetched
            return true;
        }
        
        return false;
    }
    
    /**
     * Gets the corporate actions for all assets in {@code date}.
     */
    public Map<Asset, List<CorporateAction>> getCorporateActions(LocalDate date) {
        // Returns null for a date with no included actions.
        return m_actions.get(date);
    }
    
    /**
     * Gets all of the assets for which corporate actions are present in the cache.
     */
    public Set<Asset> getAssetsWithCorporateActions() {
        final Set<Asset> assets = Sets.newHashSet();
        
        for (Map<Asset, List<CorporateAction>> a : m_actions.values()) {
            assets.addAll(a.keySet());
        }
        
        return assets;
    }
    
    /**
     * Gets all of the dates for which corporate actions are present in the cache.
     */
    public SortedSet<LocalDate> getDatesWithCorporateActions() {
        // A new sorted set is built on each call.
        return Sets.newTreeSet(m_actions.keySet());
    }
    
    private Map<LocalDate, Map<Asset,List<CorporateAction>>> loadCorporateActions(Set<Asset> assets) {

        // One fetch covers the whole cached date range for the new assets.
        final Set<CorporateAction> newActions = m_dc.getCorporateActions(assets, m_startDate, m_endDate);
        
        for (CorporateAction ca : newActions) {
        	// Filtered-out actions are never stored, so changing the patterns later has no effect
        	// on cached data.
        	if( this.includeCA(ca) ) {
                final Asset a = ca.getAsset();
          
                final LocalDate date = ca.getDate();

                if (!m_actions.containsKey(date)) {
                    m_actions.put(date, Maps.<Asset, List<CorporateAction>> newHashMapWithExpectedSize(10));
                }

                if (!m_actions.get(date).containsKey(a)) {
                    m_actions.get(date).put(a, Lists.<CorporateAction> newArrayListWithExpectedSize(2));
                }

                m_actions.get(date).get(a).add(ca);
        	}
        }
        
        // The count includes actions dropped by the filter.
        LOG.debug(String.format("%d corporate actions added", newActions.size()));
        
        return m_actions;
    }

    private boolean includeCA(CorporateAction ca) {
    	// Keys look like "TYPE:subType", and matches() requires the whole key to match.
    	String typeSubType = ca.getType() + ":" + ca.getSubType();
    	
    	if( includePattern != null && ! includePattern.matcher(typeSubType).matches() ) {
    		return false;
    		}
    	
    	// The include check runs first. An action matching both patterns is excluded.
    	if( excludePattern != null && excludePattern.matcher(typeSubType).matches() ) {
    		return false;
    		}
    	
    	return true;
    	}
}
