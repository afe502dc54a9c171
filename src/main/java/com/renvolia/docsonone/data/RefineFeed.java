/*
 * Parses a refine XML document into two lists of named items, themes and counties, and notifies
 * observers when done. parseData replaces both lists, registers SAX end-of-text listeners on the
 * theme and county paths, and streams the input through them. Observers are notified after both
 * success and a parse failure.
 */
package com.renvolia.docsonone.data;

import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.renvolia.framework.model.Feed;

import java.io.InputStream;
import java.util.ArrayList;

public class RefineFeed extends Feed {

	private static final String ROOT_TAG = "refines";

	private static final String THEMES_REFINE_TAG = "themes";
	private static final String THEME_TAG = "theme";
	private static final String COUNTIES_REFINE_TAG = "counties";
	private static final String COUNTY_TAG = "county";

	private static final String TAG = RefineFeed.class.getSimpleName();

	/**
	 * parseData replaces these lists on each call. The getters hand out the live list, so a caller
	 * holding an older list keeps the previous load's items.
	 */
	ArrayList<RefineItem> themes = new ArrayList<RefineItem>();
	ArrayList<RefineItem> counties = new ArrayList<RefineItem>();

	public ArrayList<RefineItem> getThemes() {
		return themes;
	}

	public ArrayList<RefineItem> getCounties() {
		return counties;
	}

	public RefineFeed() {
		super();
	}

	@Override
	public synchronized void parseData(InputStream data) {
		// Each load gives the lists afresh, so a feed started again doesn't repeat its items.
		themes = new ArrayList<RefineItem>();
		counties = new ArrayList<RefineItem>();
		// Listeners match only the paths refines/themes/theme and refines/counties/county;
		// elements with these names anywhere else are ignored.
		RootElement root = new RootElement(ROOT_TAG);

		root.getChild(THEMES_REFINE_TAG).getChild(THEME_TAG)
				.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String themeName) {
						themes.add(new RefineItem(themeName));
					}
				});

		root.getChild(COUNTIES_REFINE_TAG).getChild(COUNTY_TAG)
				.setEndTextElementListener(new EndTextElementListener() {
					@Override
					public void end(String countyName) {
						counties.add(new RefineItem(countyName));
					}
				});

		try {
			// The stream is read as UTF-8.
			Xml.parse(data, Xml.Encoding.UTF_8, root.getContentHandler());
			Log.d(TAG, "No. of Themes: " + themes.size());
			Log.d(TAG, "No. of Counties: " + counties.size());
		} catch (Exception e) {
			// On a parse failure observers are notified once with whatever was collected so far.
			setChanged();
			notifyObservers(this);
			return;
		}

		setChanged();
		notifyObservers(this);
	}
}
