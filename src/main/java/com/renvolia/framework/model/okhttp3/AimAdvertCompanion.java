/*
 * Holds the tracking events of an advert's companion banner. It is built from JSON, or rebuilt
 * from a Parcel so it can be passed between components.
 */
package com.renvolia.framework.model.okhttp3;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The banner shown beside an advert, with its own tracking events.
 */
public class AimAdvertCompanion implements Parcelable {

    private ArrayList<AimAdvertTrackingEvent> trackingEvents = new ArrayList<>();

    public AimAdvertCompanion(JSONObject companion) {
        // A missing trackingEvents array leaves the list empty.
        JSONArray array = companion.optJSONArray("trackingEvents");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject event = array.optJSONObject(i);
                // Entries that are not JSON objects are skipped rather than failing the whole
                // companion.
                if (event != null) trackingEvents.add(new AimAdvertTrackingEvent(event));
            }
        }
    }

    private AimAdvertCompanion(Parcel in) {
        // Reads the list back in the form writeList wrote it. AimAdvertTrackingEvent's class
        // loader is needed to recreate each item.
        in.readList(trackingEvents, AimAdvertTrackingEvent.class.getClassLoader());
    }

    public ArrayList<AimAdvertTrackingEvent> getTrackingEvents() {
        return trackingEvents;
    }

    public static final Parcelable.Creator<AimAdvertCompanion> CREATOR = new Parcelable.Creator<AimAdvertCompanion>() {
        public AimAdvertCompanion createFromParcel(Parcel in) {
            return new AimAdvertCompanion(in);
        }

        public AimAdvertCompanion[] newArray(int size) {
            return new AimAdvertCompanion[size];
        }
    };

    /**
     * 0 because nothing written holds a file descriptor.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // writeList writes each Parcelable element through that element's own writeToParcel.
        out.writeList(trackingEvents);
    }
}
