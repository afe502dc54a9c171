/*
 * Fetches a playlist URL and turns it into a list of PlayListEntry items, each holding a stream
 * address in file and -1 in length. parse picks the reader by extension: PLS and M3U bodies are
 * downloaded and split into entries, and any other URL becomes a single entry itself. Entries
 * build up across parse calls. getAdvert and getStream treat the first of several entries as an
 * advert and the second as the stream.
 */
package com.renvolia.framework.model;

import com.renvolia.framework.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class PlayList {

	private URL url;
	private HttpURLConnection con = null;
	private InputStream is = null;

	private ArrayList<PlayListEntry> entries = null;

	/**
	 * Connect timeout in ms, applied in parsePLS.
	 */
	private int connectionTimeout = 5000;

	public PlayList() {
		entries = new ArrayList<PlayListEntry>();
	}

	public boolean parse(String urlString) {
		// Matches the extension at the end or just before a query, such as radio.pls?id=3.
		// Anything else, uppercase .PLS included, is used as a direct stream URL.
		if (urlString.endsWith(".pls") || urlString.contains(".pls?")) {
			return parsePLS(urlString);
		} else if (urlString.endsWith(".m3u") || urlString.contains(".m3u?")) {
			return parseM3U(urlString);
		} else {
			return parseURL(urlString);
		}

	}

	public boolean parsePLS(String urlString) {

		try {

			String url_string = new String(urlString);

			url = new URL(url_string);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.setConnectTimeout(connectionTimeout);

			con.connect();

			is = con.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(is),
					2 * 1024);

			String line;

			PlayListEntry entry = null;

			while ((line = br.readLine()) != null) {

				// Each File line saves the previous entry and starts a new one. The address is
				// everything after the first '=', or the whole line if there is none. Title and
				// Length lines are ignored.
				if (line.startsWith("File")) {
					if (entry != null)
						entries.add(entry);

					entry = new PlayListEntry();
					entry.file = line.substring(line.indexOf('=') + 1);
					entry.length = -1;
				} else if (line.startsWith("Title")) {

				} else if (line.startsWith("Length")) {
				}
			}

			// Saves the last entry, since no later File line is left to flush it.
			if (entry != null)
				entries.add(entry);

			br.close();

			return true;

		} catch (IOException e) {
			Log.e("IOException: Failed to parse playlist [" + e.getMessage()
					+ "]");
			return false;
		}
	}

	public boolean parseM3U(String urlString) {

		try {

			url = new URL(urlString);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("GET");
			con.connect();

			is = con.getInputStream();

			BufferedReader br = new BufferedReader(new InputStreamReader(is),
					4096);

			String line;

			while ((line = br.readLine()) != null) {

				// Blank lines and lines starting with #, such as #EXTINF metadata, are skipped;
				// every other line is an address.
				if ( line.trim().length() > 0 && !line.startsWith("#") ) {
					PlayListEntry plle = new PlayListEntry();
					plle.file = line;
					plle.length = -1;
					entries.add(plle);
				}
			}

			br.close();

		} catch (IOException e) {
			Log.e("IOException: Failed to parse playlist [" + e.getMessage()
					+ "]");
			return false;
		}

		return true;
	}

	public boolean parseURL(String urlString) {

		PlayListEntry plle = new PlayListEntry();
		plle.file = urlString;
		plle.length = -1;
		entries.add(plle);

		return true;
	}

	public PlayListEntry getAdvert() {
		// Needs two or more entries; a single entry counts as the stream, not an advert.
		if (entries != null && entries.size() > 1) {
			return entries.get(0);
		}
		return null;
	}

	/**
	 * Gets an entry to stream
	 * 
	 * If there is only one entry then return the first
	 */
	public PlayListEntry getStream() {
		if (entries != null) {
			if (entries.size() > 1) {
				// First entry will be ads
				return entries.get(1);
			} else if (entries.size() == 1) {
				return entries.get(0);
			}
		}
		return null;
	}
	
	public PlayListEntry getStream(int index) {

		if (entries != null) {
			// Returns null past the end; a negative index throws from ArrayList.get.
			if (entries.size() > index) {
				return entries.get(index);
			} else {
				return null;
			}
		}
		return null;
	}
}
