/*
 * Models one advert, read from a JSON object or rebuilt from a Parcel, and decides whether it may
 * be shown now. isValid checks, in turn, the start and end dates, a daily time window, a list of
 * weekdays, a minimum gap since the last display and a daily display cap. It reads the last
 * display time, day and count from Settings under keys prefixed with the advert id. When asked to
 * account, a passing check writes those three values back and saves them, so the gap and cap apply
 * to later calls.
 */
package com.renvolia.framework.model.okhttp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.renvolia.framework.model.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class AimAdvert implements Parcelable
{

	private String 							title;
	private String 							id;
	private String 							startDate;
	private String 							endDate;
	private AimAdvertTime 					time;
	private String 							days;
	private String 							imageUrl;
	private String 							linkUrl;
	private String 							videoUrl;
	private String 							audioUrl;
	private String 							displayTime;
	/**
	 * minimumAdGap and dailyThrottle are kept as text and parsed only in isValid, where a
	 * non-numeric value makes that check pass.
	 */
	private String 							minimumAdGap;
	private String 							dailyThrottle;
	private ArrayList<AimAdvertTrackingEvent> trackingEvents;
	private AimAdvertCompanion 				companion;
	
	private static final String 			TAG = "AimAdvert";

	private static final long 				DEFAULT_MINIMUM_AD_GAP = 0;
	private static final int 				DEFAULT_DAILY_THROTTLE = 100;
	/**
	 * Milliseconds in a day, 86,400,000, which fits in an int; dividing epoch milliseconds by it
	 * gives a whole day number.
	 */
	private static final int 				DAY_MS = 24 * 60 * 60 * 1000;
	
	// Empty constructor
	public AimAdvert() {};
	
	public AimAdvert(JSONObject advert)
	{
		// Keys are read in order, and an exception on one key, such as a time value that isn't an
		// object, goes to the empty catch below and leaves every later field null.
		try
		{
			// Keys absent from the JSON leave their field null, which the has methods and isValid
			// treat as not set.
			if (advert.has("title"))				title = advert.getString("title");
			if (advert.has("id"))					id = advert.getString("id");
			
			if (advert.has("startDate"))			startDate = advert.getString("startDate");
			if (advert.has("endDate"))				endDate = advert.getString("endDate");
			if (advert.has("time"))					time = new AimAdvertTime(advert.getJSONObject("time"));
			if (advert.has("days"))					days = advert.getString("days");

			if (advert.has("imageUrl"))				imageUrl = advert.getString("imageUrl");
			if (advert.has("linkUrl"))				linkUrl = advert.getString("linkUrl");
			if (advert.has("videoUrl"))				videoUrl = advert.getString("videoUrl");
			if (advert.has("audioUrl"))				audioUrl = advert.getString("audioUrl");
			if (advert.has("displayTime"))			displayTime = advert.getString("displayTime");

			if (advert.has("minimumAdGap"))			minimumAdGap = advert.getString("minimumAdGap");
			if (advert.has("dailyThrottle"))		dailyThrottle = advert.getString("dailyThrottle");

			if (advert.has("trackingEvents"))
			{
				JSONArray array = advert.getJSONArray("trackingEvents");			
				trackingEvents = new ArrayList<AimAdvertTrackingEvent>();
				
				for(int c = 0; c < array.length(); c++)
				{
					trackingEvents.add(new AimAdvertTrackingEvent(array.getJSONObject(c)));
				}
			}
			
			if(advert.has("companion"))
			{
				companion = new AimAdvertCompanion(advert.getJSONObject("companion"));
			}
		}
		catch (Exception e)
		{
			
		}
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them; changing one side without
	 * the other shifts every later value.
	 */
	private AimAdvert(Parcel in)
	{
		title = in.readString();
		id = in.readString();
		
		startDate = in.readString();
		endDate = in.readString();
		time = in.readParcelable(AimAdvertTime.class.getClassLoader());
		days = in.readString();

		imageUrl = in.readString();
		linkUrl = in.readString();
		videoUrl = in.readString();
		audioUrl = in.readString();
		displayTime = in.readString();
		
		minimumAdGap = in.readString();
		dailyThrottle = in.readString();

		// A fresh list is created because readList adds into the list it is given.
		trackingEvents = new ArrayList<AimAdvertTrackingEvent>();
		in.readList(trackingEvents, AimAdvertTrackingEvent.class.getClassLoader());
		
		companion = in.readParcelable(AimAdvertCompanion.class.getClassLoader());
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getId() {
		return id;
	}

	public boolean hasImage()
	{
		// True for any non-null URL, including an empty string.
		if (imageUrl != null)	return true;
		else					return false;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	public boolean hasLink()
	{
		if (linkUrl != null)	return true;
		else					return false;
	}
	
	public String getLinkUrl() {
		return linkUrl;
	}
	
	public boolean hasVideo()
	{
		if (videoUrl != null)	return true;
		else					return false;
	}
	
	public String getVideoUrl() {
		return videoUrl;
	}
	
	public boolean hasAudio()
	{
		if (audioUrl != null)	return true;
		else					return false;
	}
	
	public String getAudioUrl() {
		return audioUrl;
	}
	
	public String getDisplayTime() {
		return displayTime;
	}

	public ArrayList<AimAdvertTrackingEvent> getTrackingEvents() {
		return trackingEvents;
	}

	public AimAdvertCompanion getCompanion() {
		return companion;
	}

	/**
	 * Android finds this static CREATOR field by name to rebuild adverts from a Parcel.
	 */
	public static final Parcelable.Creator<AimAdvert> CREATOR = new Parcelable.Creator<AimAdvert>()
	{
		public AimAdvert createFromParcel(Parcel in)
		{
			return new AimAdvert(in);
		}
		
		public AimAdvert[] newArray(int size)
		{
			return new AimAdvert[size];
		};
	};
	
	/**
	 * Returns true only when every check passes. account decides whether a pass is also recorded,
	 * so false gives a check with no side effects. Any unexpected exception is printed, and the
	 * result reached so far is returned.
	 */
	public boolean isValid(Settings prefsSettings, boolean account)
	{
		boolean valid = true;
		
		try
		{
			Date now = new Date();
			
			// E.g. 172,800,000 ms since the epoch gives day 2; the day number changes at midnight
			// UTC, not at local midnight.
			long todaysDate = now.getTime() / DAY_MS;
			// getLong returns -1 for a key never written, which the checks below read as no
			// earlier display.
			long totalAccountedToday = prefsSettings.getLong(id + "NoOfDisplaysToday");
			// Kept per advert, like its count.
			long lastDisplayDay = prefsSettings.getLong(id + "LastDisplayDay");
			
			/** Check the date **/
			/********************/
			SimpleDateFormat jsonDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
			// Dates must be UTC with a literal Z, e.g. 2020-01-01T00:00:00Z; a malformed date is
			// ignored and the checks below still run.
			jsonDateFormat.setTimeZone(TimeZone.getTimeZone("utc"));
		
			try
			{
				// A start date still in the future or an end date already past fails the advert,
				// and a null date sets no limit. If the start date fails to parse, the end date is
				// not checked.
				if (startDate != null && now.before(jsonDateFormat.parse(startDate)))
				{
					valid = false;
					Log.d(TAG, "now.before(startDate)");
				}
				if (endDate != null && now.after(jsonDateFormat.parse(endDate)))
				{
					valid = false;
					Log.d(TAG, "now.after(endDate)");
				}
			}
			catch (ParseException e)
			{
				Log.d(TAG, "ParseException: " + e.getMessage());
			}
			
			/** Check the time **/
			/********************/
			if (time != null && isTimeValid(time) == false)
			{
				// Only reached when a time window is set and the current time falls outside it.
				valid = false;
				Log.d(TAG, "isTimeValid(time) == false");
			}
			
			/** Check the day **/
			/********************/
			if (days != null && isDayValid(days) == false)
			{
				// Only reached when a day list is set and today is not in it.
				valid = false;
				Log.d(TAG, "isDayValid(days) == false");
			}
			

			/** Check minimum time between ad **/
			/****************/
			if (valid == true)
			{
				try
				{
					// Create the minimum period of time
					long min = DEFAULT_MINIMUM_AD_GAP;
					// A non-numeric gap throws here, and the catch leaves the advert valid.
					if (minimumAdGap != null)		min = Long.valueOf(minimumAdGap);

					// Stored in epoch seconds, matching the gap. E.g. with a last display at 1,000
					// s and a gap of 300, a call at 1,200 s fails because 1,200 < 1,300; from
					// 1,300 s on it passes.
					long lastDisplayTime = prefsSettings.getLong(id + "LastDisplayTime");

					//quick way to compare the current time with when they request the ad
					if (lastDisplayTime != -1 && (now.getTime() / 1000) < (lastDisplayTime + min))
					{
						valid = false;
						Log.d(TAG, "minimumAdGap == false");
					}
				}
				catch(Exception e)
				{
					// do nothing
				}
			}
			
			/** Check Throttle limit **/
			/*************************/
			if (valid == true)
			{
				try
				{
					int dailyThrottleMax = DEFAULT_DAILY_THROTTLE;
					// A non-numeric cap throws here and skips the throttle check entirely.
					if (dailyThrottle != null)	dailyThrottleMax = Integer.valueOf(dailyThrottle);

					// The stored count is used only if it was written today; a missing value or an
					// older day restarts the count at 0.
					if (totalAccountedToday == -1 || lastDisplayDay == -1 || lastDisplayDay != todaysDate)
						totalAccountedToday = 0;

					// Counts the display being asked about, so the cap applies after including it:
					// with a cap of 3 and 2 stored today, the count 3 passes; with 3 stored, 4
					// fails.
					totalAccountedToday++;

					if (totalAccountedToday > dailyThrottleMax)
					{
						valid = false;
						Log.d(TAG, "dailyThrottleMax == false");
					}
				}
				catch(Exception e)
				{
					// do nothing
				}
			}
			
			/** Account if valid **/
			/**********************/
			if (valid == true && account == true)
			{
				// Stored in epoch seconds to match the gap check, taken from a fresh Date rather
				// than now.
				prefsSettings.set(id + "LastDisplayTime", ((new Date()).getTime() / 1000));
				// The incremented count is stored, so this display counts toward today's cap.
				prefsSettings.set(id + "NoOfDisplaysToday", totalAccountedToday);
				prefsSettings.set(id + "LastDisplayDay", todaysDate);
				// save commits these values before returning, so the next isValid call reads them.
				prefsSettings.save();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		Log.d(TAG, "valid: " + valid);
		
		return valid;
	}
	
	/**
	 * Turns start and end into numbers by removing colons and compares the current time, formatted
	 * as HHmm, against them inclusively. E.g. "09:00" gives 900 and "17:30" gives 1730, so 14:05
	 * (1405) is inside. A missing or non-numeric start or end makes the check fail.
	 */
	private boolean isTimeValid(AimAdvertTime time)
	{
		boolean isTimeValid = false;
		
		try
		{
			SimpleDateFormat jsonTimeFormat = new SimpleDateFormat("HHmm", Locale.UK);
			
			int start = Integer.valueOf(time.getStart().replace(":", ""));
			int end = Integer.valueOf(time.getEnd().replace(":", ""));
			// The formatter uses the device's default time zone, unlike the UTC date checks in
			// isValid.
			int timeNow = Integer.valueOf(jsonTimeFormat.format(new Date()));
			
			if (timeNow >= start &&
				timeNow <= end)		isTimeValid = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return isTimeValid;
	}
	
	/**
	 * Passes when days contains the lowercase three-letter name of today's weekday, found by
	 * substring search in the device's default calendar. E.g. "mon,wed,fri" passes on Wednesday
	 * and fails on Tuesday, and "Mon" matches no day.
	 */
	private boolean isDayValid(String days)
	{
		boolean isDayValid = false;
		
		Calendar cal = Calendar.getInstance();
		int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		
		String day = null;
		
	    switch (dayOfWeek) {
		    case Calendar.SUNDAY: {
		        day = "sun";
		        break;
		    }
		    case Calendar.MONDAY: {
		        day = "mon";
		        break;
		    }
		    case Calendar.TUESDAY: {
		        day = "tue";
		        break;
		    }
		    case Calendar.WEDNESDAY: {
		        day = "wed";
		        break;
		    }
		    case Calendar.THURSDAY: {
		        day = "thu";
		        break;
		    }
		    case Calendar.FRIDAY: {
		        day = "fri";
		        break;
		    }
		    case Calendar.SATURDAY: {
		        day = "sat";
		        break;
		    }
		    default: {
		        // Do nothing
		    }
	    }
	    
	    if (days.contains(day))
	    {
	    	isDayValid = true;
	    }
		
		return isDayValid;
	}

	public int describeContents()
	{
		return 0;
	}

	/**
	 * This write order is what the Parcel constructor reads back; keep both in step.
	 */
	public void writeToParcel(Parcel out, int flags) 
	{
		out.writeString(title);
		out.writeString(id);
		
		out.writeString(startDate);
		out.writeString(endDate); 
		out.writeParcelable(time, flags); 
		out.writeString(days); 
		
		out.writeString(imageUrl);
		out.writeString(linkUrl);
		out.writeString(videoUrl);
		out.writeString(audioUrl);
		out.writeString(displayTime);
		
		out.writeString(minimumAdGap);
		out.writeString(dailyThrottle);
		
		out.writeList(trackingEvents);		
		out.writeParcelable(companion, flags);
	}
	
	@Override
	public String toString()
	{
		String string = "AimAdvert{title='" + title + "', id='" + id + "'" + "}";
		
		return string;
	}
}
