/*
 * Tests AimAdvert.isValid against the feed's advert Settings for start and end dates, hour
 * windows, weekdays, minimum gap and daily throttle. Dates are built in UTC relative to now. The
 * day and hour windows are taken from the current clock, so cases meant to fail always fall
 * outside them. A second argument of true counts the check as a display, stored in the settings;
 * false only checks, as the unaccounted case shows.
 */
package com.renvolia.framework.model.okhttp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renvolia.framework.model.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AdvertsTest {

    private static String utc(long time) {
        // The literal Z and the UTC zone make the string mean the same instant whatever the
        // device's zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.UK);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static AimAdvert advert(String json) throws Exception {
        return new AimAdvert(new JSONObject(json));
    }

    @Test
    public void advertsAreChosenByDatesHoursDaysGapAndDailyThrottle() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        AimAdvertFeed feed = new AimAdvertFeed(context);
        long now = System.currentTimeMillis();
        String[] dayNames = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
        // DAY_OF_WEEK runs from 1 for Sunday, so subtracting one indexes dayNames.
        String today = dayNames[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        StringBuilder otherDays = new StringBuilder();
        // The six days other than today, comma-separated with a trailing comma.
        for (String day : dayNames) if (!day.equals(today)) otherDays.append(day).append(',');
        boolean morning = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12;
        // Chooses a window without the current hour. Before noon it uses 13:00 to 23:59; from noon
        // it uses 00:00 to 11:00, so 12:30 and 23:59 are both excluded.
        String otherHours = morning ? "{\"start\":\"13:00\",\"end\":\"23:59\"}" : "{\"start\":\"00:00\",\"end\":\"11:00\"}";

        // One Settings object backs every check below, so gap times and display counts carry from
        // one call to the next.
        Settings settings = feed.adSettings;
        assertFalse(advert("{\"id\":\"expired\",\"endDate\":\"" + utc(now - 86_400_000) + "\"}").isValid(settings, true));
        assertFalse(advert("{\"id\":\"future\",\"startDate\":\"" + utc(now + 86_400_000) + "\"}").isValid(settings, true));
        assertFalse(advert("{\"id\":\"hours\",\"time\":" + otherHours + "}").isValid(settings, true));
        assertFalse(advert("{\"id\":\"days\",\"days\":\"" + otherDays + "\"}").isValid(settings, true));
        // The in-range advert is checked with false, so it records no display.
        assertTrue(advert("{\"id\":\"now\",\"startDate\":\"" + utc(now - 60_000) + "\",\"endDate\":\"" + utc(now + 60_000)
                + "\",\"time\":{\"start\":\"00:00\",\"end\":\"23:59\"},\"days\":\"" + today + "\"}").isValid(settings, false));

        // a gap of an hour: shown once, then refused
        AimAdvert gap = advert("{\"id\":\"gap\",\"minimumAdGap\":\"3600\"}");
        assertTrue(gap.isValid(settings, true));
        // The first accounted call recorded a display, so a second call within 3600 seconds is
        // refused.
        assertFalse(gap.isValid(settings, true));

        // two a day
        AimAdvert throttled = advert("{\"id\":\"throttled\",\"dailyThrottle\":\"2\"}");
        assertTrue(throttled.isValid(settings, true));
        assertTrue(throttled.isValid(settings, true));
        assertFalse(throttled.isValid(settings, true));
        // a check that doesn't account leaves the counts alone
        AimAdvert unaccounted = advert("{\"id\":\"unaccounted\",\"dailyThrottle\":\"1\"}");
        assertTrue(unaccounted.isValid(settings, false));
        assertTrue(unaccounted.isValid(settings, true));
        assertFalse(unaccounted.isValid(settings, true));

        // the counts are kept in the advert settings
        assertEquals(2, new Settings() {{ load(context, "AimAdvertSettings"); }}.getLong("throttledNoOfDisplaysToday"));

        // capped yesterday, and another advert shown first today: today's count starts again
        settings.set("cappedNoOfDisplaysToday", 1L);
        // Dividing the epoch milliseconds by 86400000 gives a UTC day number, so minus one is
        // yesterday. For example, 1.5 days after the epoch gives day 1, and yesterday is day 0.
        settings.set("cappedLastDisplayDay", now / 86_400_000L - 1);
        assertTrue(advert("{\"id\":\"first\"}").isValid(settings, true));
        assertTrue(advert("{\"id\":\"capped\",\"dailyThrottle\":\"1\"}").isValid(settings, true));

        // a malformed date leaves the other checks in force
        assertFalse(advert("{\"id\":\"badDate\",\"startDate\":\"soon\",\"days\":\"" + otherDays + "\"}").isValid(settings, true));
        // The feed's own JSON check likewise keeps the days rule in force despite the bad start
        // date.
        assertFalse(feed.isAdvertValid(new JSONObject("{\"id\":\"feedBadDate\",\"startDate\":\"soon\",\"endDate\":\"" + utc(now + 60_000)
                + "\",\"days\":\"" + otherDays + "\"}")));
        // an end date alone is checked
        assertFalse(feed.isAdvertValid(new JSONObject("{\"id\":\"feedExpired\",\"endDate\":\"" + utc(now - 86_400_000) + "\"}")));
    }
}
