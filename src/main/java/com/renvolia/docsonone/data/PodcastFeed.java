/*
 * Parses an RSS podcast feed into PodcastItem objects with the platform's SAX helpers and tells
 * observers when parsing ends. parseData first registers listeners on the rss/channel/item path:
 * the channel title and description go to this object's fields, each item start creates a fresh
 * object in podcastItem, child elements fill it, and the item end appends it to items. The getters
 * read that list under the same lock, so callers on other threads wait until a parse has finished.
 */
package com.renvolia.docsonone.data;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.renvolia.framework.model.Feed;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class PodcastFeed extends Feed {

    private static final String TAG = PodcastFeed.class.getSimpleName();

    private String title = null;
    private String description = null;
    /**
     * Chooses which element fills an item's description: the namespaced subtitle when true, the
     * plain description element when false.
     */
    private boolean useSubtitleAsDescription = false;
    /**
     * Replaced by a new list at every parse, so a list returned earlier by getPodcasts keeps the
     * old items.
     */
    private ArrayList<PodcastItem> items;
    /**
     * The item currently being filled; it is valid only between the start and end of an item
     * element.
     */
    private PodcastItem podcastItem;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
    final static String ITEM = "item";
    final static String TITLE = "title";
    final static String SUBTITLE = "subtitle";
    final static String DESCRIPTION = "description";
    final static String DURATION = "duration";
    final static String PUB_DATE = "pubDate";
    final static String LINK = "downloadlink";
    final static String AUDIO_URL = "audioUrl";
    final static String ENCLOSURE_URL = "url";
    final static String ID = "id";
    final static String GUID = "guid";
    final static String TYPE = "type";
    final static String CLIPPER_ID = "id";

    public PodcastFeed() {
        super();
    }

    public synchronized void setTitle(final String title) {
        this.title = title;
    }

    public synchronized String getTitle() {
        return title;
    }

    public synchronized void setDescription(final String description) {
        this.description = description;
    }

    public synchronized String getDescription() {
        return description;
    }

    @Override
    public synchronized void parseData(final InputStream data) {
        // Initialise the ArrayList
        items = new ArrayList<PodcastItem>();
        // Gets the root element
        RootElement root = new RootElement("rss");
        // Gets the channel element
        Element channel = root.getChild("channel");
        // Gets the title element
        Element channelTitle = channel.getChild(TITLE);
        // Listens for when end of tag is matched
        channelTitle.setEndTextElementListener(new EndTextElementListener() {

            public void end(final String title) {
                setTitle(title);
            }

        });
        // Gets the description element
        Element channelDescription = channel.getChild(DESCRIPTION);
        // Listens for when end of tag is matched
        channelDescription.setEndTextElementListener(new EndTextElementListener() {

            public void end(final String description) {
                setDescription(description);
            }

        });
        // Listen for the item tag
        Element item = channel.getChild(ITEM);

        // Creating the item on the start tag means every child listener below writes into a new
        // object, never into the previous item.
        item.setStartElementListener(new StartElementListener() {

            public void start(final Attributes attributes) {

                // Create the object
                podcastItem = new PodcastItem();
            }

        });

        // Appending on the end tag means an item is added once all its children have set their
        // fields.
        item.setEndElementListener(new EndElementListener() {

            public void end() {
                // Adds the item to the Array
                items.add(podcastItem);

            }

        });
        // Listens for when end of tag is matched
        item.getChild(TITLE).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(final String title) {
                        podcastItem.title = title;
                    }

                });
        // Listens for when end of tag is matched
        item.getChild("http://www.itunes.com/dtds/podcast-1.0.dtd", SUBTITLE)
                .setEndTextElementListener(new EndTextElementListener() {

                    // While the flag is false, as initialised, subtitles are ignored and the
                    // description element below is used.
                    public void end(final String description) {
                        if (useSubtitleAsDescription) {
                            podcastItem.description = description;
                        }
                    }

                });
        // Listens for when end of tag is matched
        item.getChild(DESCRIPTION).setEndTextElementListener(
                new EndTextElementListener() {

                    public void end(final String description) {
                        if (!useSubtitleAsDescription) {
                            podcastItem.description = description;
                        }
                    }

                });
        // Listens for when end of tag is matched
        item.getChild("http://www.itunes.com/dtds/podcast-1.0.dtd", DURATION)
                .setEndTextElementListener(new EndTextElementListener() {

                    // Stored as raw text; PodcastItem.getDurationMs and appendDurationText later
                    // split it at colons.
                    public void end(final String duration) {
                        podcastItem.duration = duration;
                    }

                });


        // Listens for when end of tag is matched
        item.getChild(PUB_DATE).setEndTextElementListener(new EndTextElementListener() {

            public void end(final String pubDate) {
                podcastItem.pubDate = pubDate;
            }

        });

        // Listens for when end of tag is matched
        item.getChild(LINK).setEndTextElementListener(new EndTextElementListener() {

            public void end(final String url) {
                podcastItem.linkUrl = url;
            }

        });

        // Listens for when end of tag is matched
        item.getChild("http://www.rte.ie/applications/ipad/schemas", CLIPPER_ID).setEndTextElementListener(new EndTextElementListener() {
            // Same local name as ID, but matched only in the second namespace, so a plain id
            // element is not picked up here.
            public void end(final String contentId) {
                podcastItem.contentId = contentId;
            }
        });

        // Listens for when start of tag is matched
        item.getChild("enclosure").setStartElementListener(new StartElementListener() {

            public void start(final Attributes attributes) {
                // Get the type
                podcastItem.audioType = attributes.getValue(TYPE);
                // Get the podcast url
                podcastItem.hqUrl = attributes.getValue(ENCLOSURE_URL);
                // Both quality URLs take the one enclosure url, and the same value doubles as the
                // item's id.
                podcastItem.lqUrl = attributes.getValue(ENCLOSURE_URL);
                podcastItem.id = podcastItem.hqUrl;
            }
        });

        // Parse the feed
        try {
            // Decodes the stream as UTF-8 and fires the listeners above in document order on this
            // thread, while this method still holds the object's lock.
            Xml.parse(data, Xml.Encoding.UTF_8, root.getContentHandler());
            // An empty list or a thrown exception notifies observers here as well as at the end,
            // so observers get two calls in those cases and one after a non-empty parse.
            if (items.size() == 0) {
                setChanged();
                notifyObservers(this);
            }
        } catch (Exception e) {
            // Any parse error is caught, and items keeps whatever was added before the failure.
            setChanged();
            notifyObservers(this);
        }

        Log.d(TAG, "No. of Podcasts: " + items.size());

        setChanged();
        notifyObservers(this); // Always notify even if parse fails.

    }

    public synchronized ArrayList<PodcastItem> getPodcasts() {
        return items;
    }

    /**
     * A shallow copy: the list is new but holds the same PodcastItem objects, so edits to an item
     * show in both.
     */
    public synchronized ArrayList<PodcastItem> getPodcastsCopy() {
        final ArrayList<PodcastItem> clips = new ArrayList<PodcastItem>();
        for (final PodcastItem clip : items) {
            clips.add(clip);
        }
        return clips;
    }

    /**
     * Matches the query case-insensitively as a substring of title or description, e.g. "sea"
     * finds "The Sea Road"; an empty query matches every item.
     */
    public synchronized ArrayList<PodcastItem> getPodcasts(String s) {

        final ArrayList<PodcastItem> clips = new ArrayList<PodcastItem>();
        s = s.toLowerCase();
        for (final PodcastItem clip : items) {
            if (clip.title.toLowerCase().contains(s) || clip.description.toLowerCase().contains(s)) {
                clips.add(clip);
            }
        }

        return clips;

    }

    /**
     * Returns null for an index outside 0 to size minus one, or when no parse has created the list
     * yet.
     */
    public synchronized PodcastItem getPodcast(final int position) {
        if (items != null) {
            if (position >= 0 && position < items.size()) {
                return (items.get(position));
            }
        }
        return null;
    }

}
