package com.renvolia.framework.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The playout feed's date formats: times as ISO date-time with an RFC-822 zone
 * (2017-05-01T10:00:00+0100) and durations as HH:mm:ss.
 */
public class DateFormatManager {

    /**
     * Locale.US keeps digits and the zone offset in ASCII whatever the device locale.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    public static final SimpleDateFormat durationFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
}
