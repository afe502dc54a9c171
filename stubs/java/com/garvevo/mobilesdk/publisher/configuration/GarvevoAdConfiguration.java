/*
 * Stand-in for the ad SDK's GarvevoAdConfiguration: which banner a view asks the ad server for.
 */
package com.garvevo.mobilesdk.publisher.configuration;

public class GarvevoAdConfiguration {

    private final String appName;
    private String alias;
    private String domain;
    private int networkId;
    private int subnetworkId;

    public GarvevoAdConfiguration(String appName) {
        this.appName = appName;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public void setSubnetworkId(int subnetworkId) {
        this.subnetworkId = subnetworkId;
    }

    @Override
    public String toString() {
        return appName + " " + alias + "@" + domain + " " + networkId + "/" + subnetworkId;
    }
}
