/*
 * Stand-in for the ad SDK's VideoAdConfigurationDAO: the configurations registered for caching, by signature.
 */
package com.garvevo.mobilesdk.publisher.vast.cache.persistence;

import com.garvevo.mobilesdk.publisher.persistence.DAOException;
import com.garvevo.mobilesdk.publisher.vast.model.cacheable.CacheableConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class VideoAdConfigurationDAO {

    private final LinkedHashMap<String, CacheableConfig> configurations = new LinkedHashMap<>();

    VideoAdConfigurationDAO() {
    }

    public synchronized void addOrUpdateConfiguration(CacheableConfig config) throws DAOException {
        if (config.getSignature() == null) throw new DAOException("Configuration without a signature");
        configurations.put(config.getSignature(), config);
    }

    public synchronized void updateConfiguration(CacheableConfig config) throws DAOException {
        if (!configurations.containsKey(config.getSignature())) throw new DAOException("Unknown configuration " + config.getSignature());
        configurations.put(config.getSignature(), config);
    }

    public synchronized CacheableConfig getConfigurationBySignature(String signature) throws DAOException {
        return configurations.get(signature);
    }

    public synchronized void stopConfigurations(List<String> signatures) throws DAOException {
        for (String signature : signatures) {
            CacheableConfig config = configurations.get(signature);
            if (config != null) config.setIsCachingActive(false);
        }
    }

    public synchronized List<CacheableConfig> getAllConfigurations() throws DAOException {
        return new ArrayList<>(configurations.values());
    }
}
