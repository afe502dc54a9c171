/*
 * Holds one timed feed entry built from an XML element. populate reads its status, its start time
 * in epoch milliseconds and its duration in milliseconds, with fallbacks for values that don't
 * parse; the caller attaches custom fields afterwards through addCustomFields.
 */
package com.renvolia.framework.model;

import com.renvolia.framework.utils.DateFormatManager;
import com.renvolia.framework.utils.Log;

import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import org.w3c.dom.Element;

public class PlayoutFeedItem {

	// Feed related

	public Element element = null;
	private Hashtable<String, String> customFields = null;

	public int duration;
	public String durationText;

	public long time;
	public String name;
	public int id;

	public String status;

	public PlayoutFeedItem(){
		id = 0;
	}

	public PlayoutFeedItem(int newID ){
		id = newID;
	}

	public void populate(Element feedElement){

		element = feedElement;
		GregorianCalendar cal;
		Date tempDateObject;
		String timeString;

		// Status
		status = this.element.getAttribute("status");

		// Time
		timeString = this.element.getAttribute("time");

		// DOM getAttribute gives an empty string rather than null for a missing attribute, so an
		// absent time goes through the fallbacks below.
		if (timeString != null) {
			cal = new GregorianCalendar();
			try {
				cal.setTime(DateFormatManager.timeFormat.parse(timeString));
			} catch (ParseException e) {
				// Retries with every Z replaced by -0000, then with -0000 appended; if all three
				// attempts fail, the start becomes the current time.
				try {
					// try to fix invalid format
					timeString = timeString.replace("Z", "-0000");
					cal.setTime(DateFormatManager.timeFormat.parse(timeString));
				} catch (ParseException e2) {
					try {
						// try to fix invalid format
						timeString = timeString + "-0000";
						cal.setTime(DateFormatManager.timeFormat.parse(timeString));
					} catch (ParseException e3) {
						Log.e("Can't parse time ("+timeString+") - defaulting to current time");
						cal.setTime(new Date());
					}
				}
			}
			time = cal.getTimeInMillis();
		}

		// Duration
		durationText = this.element.getAttribute("duration");

		if (durationText != null) {
			try {
				// Only the hours, minutes and seconds of the parsed Date are used; for example, 0
				// h 3 min 30 s gives (0*3600 + 3*60 + 30) * 1000 = 210000 ms.
				tempDateObject = DateFormatManager.durationFormat.parse(durationText);
				duration = (tempDateObject.getHours() * 3600
							+ tempDateObject.getMinutes() * 60 + tempDateObject.getSeconds())
							* 1000;
			} catch (ParseException e) {
				// An unparsable duration becomes 3600000 ms, one hour.
				duration = 3600000;
				Log.e("Can't parse duration ("+durationText+") - defaulting to 00:00");
			}
		}

	}

	/**
	 * Reads straight from the stored element, so populate must have run first.
	 */
	public String getAttribute(String name) {
		return element.getAttribute(name);
	}
	
	/**
	 * Replaces any earlier table rather than merging into it.
	 */
	public void addCustomFields(Hashtable<String, String> newCustomFields){
		customFields = newCustomFields;
	}
	
	public Hashtable<String, String> getCustomFields(){
		return customFields;
	}
}
