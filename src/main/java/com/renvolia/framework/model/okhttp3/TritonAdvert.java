package com.renvolia.framework.model.okhttp3;

import java.util.ArrayList;

/**
 * A Triton (VAST) advert: its id and its companion banners.
 */
public class TritonAdvert {

    private String id;
    private ArrayList<TritonCompanion> companionAds = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<TritonCompanion> getCompanionAds() {
        return companionAds;
    }

    public void addCompanionAd(TritonCompanion companion) {
        companionAds.add(companion);
    }
}
