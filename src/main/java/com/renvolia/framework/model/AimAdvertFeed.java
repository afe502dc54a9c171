/*
 * Fetches a JSON advert feed, keeps its "adUnits" array, and decides which adverts may play now
 * using date, time-of-day, weekday, minimum-gap and daily-count rules. load downloads the feed and
 * falls back to a bundled resource on failure, and parseData stores the units and pushes them to
 * observers. Lookups by unit type or id filter adverts through the validity check without
 * recording plays. isAdvertValid with marking saves the display time and daily count in persisted
 * settings. requestAudio fetches an advert's audio through a second feed and forwards the
 * resulting file path, or null, to this feed's observers, so observers receive either a JSONArray
 * or a String.
 */
package com.renvolia.framework.model;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class AimAdvertFeed extends JSONFeed implements Observer {

    private static final long DEFAULT_MINIMUM_AD_GAP = 0; // DEFAULT_MINIMUM_AD_GAP between ads in seconds
    private static final int DEFAULT_DAILY_THROTTLE = 100; // DEFAULT_DAILY_THROTTLE number of plays per day
    /**
     * Milliseconds per day; dividing epoch milliseconds by this gives a UTC day number used to
     * reset the daily count.
     */
    private static final int DAY_MS = 1000 * 60 * 60 * 24;

    /**
     * Stays null until a feed parses, so every lookup returns null before then.
     */
    private JSONArray adUnits = null;

    private static final int AIM_ADVERT_CONNECTION_TIMEOUT_MS = 5000;
    private static final int AIM_ADVERT_READ_TIMEOUT_MS = 5000;

    private static final int AIM_ADVERT_AUDIO_CONNECTION_TIMEOUT_MS = 5000;
    private static final int AIM_ADVERT_AUDIO_READ_TIMEOUT_MS = 5000;

    private int advertCacheResourceId;

    /**
     * Reused for every audio request; update detaches from it after the first result.
     */
    private AudioFeed audioFeed = new AudioFeed();

    /**
     * Persisted under "AimAdvertSettings" with per-advert keys made of the advert id plus
     * LastDisplayTime, NoOfDisplaysToday or LastDisplayDay.
     */
    private Settings adSettings;

    public AimAdvertFeed() {
        super();
        // Created but not loaded here; the Context constructor or load reads the stored values.
        adSettings = new Settings();
        this.setConnectTimeout(AIM_ADVERT_CONNECTION_TIMEOUT_MS);
        this.setReadTimeout(AIM_ADVERT_READ_TIMEOUT_MS);
    }

    public AimAdvertFeed(Context context) {
        this();

        adSettings.load(context, "AimAdvertSettings");
    }

    @Override
    public void parseData(JSONObject jsonObject) {

        try {
            // A feed without "adUnits" is only logged, leaving the previous units in place and
            // observers unnotified.
            adUnits = jsonObject.getJSONArray("adUnits");

            setChanged();
            notifyObservers(adUnits);
        } catch (JSONException e) {
            Log.e("AD", "JSONException: " + e.getMessage());
        }
    }

    @Override
    public void handleError(int error) {
        // Relies on the context and resource id recorded by load, so load must have run first.
        loadFromResourceSingleThread(context, advertCacheResourceId);
    }

    /**
     * Returns true whether the network load succeeded or the bundled resource was used instead.
     */
    public boolean load(Context context, String url, int cacheResourceId) {

        adSettings.load(context, "AimAdvertSettings");
        this.context = context;
        advertCacheResourceId = cacheResourceId;

        setUpdateInterval(-1);
        setMaxLoadErrors(0);
        setCache(context, true);

        setHostType("advertHost");
        setUrl(url);

        boolean succeeded = load();

        if (!succeeded) {
            loadFromResourceSingleThread(context, cacheResourceId);
        }

        return true;
    }

    /**
     * @param adType The ad type of the desired adverts
     */
    public JSONArray getAdvertsByType(String adType) {

        if (adType != null && adUnits != null) {
            for (int i = 0; i < adUnits.length(); ++i) {
                try {
                    // Only the first unit with a matching type is used, and its filtered adverts
                    // are returned even if empty; units lacking a type are skipped through the
                    // caught exception.
                    if (adUnits.getJSONObject(i).getString("type").equals(adType)) {
                        return getValidAds(adUnits.getJSONObject(i).getJSONArray("adverts"));
                    }
                } catch (JSONException e) {
                }

            }
        }
        return null;
    }

    public JSONObject getRandomAdvertByType(String adType) {

        if (adType != null && adUnits != null) {
            for (int i = 0; i < adUnits.length(); i++) {
                try {
                    if (adUnits.getJSONObject(i).getString("type").equals(adType)) {
                        JSONArray adverts = getValidAds(adUnits.getJSONObject(i).getJSONArray(
                                "adverts"));

                        // Unlike getAdvertsByType, a matching unit with no playable adverts does
                        // not end the search, so a later unit of the same type can still supply
                        // one.
                        if (adverts != null && adverts.length() > 0) {
                            if (adverts.length() == 1)
                                return adverts.getJSONObject(0);

                            Random r = new Random();
                            // Example: three valid adverts give an index from 0 to 2, each equally
                            // likely.
                            int randomPos = r.nextInt(adverts.length());
                            return adverts.getJSONObject(randomPos);
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }

        return null;
    }

    public JSONArray getAdvertsById(String adId) {

        if (adId != null && adUnits != null) {
            for (int i = 0; i < adUnits.length(); ++i) {
                try {
                    if (adUnits.getJSONObject(i).getString("id").equals(adId)) {
                        return getValidAds(adUnits.getJSONObject(i).getJSONArray("adverts"));
                    }
                } catch (JSONException e) {
                }

            }
        }
        return null;
    }

    public JSONObject getRandomAdvertById(String adId) {

        if (adId != null && adUnits != null) {
            for (int i = 0; i < adUnits.length(); i++) {
                try {
                    // Same selection as getRandomAdvertByType, keyed on the unit id instead of its
                    // type.
                    if (adUnits.getJSONObject(i).getString("id").equals(adId)) {
                        JSONArray adverts = getValidAds(adUnits.getJSONObject(i).getJSONArray(
                                "adverts"));

                        if (adverts != null && adverts.length() > 0) {
                            if (adverts.length() == 1)
                                return adverts.getJSONObject(0);

                            Random r = new Random();
                            int randomPos = r.nextInt(adverts.length());
                            return adverts.getJSONObject(randomPos);
                        }
                    }
                } catch (JSONException e) {
                }
            }
        }

        return null;
    }

    private void setAdvertDisplayTime(JSONObject advert) {

        // Once an advert plays single units wait can take effect
        if (advert != null) {
            try {
                String id = advert.getString("id");

                // Stored in seconds, the same unit as minimumAdGap, so the gap check can compare
                // the two directly.
                adSettings.set(id + "LastDisplayTime", new Date().getTime() / 1000);
                adSettings.save();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans adArray for any valid ads
     * 
     * @return array of the valid ads, empty if there are none
     */
    public JSONArray getValidAds(JSONArray adArray) {

        JSONArray validAds = new JSONArray();

        if (adArray != null && adArray.length() > 0) {
            for (int i = 0; i < adArray.length(); ++i) {
                try {
                    JSONObject advert = adArray.getJSONObject(i);

                    // Passes false so that building lists does not count as a display; only
                    // isAdvertValid(advert) records one. Entries that are not objects are logged
                    // and left out.
                    if (isAdvertValid(advert, false))
                        validAds.put(advert);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return validAds;
    }

    /**
     * Checks if the ad should be included in playout Also sets advert display time if advert is valid
     */
    public boolean isAdvertValid(JSONObject advert) {
        // The marking variant; calling it once per playback keeps the gap and daily count
        // accurate.
        return isAdvertValid(advert, true);
    }

    public boolean isAdvertValid(JSONObject advert, boolean markAsPlayed) {

        // Starts true, so a null advert, or one with none of the optional rules, counts as valid.
        boolean valid = true;

        if (advert != null) {
            try {
                Date now = new Date();
                String id = advert.getString("id");

                // The code treats -1 from these lookups as no stored value.
                long numberOfDisplaysToday = adSettings.getLong(id + "NoOfDisplaysToday");
                // Kept per advert, like its count.
                long lastSavedDay = adSettings.getLong(id + "LastDisplayDay");
                long currentDay = now.getTime() / DAY_MS;

                // Time and start/end date validation
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'",
                        Locale.UK);
                // Start and end dates are compared as UTC instants; a missing field skips only
                // that check, and a malformed one is ignored.
                sdf.setTimeZone(TimeZone.getTimeZone("utc"));

                try {

                    String startDate = advert.optString("startDate", null);
                    String endDate = advert.optString("endDate", null);

                    // An advert is playable at its exact start and end instants, because only
                    // times strictly earlier or later fail.
                    if (startDate != null && now.before(sdf.parse(startDate)))
                        valid = false;

                    if (endDate != null && now.after(sdf.parse(endDate)))
                        valid = false;
                } catch (ParseException e) {
                }

                try {

                    JSONObject timeJSON = advert.getJSONObject("time");
                    // A missing "time" object throws and is skipped, so only windows that are
                    // present are enforced.
                    if (timeJSON != null && !isTimeValid(timeJSON))
                        valid = false;
                } catch (JSONException e) {
                }

                try {
                    String daysJSON = advert.getString("days");
                    // Matching is by substring, so "days" can be any text that contains
                    // three-letter codes such as "mon,wed,fri".
                    if (daysJSON != null && !isDayValid(daysJSON))
                        valid = false;
                } catch (JSONException e) {
                }

                // We want to increment the number of displays (and save it), but we need to check the total is in throttle
                if (valid) {
                    // Exclude ads that have been played too recently
                    try {
                        // The gap is in seconds. Example: last display at 1000 s, a gap of 300 and
                        // now at 1200 s gives 1200 < 1300, so the advert stays excluded until 1300
                        // s.
                        long minimumAdvertGap = (advert.has("minimumAdGap")) ? Long
                                .valueOf(advert.getString("minimumAdGap")) : DEFAULT_MINIMUM_AD_GAP;

                        long lastDisplayTime = adSettings.getLong(id + "LastDisplayTime");

                        if (lastDisplayTime != -1
                                && now.getTime() / 1000 < lastDisplayTime + minimumAdvertGap)
                            valid = false;
                    } catch (Exception e) {
                    }
                }

                if (valid) {
                    // Daily throttle exclusion period
                    try {
                        int dailyThrottle = (advert.has("dailyThrottle")) ? Integer.valueOf(advert
                                .getString("dailyThrottle")) : DEFAULT_DAILY_THROTTLE;

                        // The stored count carries over only when it was saved on the same UTC
                        // day; otherwise counting restarts from zero.
                        numberOfDisplaysToday = (numberOfDisplaysToday == -1
                                || lastSavedDay == -1 || lastSavedDay != currentDay) ? 0
                                : numberOfDisplaysToday;
                        // The count includes the display being checked. Example: 3 plays today
                        // with a throttle of 3 becomes 4 > 3, so the advert is excluded; with 2
                        // plays it becomes 3 and passes.
                        numberOfDisplaysToday++; // Need to increment for today

                        if (numberOfDisplaysToday > dailyThrottle)
                            valid = false;
                    } catch (Exception e) {
                    }
                }

                // Only a marking call that passed every check records the display, saving the
                // incremented count computed above.
                if (valid && markAsPlayed) {
                    // Record the display time and today's display count
                    setAdvertDisplayTime(advert);

                    adSettings.set(id + "NoOfDisplaysToday", numberOfDisplaysToday);
                    adSettings.set(id + "LastDisplayDay", currentDay);
                    adSettings.save();
                }
            } catch (Exception e) {
                // A failure outside the inner handlers, such as a missing "id", is logged and
                // leaves valid as it stood, which is still true if no rule had failed.
                e.printStackTrace();
            }
        }

        return valid;
    }

    private boolean isTimeValid(JSONObject timeJSON) {

        boolean valid = false;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("HHmm", Locale.UK);
            // Colons are stripped, so "08:30" reads as 830 and compares with the current local
            // time formatted the same way, such as 09:15 as 915.
            int startTime = Integer.valueOf(timeJSON.getString("start").replace(":", ""));
            int endTime = Integer.valueOf(timeJSON.getString("end").replace(":", ""));
            int currentTime = Integer.valueOf(sdf.format(new Date()));

            // Both ends are inclusive, and a window whose end is earlier than its start matches no
            // time. Any parse failure leaves the result false.
            valid = currentTime >= startTime && currentTime <= endTime;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return valid;
    }

    private boolean isDayValid(String daysJSON) {

        String dayString = null;
        Calendar cal = Calendar.getInstance();

        // Uses the device's default time zone, unlike the UTC day number used for the daily count.
        switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                dayString = "mon";
                break;
            case Calendar.TUESDAY:
                dayString = "tue";
                break;
            case Calendar.WEDNESDAY:
                dayString = "wed";
                break;
            case Calendar.THURSDAY:
                dayString = "thu";
                break;
            case Calendar.FRIDAY:
                dayString = "fri";
                break;
            case Calendar.SATURDAY:
                dayString = "sat";
                break;
            case Calendar.SUNDAY:
                dayString = "sun";
                break;
        }

        return daysJSON.contains(dayString);
    }

    public void requestAudio(String audioUrl) {

        // Stops any earlier audio fetch before reusing the same feed with the new URL.
        audioFeed.stopFeed();
        audioFeed.setUrl(audioUrl);
        audioFeed.setMaxLoadErrors(0);
        audioFeed.setUpdateInterval(-1);
        audioFeed.setConnectTimeout(AIM_ADVERT_AUDIO_CONNECTION_TIMEOUT_MS);
        audioFeed.setReadTimeout(AIM_ADVERT_AUDIO_READ_TIMEOUT_MS);
        // Registered for each request and removed in update, so each request produces one
        // notification.
        audioFeed.addObserver(this);
        audioFeed.setCache(context, true);
        audioFeed.startFeed();
    }

    @Override
    public void update(Observable observable, Object data) {

        if (observable == audioFeed) {
            audioFeed.deleteObserver(this);

            // Anything other than a String path is forwarded as null, so observers can treat it as
            // a failed fetch.
            if (data.getClass() == String.class) {
                String audioFilePath = (String) data;
                setChanged();
                notifyObservers(audioFilePath);
            } else {
                Log.e("AD", "Failed to get audio path from cached file...");
                setChanged();
                notifyObservers(null);
            }
        }
    }
}
