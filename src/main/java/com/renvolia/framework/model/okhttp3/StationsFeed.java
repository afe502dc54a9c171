/*
 * Loads an XML list of stations from a url, the cache or a bundled resource. Each element child of
 * the root becomes a Station built from its attributes. parseData parses with the inherited
 * builder, rebuilds the list and then notifies observers with it. The lookup methods and
 * parseStations synchronize on the feed, so a reader never sees the list halfway through a
 * rebuild.
 */
package com.renvolia.framework.model.okhttp3;

import android.content.Context;
import android.util.Log;

import com.renvolia.framework.model.Feed;
import com.renvolia.framework.model.Station;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class StationsFeed extends Feed {

	private final static String TAG = "StationsFeed";
	
	private ArrayList<Station> stations = new ArrayList<Station>();

    public boolean load(Context context, String fileName, int resId, boolean remote) {
        Log.d(TAG, "load (" + fileName + ")");
        this.context = context;

        // Set feed properties
        setUpdateInterval(-1);
        setMaxLoadErrors(1);

        // Set cache
        setCache(context, true);

        // Set url (if any)
        setUrl(fileName);

        // Try and load from supplied url
        if (!remote || !load()) {

            // Try and load from cache
            if (!loadFromCache()) {

                // Lastly, load from local resource
                loadFromResourceSingleThread(context, resId);
            }
        }

        // Returns true whichever source supplied the data, including when only the bundled
        // resource was tried.
        return true;
    }

    @Override
    public void parseData(InputStream inputStream) {
		Document dom = null;
		try {
			dom = builder.parse(inputStream);
			Element root = dom.getDocumentElement();
			NodeList nodeList = root.getChildNodes();
			// A root with no children skips parseStations, so the previous list stays and
			// observers receive it again.
			if (nodeList.getLength() > 0) {
				parseStations(nodeList);
			}
			// The change flag has to be set first, otherwise notifyObservers does not deliver the
			// list.
			setChanged();
			notifyObservers(stations);
		} catch (SAXException e) {
			Log.e(TAG, e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	private synchronized boolean parseStations(NodeList nodeList) {
		// Clearing first means a new load replaces earlier stations instead of appending to them.
		stations.clear();
        int totalChildren = nodeList.getLength();        
        for (int i = 0; i < totalChildren; i++) {
            Node curChild = nodeList.item(i);
            // Whitespace text and comment nodes between elements are skipped.
            if (curChild.getNodeType() == Element.ELEMENT_NODE) {

            	Hashtable<String,String> allOptions = new Hashtable<String,String>();
            	
                NamedNodeMap attributes = curChild.getAttributes();
                int totalAttrs = attributes.getLength();
                for (int ii = 0; ii < totalAttrs; ii++) {
                    Attr curAttribute = (Attr) attributes.item(ii);
                    String attrName = curAttribute.getNodeName();
                    String attrVal = curAttribute.getNodeValue();
                    // Attribute names become keys; for example, an element with name="Jazz" and
                    // id="7" gives {name=Jazz, id=7}.
                    allOptions.put(attrName, attrVal);
                }
                
                Station station = new Station(allOptions);
         
                // Elements without a non-empty name attribute are dropped.
                if (station.hasValue("name") && station.getValue("name").length() > 0) {
                    stations.add(station);
                }

            }
        }
        return false;
	}
	
	public synchronized boolean hasStation(String option, String value) {
		for (Station s : stations) {
			// The option key must match exactly, but the value match ignores case, so
			// hasStation("name", "jazz") finds name="Jazz".
			if (s.hasValue(option) && s.getValue(option).equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}
	
	public synchronized Station getStation(String option, String value) {
		for (Station s : stations) {
			if (s.hasValue(option) && s.getValue(option).equalsIgnoreCase(value)) {
				return s;
			}
		}
		return null;
	}
	
	public synchronized int getTotalStations() {
		if (stations != null) {
			return stations.size();
		} else {
			return 0;
		}
	}
	
	public synchronized Station getStation(int index) {
		// An out-of-range index, such as -1 or size(), returns null instead of throwing.
		if (stations != null && index < stations.size() && index >= 0) {
			return stations.get(index);
		} else {
			return null;
		}
	}
	
	public synchronized ArrayList<Station> getStations() {
		// This is the live list, which the next parse clears and refills.
		return stations;
	}
	
	public synchronized Station[] getStationsArray() {
		if (stations == null) {
			return null;
		}
		
		// Copies into a new array sized to the current list, so later parses do not change the
		// result.
		Station[] stationsArray = new Station[stations.size()];
		stations.toArray(stationsArray);
		return stationsArray;
	}
	
	@Deprecated
	public synchronized String getOption(int index, String option) {
		// An index of -1 or one past the end gives null.
		if (index > -1 && index < stations.size()) {
			return stations.get(index).getValue(option);
		} else {
			return null;
		}
	}
}
