package com.renvolia.framework.model.okhttp3;

import java.util.ArrayList;

/**
 * A Triton (VAST) advert: its id and its companion banners.
 */
public class TritonAdvert {

    private String id;
    /**
     * Companions in the order the parser adds them.
     */
    private ArrayList<TritonCompanion> companionAds = new ArrayList<>();

    public void setId(String id) {
        this.id = id;
    }

    public void addCompanionAd(TritonCompanion companion) {
        companionAds.add(companion);
    }
}
