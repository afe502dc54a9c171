/*
 * Stand-in for the ad SDK's CachedAdDAO: the cached VAST responses, by configuration signature.
 */
package com.garvevo.mobilesdk.publisher.vast.cache.persistence;

import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CachedVastResponse;

import java.util.ArrayList;
import java.util.List;

public class CachedAdDAO {

    private final List<CachedVastResponse> cachedAds = new ArrayList<>();

    CachedAdDAO() {
    }

    public synchronized void addCachedAd(CachedVastResponse cachedAd) throws DAOException {
        if (cachedAd.getSignature() == null) throw new DAOException("Cached ad without a signature");
        cachedAds.add(cachedAd);
    }

    public synchronized List<CachedVastResponse> getCachedAdsForSignature(String signature) throws DAOException {
        List<CachedVastResponse> found = new ArrayList<>();
        for (CachedVastResponse cachedAd : cachedAds) {
            if (cachedAd.getSignature().equals(signature)) found.add(cachedAd);
        }
        return found;
    }
}
