/*
 * Parses the response body with a namespace-aware SAX parser, lets TritonContentHandler fill one
 * TritonAdvert, and notifies observers with that advert.
 */
package com.renvolia.framework.model.okhttp3;

import android.util.Log;

import com.renvolia.framework.model.Feed;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Loads a Triton advert document and notifies the parsed TritonAdvert.
 */
public class TritonAdvertFeed extends Feed {

    private static final String TAG = "TritonAdvertFeed";

    @Override
    public void parseData(InputStream inputStream) {
        TritonAdvert advert = new TritonAdvert();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // With namespace awareness on, the handler gets namespace URIs and local names.
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(inputStream, new TritonContentHandler(advert));
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
            // On any parse failure the error is logged and observers are not notified, so no
            // partly filled advert is sent.
            return;
        }
        setChanged();
        notifyObservers(advert);
    }
}
