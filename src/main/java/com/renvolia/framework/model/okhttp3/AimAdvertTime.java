/*
 * Holds the start and end of an advert's time window as text, read from JSON or from a Parcel so
 * it can be passed between components.
 */
package com.renvolia.framework.model.okhttp3;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The daily window an advert may show in, as "HH:mm" start and end.
 */
public class AimAdvertTime implements Parcelable {

    private String start;
    private String end;

    public AimAdvertTime(JSONObject time) {
        // With a null fallback, optString gives null rather than an empty string when the key is
        // absent.
        start = time.optString("start", null);
        end = time.optString("end", null);
    }

    private AimAdvertTime(Parcel in) {
        // Fields must be read in the order writeToParcel writes them: start, then end.
        start = in.readString();
        end = in.readString();
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public static final Parcelable.Creator<AimAdvertTime> CREATOR = new Parcelable.Creator<AimAdvertTime>() {
        public AimAdvertTime createFromParcel(Parcel in) {
            return new AimAdvertTime(in);
        }

        public AimAdvertTime[] newArray(int size) {
            return new AimAdvertTime[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // writeString accepts null, so an absent time comes back as null after the round trip.
        out.writeString(start);
        out.writeString(end);
    }
}
