/*
 * SAX handler that fills a TritonAdvert from XML. It takes the id from the Ad element. Each
 * Companion element becomes a TritonCompanion with width, height, resource type, content, tracking
 * urls and click-through url. characters collects text into a buffer, startElement clears the
 * buffer, and endElement reads it into the current companion. Elements are matched by localName,
 * which SAX fills only when the parser is namespace aware.
 */
package com.renvolia.framework.model.okhttp3;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TritonContentHandler extends DefaultHandler {

    private final static String TAG = "TritonContentHandler";

    /**
     * Holds the text seen since the most recent start tag.
     */
    private StringBuffer buffer = new StringBuffer();
    private TritonAdvert advert;
    /**
     * The companion being filled. It stays set after its Companion element ends, so later matching
     * elements attach to the last companion.
     */
    private TritonCompanion companion;

    public TritonContentHandler(TritonAdvert advert) {
        this.advert = advert;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // Clearing at every start tag means a closing Tracking tag, for example, sees only the
        // text inside that element.
        buffer.setLength(0);
        if (localName.equals("Ad")) {
            advert.setId(attributes.getValue("id"));
        } else if (localName.equals("Companion")) {
            companion = new TritonCompanion(attributes.getValue("width"), attributes.getValue("height"));
            advert.addCompanionAd(companion);
        } else if (companion != null) {
            if (localName.equals("StaticResource")) {
                companion.setType(TritonCompanion.Type.STATIC_RESOURCE);
            } else if (localName.equals("HTMLResource")) {
                companion.setType(TritonCompanion.Type.HTML_RESOURCE);
            } else if (localName.equals("IFrameResource")) {
                companion.setType(TritonCompanion.Type.IFRAME_RESOURCE);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if (localName.equals("StaticResource") && companion != null) {
            // Trimming drops the surrounding whitespace and newlines around the url or markup.
            companion.setData(buffer.toString().trim());
        } else if (localName.equals("HTMLResource") && companion != null) {
            companion.setData(buffer.toString().trim());
        } else if (localName.equals("IFrameResource") && companion != null) {
            companion.setData(buffer.toString().trim());
        } else if (localName.equals("Tracking") && companion != null) {
            companion.addTrackingEvent(buffer.toString().trim());
        } else if (localName.equals("CompanionClickThrough") && companion != null) {
            companion.setClickThroughUrl(buffer.toString().trim());
        }
    }

    /**
     * SAX may split one text node over several calls, so the text is appended rather than
     * replaced.
     */
    public void characters(char ch[], int start, int length) {
        buffer.append(ch, start, length);
    }

}
