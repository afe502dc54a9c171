package com.renvolia.framework.player;

/**
 * Where playback of an on-demand item got to: position and duration in ms.
 */
public class OnDemandInfo {

    /**
     * The primary key in OnDemandInfoManager's table, one row per item.
     */
    public final String id;
    public final int position;
    public final int duration;

    public OnDemandInfo(String id, int position, int duration) {
        this.id = id;
        this.position = position;
        this.duration = duration;
    }
}
