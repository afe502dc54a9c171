/*
 * Loads an XML configuration document and keeps each top-level element by its tag name for
 * attribute and list lookups. load() tries the remote URL, then a cached copy, then a bundled raw
 * resource. parseData() walks the root's children, passes a hosts element to DynamicHostManager,
 * stores the other elements, and then notifies observers with the map.
 */
package com.renvolia.framework.model.okhttp3;

import android.content.Context;
import android.util.Log;

import com.renvolia.framework.model.DynamicHostManager;
import com.renvolia.framework.model.Feed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigFeed extends Feed {

    private static final String TAG = "ConfigFeed";
    /**
     * Keyed by element name, so a repeated name keeps the last element. Only parseData fills it,
     * so lookups find nothing before a load.
     */
    private Hashtable<String, Element> config;

    public ConfigFeed() {
        super();
        this.config = new Hashtable<>();
    }

    @Override
    public void parseData(InputStream inputStream) {

        Document doc = null;

        try {
            // A parse or read error is logged and observers are not notified.
            doc = builder.parse(inputStream);
            Element root = doc.getDocumentElement();
            NodeList rootNodes = root.getChildNodes();

            if (rootNodes.getLength() > 0) {
                parseConfig(rootNodes);
            }

            this.setChanged();
            this.notifyObservers(config);

        } catch (SAXException ex) {
            Log.e(TAG, ex.getMessage());
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Sets the feed up for a single load, with no periodic update, one allowed error and caching,
     * then tries each source in turn. Passing tryRemote as false skips the network. The result is
     * always true, because the resource fallback is not checked.
     */
    public boolean load(Context context, String url, int rawResId,
                        boolean tryRemote) {
        Log.d(TAG, "load (" + url + ")");
        // Set context
        this.context = context;
        // Set update interval
        this.setUpdateInterval(-1);
        // Set max load errors
        this.setMaxLoadErrors(1);
        // Enable caching
        this.setCache(context, true);
        // Set host type
        this.setHostType("configHost");
        // Set feed URL
        this.setUrl(url);

        boolean setItems = false;

        if (tryRemote && this.load()) {
            setItems = true;
        } else {
            if (loadFromCache()) {
                setItems = true;
            } else {
                // Load from resource
                loadFromResourceSingleThread(context, rawResId);
                setItems = true;
            }
        }

        return setItems;
    }

    /**
     * Only element children are handled; text and comment nodes between them are skipped.
     */
    private boolean parseConfig(NodeList nodes) {

        int nodeCount = nodes.getLength();

        // Parse followup nodes
        for (int nodeCounter = 0; nodeCounter < nodeCount; nodeCounter++) {
            Node nextNode = nodes.item(nodeCounter);

            if (nextNode.getNodeType() == Node.ELEMENT_NODE) {
                if (nextNode.getNodeName().equalsIgnoreCase("hosts")) {
                    DynamicHostManager.getInstance().updateHosts(
                            (Element) nextNode);
                } else {
                    config.put(nextNode.getNodeName(), (Element) nextNode);
                }
            }
        }
        return true;
    }

    // Get config value
    public String getValue(String key, String name) {
        // Returns null both when no element is stored for key and when that element lacks the
        // attribute.
        if (config.containsKey(key)) {
            Element config_element = config.get(key);
            if (config_element.hasAttribute(name))
                return config_element.getAttribute(name);
        }
        return null;
    }

    // Has config value
    public boolean hasValue(String key, String name) {
        if (config.containsKey(key)) {
            Element config_element = config.get(key);
            if (config_element.hasAttribute(name))
                return true;
        }
        return false;
    }

    // Get array
    public String[] getArray(String key, String name) {
        // Collects the text of every descendant named name, in document order; for example,
        // <langs><lang>en</lang><lang>fr</lang></langs> with ("langs", "lang") gives {"en", "fr"}.
        // An unknown key gives an empty array, and each matching element must have a first child.
        ArrayList<String> requestedArray = new ArrayList<>();

        if (config.containsKey(key)) {
            Element config_element = config.get(key);
            NodeList arrayNodes = config_element.getElementsByTagName(name);

            for (int count = 0; count < arrayNodes.getLength(); count++) {
                String title = arrayNodes.item(count).getFirstChild()
                        .getNodeValue();
                requestedArray.add(title);
            }
        }
        return requestedArray.toArray(new String[requestedArray.size()]);
    }

}
