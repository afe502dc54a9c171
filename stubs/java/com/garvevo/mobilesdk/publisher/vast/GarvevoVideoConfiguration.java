/*
 * Stand-in for the ad SDK's GarvevoVideoConfiguration: a video ad configuration, known to the cache by its signature.
 */
package com.garvevo.mobilesdk.publisher.vast;

public class GarvevoVideoConfiguration extends BaseVideoConfiguration {

    public GarvevoVideoConfiguration(String domain, String alias) {
        super(domain, alias);
    }

    public String getConfigurationSignature() {
        return domain + "/" + alias + (privateRequestURI != null ? "/" + privateRequestURI : "");
    }
}
