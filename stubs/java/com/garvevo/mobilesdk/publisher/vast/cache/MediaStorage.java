/*
 * Stand-in for the ad SDK's MediaStorage: the share of free disk space the video cache may take.
 */
package com.garvevo.mobilesdk.publisher.vast.cache;

class MediaStorage {

    private static double freeSpaceQuota = 0.1;

    static synchronized void setFreeSpaceQuota(double quota) {
        freeSpaceQuota = quota;
    }

    static synchronized double getFreeSpaceQuota() {
        return freeSpaceQuota;
    }
}
