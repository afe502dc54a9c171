/*
 * Loads an advert feed as JSON through the JSONFeed base class, keeps its "adUnits" both as the
 * raw array and as a list of AimAdvertAdUnit objects, and passes the raw array to observers. When
 * loading fails, it calls loadFromResourceSingleThread with the resource id given to load.
 * isAdvertValid decides whether an advert may be shown now from its date range, time of day,
 * weekdays, minimum gap and daily limit. The per-advert counters it checks and records live in the
 * Settings store named "AimAdvertSettings". requestAudio fetches advert audio through an
 * AudioFeed, observes it, and relays the resulting file path, or null, to this feed's observers.
 */
package com.renvolia.framework.model.okhttp3;

import android.content.Context;
import android.util.Log;

import com.renvolia.framework.model.AudioFeed;
import com.renvolia.framework.model.JSONFeed;
import com.renvolia.framework.model.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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

@SuppressWarnings("JavaDoc")
public class AimAdvertFeed extends JSONFeed implements Observer {

    /**
     * Raw array kept for the deprecated lookups; it stays null until a parse succeeds, and every
     * lookup returns null while it is.
     */
    private JSONArray adUnitsJSON = null;
    /**
     * Cleared and refilled in place on each parse, so a list returned earlier by getAdUnits shows
     * the newer data.
     */
    private ArrayList<AimAdvertAdUnit> adUnits = new ArrayList<>();

    /**
     * One instance is reused for every audio request and stopped before each new one.
     */
    private AudioFeed audioFeed = new AudioFeed();

    /**
     * Audio timeouts start at 5000 ms and are copied into audioFeed on each requestAudio call, so
     * a setter change applies from the next request.
     */
    private int aimAdvertAudioConnectTimeout = AimAdvertFeed.AIM_ADVERT_AUDIO_CONNECTION_TIMEOUT_MS;
    private int aimAdvertAudioReadTimeout = AimAdvertFeed.AIM_ADVERT_AUDIO_READ_TIMEOUT_MS;
    private int aimAdvertAudioLoadTimeout = AimAdvertFeed.AIM_ADVERT_AUDIO_LOAD_TIMEOUT_MS;

    /**
     * Holds keys built from the advert id plus "LastDisplayTime", "NoOfDisplaysToday" and
     * "LastDisplayDay".
     */
    @SuppressWarnings("WeakerAccess")
    public Settings adSettings = new Settings();

    /**
     * Only load with a resource id sets this; handleError passes it on for the fallback.
     */
    private int advertCacheResourceId;

    /**
     * Affects only the audio request, not the feed request, and applies from the next
     * requestAudio.
     */
    @SuppressWarnings("WeakerAccess")
    public void setAimAdvertAudioConnectTimeout(int timeoutMs) {
        aimAdvertAudioConnectTimeout = timeoutMs;
    }

    @SuppressWarnings("WeakerAccess")
    public void setAimAdvertAudioReadTimeout(int timeoutMs) {
        aimAdvertAudioReadTimeout = timeoutMs;
    }

    @SuppressWarnings("WeakerAccess")
    public void setAimAdvertAudioLoadTimeout(int timeoutMs) {
        aimAdvertAudioLoadTimeout = timeoutMs;
    }

    public AimAdvertFeed() {
        super();
        // The feed request itself uses shorter 3000 ms timeouts than the audio request.
        setConnectTimeout(AimAdvertFeed.AIM_ADVERT_CONNECTION_TIMEOUT_MS);
        setReadTimeout(AimAdvertFeed.AIM_ADVERT_READ_TIMEOUT_MS);
        setLoadTimeout(AimAdvertFeed.AIM_ADVERT_LOAD_TIMEOUT_MS);
    }

    @SuppressWarnings("WeakerAccess")
    public AimAdvertFeed(Context context) {
        this();
        adSettings.load(context, "AimAdvertSettings");
    }

    @SuppressWarnings({"FieldCanBeLocal", "ConstantConditions"})
    private final static String TAG = "AimAdvertFeed";

    /**
     * If "adUnits" is missing, the exception is logged and observers are not notified, so earlier
     * data stays in place.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public void parseData(JSONObject data) {
        try {
            adUnitsJSON = data.getJSONArray("adUnits");
            // Reads the same "adUnits" key again to fill the typed list before observers are told.
            parseAdUnits(data);
            setChanged();
            notifyObservers(adUnitsJSON);
        } catch (JSONException e) {
            Log.e("AD", "JSONException: " + e.getMessage());
        }
    }

    /**
     * The error code is ignored; any error leads to the fallback with the context and resource id
     * stored by init or load.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public void handleError(int errorCode) {
        loadFromResourceSingleThread(context, advertCacheResourceId);
    }

    /**
     * Applies the same feed settings as load but sets neither a URL nor a fallback resource id.
     */
    @SuppressWarnings("Ignore")
    public void init(Context context) {
        adSettings.load(context, "AimAdvertSettings");

        this.context = context;
        setUpdateInterval(-1);
        setMaxLoadErrors(0);
        setCache(context, true);
        setHostType("advertHost");
    }

    /**
     * Returns true on both paths, so the caller cannot tell a network load from the fallback.
     */
    @SuppressWarnings("Ignore")
    public boolean load(Context context, String feedUrl, int advertCacheResourceId) {
        adSettings.load(context, "AimAdvertSettings");

        this.context = context;
        this.advertCacheResourceId = advertCacheResourceId;
        setUpdateInterval(-1);
        setMaxLoadErrors(0);
        setCache(context, true);
        setHostType("advertHost");
        setUrl(feedUrl);
        // When load() returns false, the fallback is called here on the caller's thread.
        if (load()) return true;
        else loadFromResourceSingleThread(context, advertCacheResourceId);
        return true;
    }

    /**
     * Clearing comes first, so a failure partway keeps only the units built before it; errors from
     * the AimAdvertAdUnit constructor are also caught.
     */
    private void parseAdUnits(JSONObject data) {
        try {
            JSONArray jsonAdUnits = data.getJSONArray("adUnits");
            adUnits.clear();
            for (int i = 0; i < jsonAdUnits.length(); i++) adUnits.add(new AimAdvertAdUnit(jsonAdUnits.getJSONObject(i)));
        } catch (Exception e) {
            Log.d(AimAdvertFeed.TAG, "Exception: " + e.getMessage());
        }
    }

    @SuppressWarnings("WeakerAccess")
    public ArrayList<AimAdvertAdUnit> getAdUnits() {
        return adUnits;
    }

    /**
     * Uses the first unit whose "type" matches; a unit without a "type" is skipped. It returns
     * null when no unit matches, and an empty array when one matches but none of its adverts pass.
     */
    @Deprecated
    @SuppressWarnings("Ignore")
    public JSONArray getAdvertsByType(String type) {
        if (type != null && adUnitsJSON != null)
            for (int i = 0; i < adUnitsJSON.length(); i++)
                try {
                    if (adUnitsJSON.getJSONObject(i).getString("type").equals(type))
                        return getValidAds(adUnitsJSON.getJSONObject(i).getJSONArray("adverts"));
                } catch (JSONException e) {
                    // Ignore
                }
        return null;
    }

    /**
     * A matching unit with no valid adverts does not end the search; later units of the same type
     * are tried. The pick records nothing.
     */
    @SuppressWarnings("WeakerAccess")
    @Deprecated
    public JSONObject getRandomAdvertByType(String type) {
        if (type != null && adUnitsJSON != null)
            for (int i = 0; i < adUnitsJSON.length(); i++)
                try {
                    if (adUnitsJSON.getJSONObject(i).getString("type").equals(type)) {
                        JSONArray as = getValidAds(adUnitsJSON.getJSONObject(i).getJSONArray("adverts"));
                        if (as != null && as.length() > 0)
                            if (as.length() == 1) return as.getJSONObject(0);
                            else return as.getJSONObject(new Random().nextInt(as.length()));
                    }
                } catch (JSONException e) {
                    // Ignore
                }
        return null;
    }

    /**
     * Same lookup as by type, keyed on each unit's "id".
     */
    @SuppressWarnings("WeakerAccess")
    @Deprecated
    public JSONArray getAdvertsById(String id) {
        if (id != null && adUnitsJSON != null)
            for (int i = 0; i < adUnitsJSON.length(); i++)
                try {
                    if (adUnitsJSON.getJSONObject(i).getString("id").equals(id))
                        return getValidAds(adUnitsJSON.getJSONObject(i).getJSONArray("adverts"));
                } catch (JSONException e) {
                    // Ignore
                }
        return null;
    }

    @SuppressWarnings("WeakerAccess")
    @Deprecated
    public JSONObject getRandomAdvertById(String id) {
        if (id != null && adUnitsJSON != null)
            for (int i = 0; i < adUnitsJSON.length(); i++)
                try {
                    if (adUnitsJSON.getJSONObject(i).getString("id").equals(id)) {
                        JSONArray as = getValidAds(adUnitsJSON.getJSONObject(i).getJSONArray("adverts"));
                        if (as != null && as.length() > 0)
                            if (as.length() == 1) return as.getJSONObject(0);
                            else return as.getJSONObject(new Random().nextInt(as.length()));
                    }
                } catch (JSONException e) {
                    // Ignore
                }
        return null;
    }

    /**
     * Checks with record false, so filtering leaves the counters untouched; entries that are not
     * objects are skipped. Null or empty input gives an empty array, not null.
     */
    @Deprecated
    @SuppressWarnings("WeakerAccess")
    public JSONArray getValidAds(JSONArray ads) {
        JSONArray validAds = new JSONArray();
        if (ads != null && ads.length() > 0)
            for (int a = 0; a < ads.length(); a++)
                try {
                    JSONObject ad = ads.getJSONObject(a);
                    if (isAdvertValid(ad, false)) validAds.put(ad);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        return validAds;
    }

    /**
     * Stores whole seconds since the epoch and saves straight away.
     */
    private void setAdvertDisplayTime(JSONObject adObject) {
        if (adObject != null)
            try {
                String id = adObject.getString("id");
                adSettings.set(id + "LastDisplayTime", (new Date().getTime() / 1000L));
                adSettings.save();
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    /**
     * This form records the display when the advert passes.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isAdvertValid(JSONObject adObject) {
        return isAdvertValid(adObject, true);
    }

    /**
     * A null advert, or one without "id", returns true and records nothing, because the outer
     * catch keeps the initial true.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isAdvertValid(JSONObject adObject, boolean record) {

        boolean isAdValid = true;

        if (adObject != null) try {

            Date date = new Date();

            // Get general values
            String id = adObject.getString("id");

            // Get current values
            long noOfDisplaysToday = adSettings.getLong(id + "NoOfDisplaysToday");
            // A stored value of -1 is read below as "never recorded".
            long lastDisplayDay = adSettings.getLong(id + "LastDisplayDay");

            // Current day number since the epoch
            long currentDay = date.getTime() / AimAdvertFeed.DAY_MS;

            // Start/End Date
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
            sdf.setTimeZone(TimeZone.getTimeZone("utc")); // This has to be set in order to force UTC
            try {
                // A missing key gives null, so only that bound's check is skipped.
                String startDate = adObject.optString("startDate", null);
                String endDate = adObject.optString("endDate", null);

                // A missing date skips only its own check; a malformed one is ignored and the
                // checks below still run.
                if (startDate != null && date.before(sdf.parse(startDate))) isAdValid = false;
                if (endDate != null && date.after(sdf.parse(endDate))) isAdValid = false;
            } catch (ParseException e) {
                // Ignore
            }

            // Time
            try {
                // A missing "time" object throws and skips the time check.
                JSONObject time = adObject.getJSONObject("time");
                if (time != null && !isTimeValid(time)) isAdValid = false;
            } catch (JSONException e) {
                // Ignore
            }

            // Days
            try {
                // Days are matched as substrings, so "mon,wed" or "monday" both pass on a Monday.
                String days = adObject.getString("days");
                if (days != null && !isDayValid(days)) isAdValid = false;
            } catch (JSONException e) {
                // Ignore
            }

            // Returning here, before the gap and daily-limit checks, means a failed schedule never
            // touches the counters.
            if (!isAdValid) return false;

            // Check minimum ad gap
            try {
                long minimumAdGap = AimAdvertFeed.DEFAULT_MINIMUM_AD_GAP;
                // The gap is in seconds. With a gap of 300 and a last display at second 1000, the
                // advert fails until second 1300. A non-numeric value throws, and the gap check is
                // skipped.
                if (adObject.has("minimumAdGap")) minimumAdGap = Long.valueOf(adObject.getString("minimumAdGap"));

                long lastDisplayTime = adSettings.getLong(id + "LastDisplayTime");
                if (lastDisplayTime != -1 && ((date.getTime() / 1000L) < (lastDisplayTime + minimumAdGap))) isAdValid = false;
            } catch (Exception e) {
                // Ignore
            }
            if (!isAdValid) return false;

            // Handle the daily throttle
            try {
                // Example: limit 3, two displays stored for today. The count becomes 3, which does
                // not exceed 3, so the advert passes and 3 is stored. The next call gives 4 and
                // fails. On a new day the count restarts and becomes 1.
                int dailyThrottle = AimAdvertFeed.DEFAULT_DAILY_THROTTLE;
                // A non-numeric limit throws before the reset and increment, so the check is
                // skipped and the old count is what gets recorded.
                if (adObject.has("dailyThrottle")) dailyThrottle = Integer.valueOf(adObject.getString("dailyThrottle"));

                // The day is kept per advert, like its count.
                if (noOfDisplaysToday == -1 || lastDisplayDay == -1 || lastDisplayDay != currentDay) // It's a new day
                    noOfDisplaysToday = 0;

                // Check it against the limit
                if ((++noOfDisplaysToday) > dailyThrottle) isAdValid = false;
            } catch (Exception e) {
                // Ignore
            }
            // On failure the incremented count is discarded and nothing is stored.
            if (!isAdValid) return false;

            // setAdvertDisplayTime saves on its own, then the count and day are written and saved
            // together.
            if (record) try {
                // Now store all the updated values

                // Last display time
                setAdvertDisplayTime(adObject);

                // No of displays today
                adSettings.set(id + "NoOfDisplaysToday", noOfDisplaysToday);

                // Store last displayed day
                adSettings.set(id + "LastDisplayDay", currentDay);

                // Save it all at once
                adSettings.save();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return isAdValid;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isAdValid;
    }

    /**
     * "09:30" becomes 930 and "17:00" becomes 1700. The current time is formatted in the device's
     * default zone, so 14:15 gives 1415 and passes; both ends are inclusive. Any parse failure
     * returns false and makes the advert invalid.
     */
    private boolean isTimeValid(JSONObject time) {
        boolean isTimeValid = false;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("HHmm", Locale.UK);
            int start = Integer.valueOf(time.getString("start").replace(":", ""));
            int end = Integer.valueOf(time.getString("end").replace(":", ""));
            int now = Integer.valueOf(formatter.format(new Date()));
            if (now >= start && now <= end) isTimeValid = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTimeValid;
    }

    /**
     * Uses the device's local weekday. The lowercase three-letter match is case-sensitive, so
     * "Mon" does not match.
     */
    private boolean isDayValid(String days) {
        String curDay = null;
        switch (Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                curDay = "sun";
                break;
            case Calendar.MONDAY:
                curDay = "mon";
                break;
            case Calendar.TUESDAY:
                curDay = "tue";
                break;
            case Calendar.WEDNESDAY:
                curDay = "wed";
                break;
            case Calendar.THURSDAY:
                curDay = "thu";
                break;
            case Calendar.FRIDAY:
                curDay = "fri";
                break;
            case Calendar.SATURDAY:
                curDay = "sat";
                break;
        }
        return days.contains(curDay);
    }

    public void requestAudio(String url) {

        Log.d(AimAdvertFeed.TAG, "requestAudio(" + url + ")");

        // Stops any earlier request before the shared feed is set up again.
        audioFeed.stopFeed();

        // Without a context, the URL itself is passed straight to observers instead of a cached
        // path.
        if (context != null) {
            audioFeed.setUrl(url);
            audioFeed.setMaxLoadErrors(0);
            audioFeed.setUpdateInterval(-1);
            audioFeed.setConnectTimeout(aimAdvertAudioConnectTimeout);
            audioFeed.setReadTimeout(aimAdvertAudioReadTimeout);
            audioFeed.setLoadTimeout(aimAdvertAudioLoadTimeout);
            // Added on every request; update removes it after the first notification, so each
            // request relays one result.
            audioFeed.addObserver(this);
            audioFeed.setCache(context, true);
            audioFeed.startFeed();
        } else {
            setChanged();
            notifyObservers(url);
        }
    }

    /**
     * Notifications from any other observable are ignored.
     */
    @Override
    public void update(Observable o, Object arg) {

        if (o == audioFeed) {
            Log.d(AimAdvertFeed.TAG, "observable == audioFeed");

            // Detaching before relaying keeps later notifications from the reused feed silent
            // until the next requestAudio.
            audioFeed.deleteObserver(this);

            // Only a String counts as a file path; any other value is relayed as null.
            if (arg.getClass() == String.class) {
                String audioFilePath = (String) arg;
                setChanged();
                notifyObservers(audioFilePath);
            } else {
                Log.e(AimAdvertFeed.TAG, "Failed to get audio path from cached file...");
                setChanged();
                notifyObservers(null);
            }
        }
    }

    /**
     * Milliseconds per day; dividing epoch time by it gives a UTC day number, so a new day starts
     * at UTC midnight, not local midnight.
     */
    private static final int DAY_MS = 86400000;
    /**
     * Up to 100 displays per advert per day when the advert sets no limit.
     */
    private static final int DEFAULT_DAILY_THROTTLE = 100;
    /**
     * A zero gap fails only if the clock is now earlier than the recorded last display.
     */
    private static final long DEFAULT_MINIMUM_AD_GAP = 0;

    private static final int AIM_ADVERT_CONNECTION_TIMEOUT_MS = 3000;
    private static final int AIM_ADVERT_READ_TIMEOUT_MS = 3000;
    private static final int AIM_ADVERT_LOAD_TIMEOUT_MS = 3000;

    private static final int AIM_ADVERT_AUDIO_CONNECTION_TIMEOUT_MS = 5000;
    private static final int AIM_ADVERT_AUDIO_READ_TIMEOUT_MS = 5000;
    private static final int AIM_ADVERT_AUDIO_LOAD_TIMEOUT_MS = 5000;
}
