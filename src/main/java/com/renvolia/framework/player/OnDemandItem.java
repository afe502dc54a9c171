/*
 * Holds one playable on-demand audio entry (id, text, high- and low-quality URLs, image, MIME
 * type) plus optional Chromecast extras, and carries it between Android components by Parcel or by
 * Java serialization. The two paths keep different fields. Parcel writes eight strings in a fixed
 * order shared by writeToParcel and the Parcel constructor. Java serialization skips the transient
 * Chromecast JSON and remote URL but keeps the metadata map. Equality and hashing use only the
 * identity, text and URL fields.
 */
package com.renvolia.framework.player;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class OnDemandItem implements Parcelable, Serializable {

    public String id = null;

    public String title = null;
    public String description = null;
    public String hqUrl = null;
    public String lqUrl = null;
    public String imageUrl = null;
    /**
     * Default MIME type; each field-setting constructor keeps it when given null, but the Parcel
     * constructor assigns whatever string was written, including null.
     */
    public String mimeType = "audio/mpg";

    /**
     * Transient and also not parceled, so this JSON is lost on both transfer paths and must be set
     * again on the receiving side.
     */
    public transient JSONObject chromecastCustomData = null;
    public HashMap<String, String> chromecastCustomMetadata = null;
    /**
     * Transient yet parceled: it survives a Parcel round trip but comes back null after Java
     * deserialization.
     */
    public transient String remoteUrlForChromecast = null;

    public OnDemandItem() {}

    /**
     * Single-URL form: the same url goes to both hqUrl and lqUrl, so both quality fields hold one
     * address; id stays null here as in every other constructor.
     */
    public OnDemandItem(String title, String description, String url, String imageUrl, String mimeType) {
        this.title = title;
        this.description = description;
        hqUrl = url;
        lqUrl = url;
        this.imageUrl = imageUrl;
        if (mimeType!=null) this.mimeType = mimeType;
    }

    public OnDemandItem(String title, String description, String hqUrl, String lqUrl, String imageUrl, String mimeType) {
        this.title = title;
        this.description = description;
        this.hqUrl = hqUrl;
        this.lqUrl = lqUrl;
        this.imageUrl = imageUrl;
        if (mimeType!=null) this.mimeType = mimeType;
    }

    public OnDemandItem(String title, String description, String hqUrl, String lqUrl, String imageUrl, String mimeType, String remoteUrlForChromecast) {
        this.title = title;
        this.description = description;
        this.hqUrl = hqUrl;
        this.lqUrl = lqUrl;
        this.imageUrl = imageUrl;
        if (mimeType!=null) this.mimeType = mimeType;
        // Only a non-null value is stored, so passing null leaves the field at its null default.
        if (remoteUrlForChromecast!=null) this.remoteUrlForChromecast = remoteUrlForChromecast;
    }

    public JSONObject getChromecastCustomData() {return chromecastCustomData;}

    public void setChromecastCustomData(JSONObject customChromecastData) {this.chromecastCustomData = customChromecastData;}

    public HashMap<String,String> getChromecastCustomMetadata() {return chromecastCustomMetadata;}

    public void setChromecastCustomMetadata(HashMap<String,String> chromecastCustomMetadata) {this.chromecastCustomMetadata = chromecastCustomMetadata;}

    /**
     * Android uses this to rebuild items, singly through the Parcel constructor or as a sized
     * empty array.
     */
    public static final Creator<OnDemandItem> CREATOR
            = new Creator<OnDemandItem>() {
        @Override
        public OnDemandItem createFromParcel(Parcel in) {
            return new OnDemandItem(in);
        }

        @Override
        public OnDemandItem[] newArray(int size) {
            return new OnDemandItem[size];
        }
    };

    /**
     * Read order must match writeToParcel exactly; the Chromecast data and metadata are not
     * carried, so they come back null.
     */
    public OnDemandItem(Parcel in) {
        id = in.readString();
        title = in.readString();
        description = in.readString();
        hqUrl = in.readString();
        lqUrl = in.readString();
        mimeType = in.readString();
        remoteUrlForChromecast = in.readString();
        imageUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(hqUrl);
        dest.writeString(lqUrl);
        dest.writeString(mimeType);
        dest.writeString(remoteUrlForChromecast);
        dest.writeString(imageUrl);
    }

    /**
     * Compares id, title, description, hqUrl and lqUrl with null-safe checks where two nulls
     * match; imageUrl, mimeType and the Chromecast fields are ignored, so items differing only in
     * artwork or type count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        OnDemandItem item = (OnDemandItem) o;

        if (id != null ? !id.equals(item.id) : item.id != null)
            return false;
        if (title != null ? !title.equals(item.title) : item.title != null)
            return false;
        if (description != null ? !description.equals(item.description) : item.description != null)
            return false;
        if (hqUrl != null ? !hqUrl.equals(item.hqUrl) : item.hqUrl != null)
            return false;
        return !(lqUrl != null ? !lqUrl.equals(item.lqUrl) : item.lqUrl != null);
    }

    /**
     * Mixes the same five fields as equals with the multiplier 31, counting null as 0, so equal
     * items hash equally; for example, all five null gives 0.
     */
    @Override
    public int hashCode() {
        int result = (id != null ? id.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (hqUrl != null ? hqUrl.hashCode() : 0);
        result = 31 * result + (lqUrl != null ? lqUrl.hashCode() : 0);
        return result;
    }

}
