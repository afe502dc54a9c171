/*
 * Holds one tracking event's type and URL, read from JSON or from a Parcel. AimAdvertCompanion
 * keeps its list of tracking events as objects of this type.
 */
package com.renvolia.framework.model.okhttp3;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A tracking URL and the playback stage (its type) it is requested at.
 */
public class AimAdvertTrackingEvent implements Parcelable {

    private String type;
    private String url;

    public AimAdvertTrackingEvent(JSONObject event) {
        // An absent key leaves null here, not an empty string.
        type = event.optString("type", null);
        url = event.optString("url", null);
    }

    private AimAdvertTrackingEvent(Parcel in) {
        // The order must match writeToParcel: type, then url.
        type = in.readString();
        url = in.readString();
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public static final Parcelable.Creator<AimAdvertTrackingEvent> CREATOR = new Parcelable.Creator<AimAdvertTrackingEvent>() {
        public AimAdvertTrackingEvent createFromParcel(Parcel in) {
            return new AimAdvertTrackingEvent(in);
        }

        public AimAdvertTrackingEvent[] newArray(int size) {
            return new AimAdvertTrackingEvent[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // writeString accepts null values, and they are read back as null.
        out.writeString(type);
        out.writeString(url);
    }
}
