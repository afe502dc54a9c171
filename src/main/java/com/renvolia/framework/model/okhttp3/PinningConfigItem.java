package com.renvolia.framework.model.okhttp3;

import org.json.JSONObject;

/**
 * One certificate pinning entry from the shared settings, with the server's clock offset at the
 * time it was read.
 */
public class PinningConfigItem {

    public final JSONObject config;
    /**
     * Final, so a new reading needs a new item.
     */
    public final long httpServerOffset;

    public PinningConfigItem(JSONObject config, long httpServerOffset) {
        this.config = config;
        this.httpServerOffset = httpServerOffset;
    }
}
