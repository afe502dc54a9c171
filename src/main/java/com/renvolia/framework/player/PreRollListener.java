package com.renvolia.framework.player;

/**
 * Hears the progress of a pre-roll advert.
 */
public interface PreRollListener {

    /**
     * Progress through the advert, as a percentage.
     */
    void setProgressPercent(int progressPercent);
}
