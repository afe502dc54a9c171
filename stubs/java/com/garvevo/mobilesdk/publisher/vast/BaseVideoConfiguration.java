/*
 * Stand-in for the ad SDK's BaseVideoConfiguration: where a video ad is requested from: the ad server's domain and the publisher's alias, or a private request URI that overrides both.
 */
package com.garvevo.mobilesdk.publisher.vast;

public class BaseVideoConfiguration {

    public String privateRequestURI;

    protected final String domain;
    protected final String alias;
    private int maxRedirects = 5;

    public BaseVideoConfiguration(String domain, String alias) {
        this.domain = domain;
        this.alias = alias;
    }

    public String getDomain() {
        return domain;
    }

    public String getAlias() {
        return alias;
    }

    public int getMaxRedirects() {
        return maxRedirects;
    }

    public void setMaxRedirects(int maxRedirects) {
        this.maxRedirects = maxRedirects;
    }
}
