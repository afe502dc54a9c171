/*
 * Holds one radio station as a map of string attributes keyed by the constants below. The map is
 * filled either from explicit constructor arguments or from a ready-made table, such as the XML
 * attributes StationsFeed collects.
 */
package com.renvolia.framework.model;

import java.util.Hashtable;

public class Station 
{
	public Hashtable<String, String> attributes = null;
	
	public static final String NAME 			= "name";
	public static final String DESCRIPTION		= "description";
	public static final String HQ_STREAM_URL	= "highQualityStreamUrl";
	public static final String LQ_STREAM_URL	= "lowQualityStreamUrl";
	public static final String IMAGE_URL		= "imageUrl";
	public static final String MIME_TYPE_HQ		= "mimeType";
	public static final String MIME_TYPE_LQ		= "lowQualityMimeType";
	public static final String STREAM_URL		= "streamUrl";
	
	
	public Station(String name, String description, String streamUrlHq, String streamUrlLq,
			String logoUrl, String streamMimeType, String streamMimeTypeAlt)
	{
		attributes = new Hashtable<String, String>();
		
		// Nulls become empty strings because a Hashtable rejects null values; STREAM_URL is not
		// set by this constructor.
		attributes.put(NAME,			name == null ? "" : name);
		attributes.put(DESCRIPTION,		description == null ? "" : description);
		attributes.put(HQ_STREAM_URL,	streamUrlHq == null ? "" : streamUrlHq);
		attributes.put(LQ_STREAM_URL,	streamUrlLq == null ? "" : streamUrlLq);
		attributes.put(IMAGE_URL,		logoUrl == null ? "" : logoUrl);
		attributes.put(MIME_TYPE_HQ,	streamMimeType == null ? "" : streamMimeType);
		attributes.put(MIME_TYPE_LQ,	streamMimeTypeAlt == null ? "" : streamMimeTypeAlt);
	}
	
	public Station(final Hashtable<String, String> attributes)
	{
		// The given table is kept, not copied, so later changes to it show through in this
		// station.
		this.attributes = attributes;
	}
	
	public String getValue(final String key)
	{
		// Returns null when the key is absent.
		return attributes.get(key);
	}

	public boolean hasValue(final String key)
	{
		return attributes.containsKey(key);
	}

	public void setValue(final String key, final String value)
	{
		// A null key or value throws NullPointerException, since Hashtable allows neither.
		attributes.put(key, value);
	}
	
}
