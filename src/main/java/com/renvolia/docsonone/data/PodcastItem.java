/*
 * One podcast episode as filled by PodcastFeed, plus download bookkeeping fields; it can travel
 * through a Parcel and be turned into an analytics item. writeToParcel and the private Parcel
 * constructor must keep the same field order, since values are read back by position.
 */
package com.renvolia.docsonone.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.renvolia.docsonone.analytics.ATInternetOnDemandItem;
import com.renvolia.framework.player.OnDemandItem;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class PodcastItem extends OnDemandItem implements Parcelable {

    public String pubDate = null;
    public String audioType = null;
    public String linkUrl = null;
    public String duration = null;

    /**
     * Download fields are not set by the feed parser and start at zero or null.
     */
    public long downloadId = 0;
    public int downloadPercent = 0;
    public int downloadStatus = 0;
    public String downloadUri = null;

    public String contentId = null;

    public PodcastItem() {
        super();
    }

    private PodcastItem(Parcel in) {
        super();

        // Reads in exactly the order writeToParcel writes; a mismatch would shift every later
        // value into the wrong field.
        this.id = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.pubDate = in.readString();
        this.audioType = in.readString();
        this.hqUrl = in.readString();
        this.lqUrl = in.readString();
        this.linkUrl = in.readString();
        this.duration = in.readString();

        this.downloadId = in.readLong();
        this.downloadPercent = in.readInt();
        this.downloadStatus = in.readInt();
        this.downloadUri = in.readString();

        this.contentId = in.readString();

    }

    /**
     * Expects duration as H:MM:SS, e.g. "1:02:05" gives 3600000 + 120000 + 5000 = 3725000 ms; a
     * null duration or fewer than three parts throws.
     */
    public int getDurationMs() {

        int durationMs = 0;

        String[] hhmmss = duration.split(":");
        durationMs += Integer.parseInt(hhmmss[0]) * 60 * 60 * 1000;
        durationMs += Integer.parseInt(hhmmss[1]) * 60 * 1000;
        durationMs += Integer.parseInt(hhmmss[2]) * 1000;

        return durationMs;

    }

    /**
     * Appends hours only when nonzero and always minutes, ignoring seconds: "1:02:05" adds "1h
     * 2m", "0:45:10" adds "45m". Returns the builder's whole contents, including anything it held
     * before.
     */
    public String appendDurationText(StringBuilder sb) {

        String[] hhmmss = duration.split(":");

        int durationHrs = Integer.parseInt(hhmmss[0]);
        int durationMins = Integer.parseInt(hhmmss[1]);

        if (durationHrs > 0) {
            sb.append(durationHrs);
            sb.append("h ");
        }

        sb.append(durationMins);
        sb.append("m");

        return sb.toString();

    }

    public static final Parcelable.Creator<PodcastItem> CREATOR = new Parcelable.Creator<PodcastItem>() {

        @Override
        public PodcastItem createFromParcel(Parcel source) {
            return new PodcastItem(source);
        }

        @Override
        public PodcastItem[] newArray(int size) {
            return new PodcastItem[size];
        }

    };

    @Override
    public int describeContents() {
        // Zero flags that the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {

        parcel.writeString(this.id);
        parcel.writeString(this.title);
        parcel.writeString(this.description);
        parcel.writeString(this.pubDate);
        parcel.writeString(this.audioType);
        parcel.writeString(this.hqUrl);
        parcel.writeString(this.lqUrl);
        parcel.writeString(this.linkUrl);
        parcel.writeString(this.duration);

        parcel.writeLong(this.downloadId);
        parcel.writeInt(this.downloadPercent);
        parcel.writeInt(this.downloadStatus);
        parcel.writeString(this.downloadUri);

        parcel.writeString(this.contentId);

    }

    public ATInternetOnDemandItem toATInternetOnDemandItem() {

        // English day and month names make parsing of the feed's pubDate text independent of the
        // device locale.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

        ATInternetOnDemandItem oDItem = new ATInternetOnDemandItem();
        oDItem.contentId = contentId;
        oDItem.title = title;
        // An unparsable or null pubDate leaves the analytics date null; programId and genre keep
        // their empty defaults.
        try {
            oDItem.pubDate = dateFormatter.parse(pubDate);
        } catch (Exception ex) {

        }
        oDItem.channel = "RT\u00c9";
        return oDItem;

    }

    @Override
    public String toString() {
        return "PodcastItem{" +
                "title='" + title + '\'' +
                ", hqUrl='" + hqUrl + '\'' +
                '}';
    }

}
