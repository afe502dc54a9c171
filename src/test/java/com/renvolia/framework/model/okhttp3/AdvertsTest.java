package com.renvolia.framework.model.okhttp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import com.renvolia.framework.model.DynamicHostManager;
import com.renvolia.framework.model.Settings;
import com.renvolia.testing.LocalServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdvertsTest {

    private static String utc(long time) {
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
        String today = dayNames[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        StringBuilder otherDays = new StringBuilder();
        for (String day : dayNames) if (!day.equals(today)) otherDays.append(day).append(',');
        boolean morning = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12;
        String otherHours = morning ? "{\"start\":\"13:00\",\"end\":\"23:59\"}" : "{\"start\":\"00:00\",\"end\":\"11:00\"}";

        Settings settings = feed.adSettings;
        assertFalse(advert("{\"id\":\"expired\",\"endDate\":\"" + utc(now - 86_400_000) + "\"}").isValid(settings, true));
        assertFalse(advert("{\"id\":\"future\",\"startDate\":\"" + utc(now + 86_400_000) + "\"}").isValid(settings, true));
        assertFalse(advert("{\"id\":\"hours\",\"time\":" + otherHours + "}").isValid(settings, true));
        assertFalse(advert("{\"id\":\"days\",\"days\":\"" + otherDays + "\"}").isValid(settings, true));
        assertTrue(advert("{\"id\":\"now\",\"startDate\":\"" + utc(now - 60_000) + "\",\"endDate\":\"" + utc(now + 60_000)
                + "\",\"time\":{\"start\":\"00:00\",\"end\":\"23:59\"},\"days\":\"" + today + "\"}").isValid(settings, false));

        // a gap of an hour: shown once, then refused
        AimAdvert gap = advert("{\"id\":\"gap\",\"minimumAdGap\":\"3600\"}");
        assertTrue(gap.isValid(settings, true));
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
    }

    @Test
    public void advertsSurviveParcelling() throws Exception {
        AimAdvert ad = advert("{\"id\":\"a1\",\"audioUrl\":\"http://ads/a1.mp3\",\"time\":{\"start\":\"06:00\",\"end\":\"09:00\"},"
                + "\"trackingEvents\":[{\"type\":\"impression\",\"url\":\"http://t/1\"}],"
                + "\"companion\":{\"trackingEvents\":[{\"type\":\"impression\",\"url\":\"http://t/c\"}]}}");
        Parcel parcel = Parcel.obtain();
        ad.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AimAdvert copy = AimAdvert.CREATOR.createFromParcel(parcel);
        assertEquals("http://ads/a1.mp3", copy.getAudioUrl());
        assertEquals("http://t/1", copy.getTrackingEvents().get(0).getUrl());
        assertEquals("impression", copy.getTrackingEvents().get(0).getType());
        assertEquals("http://t/c", copy.getCompanion().getTrackingEvents().get(0).getUrl());
    }

    @Test
    public void tritonFeedReadsTheCompanion() throws Exception {
        DynamicHostManager.getInstance().initHosts(RuntimeEnvironment.getApplication());
        String vast = "<VAST xmlns=\"http://www.iab.com/VAST\" version=\"2.0\"><Ad id=\"t42\"><InLine><Creatives><Creative>"
                + "<CompanionAds><Companion width=\"300\" height=\"250\">"
                + "<StaticResource creativeType=\"image/png\"> http://ads.example/banner.png </StaticResource>"
                + "<TrackingEvents><Tracking event=\"creativeView\">http://ads.example/view</Tracking></TrackingEvents>"
                + "<CompanionClickThrough>http://ads.example/click</CompanionClickThrough>"
                + "</Companion></CompanionAds></Creative></Creatives></InLine></Ad></VAST>";
        List<Object> heard = new CopyOnWriteArrayList<>();
        try (LocalServer server = new LocalServer().put("/vast.xml", vast)) {
            TritonAdvertFeed feed = new TritonAdvertFeed();
            feed.addObserver((o, arg) -> heard.add(arg));
            feed.setUrl(server.url("/vast.xml"));
            assertTrue(feed.load());
        }
        TritonAdvert ad = (TritonAdvert) heard.get(0);
        assertEquals("t42", ad.getId());
        TritonCompanion companion = ad.getCompanionAds().get(0);
        assertEquals("300", companion.getWidth());
        assertEquals(TritonCompanion.Type.STATIC_RESOURCE, companion.getType());
        assertEquals("http://ads.example/banner.png", companion.getData());
        assertEquals("http://ads.example/click", companion.getClickThroughUrl());
        assertEquals(List.of("http://ads.example/view"), companion.getTrackingEvents());

        // a document that isn't XML notifies nothing
        feed(new TritonAdvertFeed(), heard);
    }

    private static void feed(TritonAdvertFeed feed, List<Object> heard) {
        heard.clear();
        feed.addObserver((o, arg) -> heard.add(arg));
        feed.parseData(new ByteArrayInputStream("not xml".getBytes()));
        assertTrue(heard.isEmpty());
    }
}
