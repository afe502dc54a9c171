/*
 * Holds the details of one on-demand item for analytics tagging; strings start empty, pubDate null
 * and channel at a fixed default, so unset fields print as empty in toString.
 */
package com.renvolia.docsonone.analytics;

import java.util.Date;

public class ATInternetOnDemandItem {

    public String contentId = "";
    public String title = "";
    public Date pubDate = null;
    public String programId = "";
    public String genre = "";
    public String channel = "RT\u00c9";

    @Override
    public String toString() {
        return "ATInternetOnDemandItem{" +
                "contentId='" + contentId + '\'' +
                ", title='" + title + '\'' +
                ", pubDate=" + pubDate +
                ", programId='" + programId + '\'' +
                ", genre='" + genre + '\'' +
                ", channel='" + channel + '\'' +
                '}';
    }

}
