/*
 * Reads one feed entry from a parsed XML DOM node into public fields and formats its dates for
 * display. populate walks the node's direct element children once, compares each tag name
 * case-insensitively and fills the field that tag feeds; unknown tags are skipped. Timestamps are
 * parsed with a shared ISO-style formatter whose zone the constructor sets to UTC. The display
 * getters format the parsed dates with shared patterns in the device's default zone. They read
 * scheduleStart, scheduleEnd or publishDate, so populate must have filled those first.
 */
package com.renvolia.docsonone.data;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RTEDataItem {

    private static final String TAG = RTEDataItem.class.getSimpleName();

    /**
     * Parses schedule and publish timestamps of the form year-month-day, a literal T,
     * hours:minutes:seconds, then a numeric offset such as +0100. Being static, it is shared by
     * every instance.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK);
    /**
     * Formats a time of day in 24-hour form, for example 14:05. No locale or zone is given, so the
     * device defaults apply.
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat(
            "HH:mm");
    /**
     * Gives 12-hour time with the AM/PM marker directly after the minutes, so 14:05 becomes 2:05PM
     * in an English locale.
     */
    private static final SimpleDateFormat timeFormat12Hour = new SimpleDateFormat(
            "h:mma");
    /**
     * Gives the full weekday name, the day of the month and the full month name, with no year.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "EEEE d MMMM");

    /**
     * Each child in populate is compared with these names case-insensitively. Prefixed names such
     * as rte: or media: are matched with the prefix included, because getNodeName returns the
     * qualified name.
     */
    private static final String ITEM_ID_TAG = "rte:item";
    private static final String CHANNEL_TAG = "rte:channel";
    private static final String SCHEDULE_TAG = "rte:schedule";
    private static final String DURATION_TAG = "rte:duration";
    private static final String TITLE_TAG = "media:title";
    private static final String PODCAST_ALT_TITLE_TAG = "title";
    private static final String DESCRIPTION_TAG = "content";
    private static final String PUBLISH_TAG = "published";
    private static final String ID_TAG = "published";
    private static final String MP3_TAG = "rte:mp3";
    private static final String THUMBNAIL_TAG = "media:thumbnail";
    private static final String CATEGORY_TAG = "category";
    private static final String LINK_TAG = "link";
    private static final String SHOW_ITEMS_URL_TAG = "id";
    private static final String PIA_TAG = "rte:pia";

    public String channelId = null;
    public Date scheduleStart = null;
    public Date scheduleEnd = null;
    public String durationMs = null; // TODO make date?
    public String downloadUrl = null;
    public String title = null;
    public String description = null;
    public String thumbnailUrl = null;
    public String teaserImgUrl = null;
    public String emailAddress = null;
    public String websiteUrl = null;
    /**
     * Only a has_previous category whose term is true sets this, and populate never sets it back
     * to false.
     */
    public boolean hasPrevious = false;
    public String showItemsUrl = null;
    public String itemId = null;
    public String playlistUrl = null;
    public Date publishDate = null;
    public String channel = null;
    public String piaId = null;
    public String genre = null;

    /**
     * Sets the shared parser's zone to UTC on every construction; because the formatter is static,
     * the setting applies to all instances.
     */
    public RTEDataItem() {
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Only direct children are inspected, not deeper descendants, and non-element nodes such as
     * text between tags are skipped.
     */
    public void populate(Node node) {
        NodeList nodeList = node.getChildNodes();

        for (int i = 0; i < nodeList.getLength(); i++) {
            if (nodeList.item(i).getNodeType() != Node.ELEMENT_NODE)
                continue;

            Element element = (Element) nodeList.item(i);
            if (element.getNodeName().equalsIgnoreCase(CHANNEL_TAG))
                channelId = element.getAttribute("id");
            else if (element.getNodeName().equalsIgnoreCase(SCHEDULE_TAG)) {
                // A missing start attribute is returned as an empty string, which fails to parse,
                // so the start falls back to the current time rather than staying null; the end is
                // handled the same way.
                try {
                    scheduleStart = dateTimeFormat.parse(element
                            .getAttribute("start"));
                } catch (Exception e) {
                    scheduleStart = new Date();
                }
                try {
                    scheduleEnd = dateTimeFormat.parse(element
                            .getAttribute("end"));
                } catch (Exception e) {
                    scheduleEnd = new Date();
                }
            } else if (element.getNodeName().equalsIgnoreCase(DURATION_TAG))
                durationMs = element.getAttribute("ms");
            else if (element.getNodeName().equalsIgnoreCase(TITLE_TAG) || element.getNodeName().equalsIgnoreCase(PODCAST_ALT_TITLE_TAG)){
                // The title is rebuilt from the values of all child nodes, so text split over
                // several text or CDATA nodes is joined. Both media:title and plain title fill
                // this field, and whichever appears last wins.
                title = "";
                NodeList children = element.getChildNodes();

                for (int j = 0; j < children.getLength(); ++j) {
                    Node n = children.item(j);
                    title += n.getNodeValue();
                }

                Log.e(TAG, "title = " + title);
            } else if (element.getNodeName().equalsIgnoreCase(PUBLISH_TAG)) {
                // The publish text is gathered the same way and then parsed. An empty or
                // unparsable value gives the current time.
                NodeList children = element.getChildNodes();
                String publishStr = "";

                for (int j = 0; j < children.getLength(); ++j) {
                    Node n = children.item(j);
                    publishStr += n.getNodeValue();

                    Log.e(TAG, "publishStr = " + publishStr);
                }

                try {
                    publishDate = dateTimeFormat.parse(publishStr);
                } catch (Exception ex){
                    publishDate = new Date();
                }

                Log.e(TAG, "publishDate = " + publishDate);
            }
            else if (element.getNodeName().equalsIgnoreCase(MP3_TAG)) {
                // The mp3 element's text sets downloadUrl. A downloadurl category later in the
                // entry replaces it, and one that comes earlier is replaced by it.
                downloadUrl = "";
                NodeList children = element.getChildNodes();

                for (int j = 0; j < children.getLength(); ++j) {
                    Node n = children.item(j);
                    downloadUrl += n.getNodeValue();
                }
            } else if (element.getNodeName().equalsIgnoreCase(DESCRIPTION_TAG)) {
                description = "";
                NodeList children = element.getChildNodes();

                for (int j = 0; j < children.getLength(); ++j) {
                    Node n = children.item(j);
                    description += n.getNodeValue();
                }
            }
            else if (element.getNodeName().equalsIgnoreCase(THUMBNAIL_TAG))
                thumbnailUrl = element.getAttribute("url");
            else if (element.getNodeName().equalsIgnoreCase(CATEGORY_TAG)) {
                // The rte:type attribute picks which field the term attribute fills; a category
                // with another type, or with none, is ignored.
                String type = element.getAttribute("rte:type");

                if (type.equalsIgnoreCase("email"))
                    emailAddress = element.getAttribute("term");
                else if (type.equalsIgnoreCase("downloadurl"))
                    downloadUrl = element.getAttribute("term");
                else if (type.equalsIgnoreCase("has_previous")) {
                    if (element.getAttribute("term").equalsIgnoreCase("true"))
                        hasPrevious = true;
                } else if (type.equalsIgnoreCase("channel"))
                    channel = element.getAttribute("term");
                else if (type.equalsIgnoreCase("genre"))
                    genre = element.getAttribute("term");
            } else if (element.getNodeName().equalsIgnoreCase(LINK_TAG)) {
                // rel picks the target: site fills websiteUrl, self fills playlistUrl, and other
                // rel values are ignored.
                if (element.getAttribute("rel").equalsIgnoreCase("site"))
                    websiteUrl = element.getAttribute("href");
                else if (element.getAttribute("rel").equalsIgnoreCase("self"))
                    playlistUrl = element.getAttribute("href");
            } else if (element.getNodeName().equalsIgnoreCase(SHOW_ITEMS_URL_TAG)) {
                // Only the first child's text content is used; an empty id element leaves
                // showItemsUrl unchanged.
                Node n = element.getChildNodes().item(0);
                if (n != null)
                    showItemsUrl = n.getTextContent();
            } else if (element.getNodeName().equalsIgnoreCase(ITEM_ID_TAG)) {
                String id = element.getAttribute("id");
                // An id of none, in any letter case, leaves itemId at its previous value.
                if (id != null && !id.equalsIgnoreCase("none"))
                    itemId = id;
            } else if (element.getNodeName().equalsIgnoreCase(PIA_TAG)) {
                piaId = element.getAttribute("id");
            }
        }
    }

    /**
     * Needs scheduleStart to have been set by a schedule element, because formatting a null date
     * throws.
     */
    public String getStartTime() {
        return timeFormat.format(scheduleStart);
    }

    public String getStartTime12Hour() {
        return timeFormat12Hour.format(scheduleStart);
    }

    public String getDate() {
        return dateFormat.format(scheduleStart);
    }

    public String getDatePublish() {
        return dateFormat.format(publishDate);
    }

    /**
     * Builds a new formatter on each call and returns an empty string if formatting throws, for
     * example while publishDate is still null.
     */
    public String getDatePublishShort() {
        try {
            return new SimpleDateFormat("EEE d MMM").format(publishDate);
        }catch (Exception ex){
            return "";
        }
    }

    public String getEndTime() {
        return timeFormat.format(scheduleEnd);
    }

    public String getEndTime12Hour() {
        return timeFormat12Hour.format(scheduleEnd);
    }

    /**
     * Returns true when the channel id is absent or is anything other than 8 or 13; for example 13
     * gives false and 2 gives true. The comparison is exact text, so 08 counts as valid.
     */
    public boolean isValid(){
        Log.d(TAG, "channelID: " + channelId);
        return channelId == null || !(channelId.equals("8") || channelId.equals("13"));
    }

    @Override
    public String toString() {
        return "RTEDataItem{" +
                "channelId='" + channelId + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", publishDate=" + publishDate +
                ", channel='" + channel + '\'' +
                ", piaId='" + piaId + '\'' +
                ", genre='" + genre + '\'' +
                '}';
    }
}
