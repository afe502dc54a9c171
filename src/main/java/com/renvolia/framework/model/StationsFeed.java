/*
 * Reads a station list from XML and notifies observers with it. Each element child of the root
 * becomes a Station whose attributes are that element's XML attributes. load points the inherited
 * Feed loader at a URL and loads a bundled resource when that fails; a parse or read error also
 * falls back to the same resource. The lookup methods lock on the feed, as parseStations does
 * while it rebuilds the list.
 */
package com.renvolia.framework.model;

import android.content.Context;

import com.renvolia.framework.utils.Log;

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

@Deprecated
public class StationsFeed extends Feed
{

	/**
	 * Refilled in place on each parse, and getStations hands out this same list.
	 */
	private ArrayList<Station> 	stations					= new ArrayList<Station>();
	private int 				stationsCacheResourceId		= 0;
	/**
	 * True only while the bundled resource loads, so a parse error in that data doesn't call
	 * handleError again and loop.
	 */
	private boolean				parsingResource				= false;
	
	public void parseData(InputStream data)
	{
		try 
		{
			Document doc = builder.parse(data);
			Element root = doc.getDocumentElement();
			NodeList list = root.getChildNodes();			
			// A root with no children leaves the previous stations in place, yet observers are
			// still notified.
			if (list.getLength() > 0) parseStations(list);
			
			setChanged();
			// Observers receive the live list, not a copy.
			notifyObservers(stations);
		} 
		catch (SAXException e)
		{
			Log.e(e.getMessage());
			// A list that can't be read falls back to the bundled one, as a failed load does
			if (!parsingResource) handleError(0);
		}
		catch (IOException e)
		{
			Log.e(e.getMessage());
			if (!parsingResource) handleError(0);
		}
	}

	public void handleError(final int error)
	{
		// fall back to the bundled station list
		parsingResource = true;
		loadFromResourceSingleThread(context, stationsCacheResourceId);
		parsingResource = false;
	}
	
	public boolean load(final Context context, final String url, final int stationsCacheResourceId)
	{

		this.context = context;
		this.stationsCacheResourceId = stationsCacheResourceId;
		
		this.setUpdateInterval(-1);
		this.setMaxLoadErrors(3);
		this.setUrl(url);
		
		// When the remote load reports failure, the bundled resource id passed in here is loaded
		// instead.
		if(!load())
			loadFromResourceSingleThread(context, stationsCacheResourceId);
		
		return true;
	}

	// handles retrieving stations from the XML file
	private synchronized boolean parseStations(NodeList list)
	{
		// Clearing first means each new document fully replaces the old list.
		stations.clear();
		
		int length = list.getLength();
		for (int i=0; i<length; i++)
		{
			Node currentNode = list.item(i);
			// Text and comment nodes between elements are skipped.
			if (currentNode.getNodeType() == Node.ELEMENT_NODE)
			{
				Hashtable<String, String> options = new Hashtable<String, String>();
				NamedNodeMap atts = currentNode.getAttributes();
				
				for (int j=0; j<atts.getLength(); j++)
				{
					Attr currentAtt = (Attr)atts.item(j);
					options.put(currentAtt.getNodeName(), currentAtt.getNodeValue());
				}
				
				Station s = new Station(options);
				// Elements without a non-empty name attribute are dropped; e.g. an element
				// carrying only imageUrl adds nothing.
				if(s.hasValue(Station.NAME) && s.getValue(Station.NAME).length() > 0)
					stations.add(s);				
			}
		}
		return false;
	}

	public synchronized boolean hasStation(final String key, final String value)
	{
		for(Station s : stations)
		{
			// Values match case-insensitively, and getStation returns the first station that
			// matches.
			if(s.hasValue(key) && s.getValue(key).equalsIgnoreCase(value))
				return true;
		}
		return false;
	}
	
	public synchronized Station getStation(final String key, final String value)
	{
		Station s = null;
		for(int c = 0; c < stations.size(); c++)
		{
			s = stations.get(c);
			if(s.hasValue(key) && s.getValue(key).equalsIgnoreCase(value))
				return s;
		}
		return null;
	}
	
	public synchronized int getTotalStations()
	{
		return stations.size();
	}
	
	public synchronized Station getStation(final int index)
	{
		if(stations == null)	return null;
		if(index >= stations.size() || index < 0)	return null;
		return stations.get(index);
	}

	public synchronized ArrayList<Station> getStations()
	{
		// The internal list itself is returned, and the lock is released when this call ends.
		return stations;
	}
	
	public synchronized Station[] getStationsArray()
	{
		if(stations == null)	return null;
		
		Station[] stationArray = new Station[stations.size()];
		// The array is a snapshot, so later parses don't change it.
		stations.toArray(stationArray);
				
		return stationArray;
	}
	
	@Deprecated
	public synchronized String getOption(final int index, final String option)
	{
		if(index > -1 && index < stations.size())
		{
			return stations.get(index).getValue(option);
		}
		
		return null;
	}
	
}
