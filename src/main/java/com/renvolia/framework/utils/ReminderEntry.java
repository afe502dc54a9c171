/*
 * Holds one program reminder and schedules or cancels a daily repeating alarm broadcast for it
 * through AlarmManager. It can be written to and read back from a single string of the form
 * name~timeText~milliseconds. The class passed to enable and disable is the target of the
 * broadcast, and disable only finds the alarm when it is given the same class.
 */
package com.renvolia.framework.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

public class ReminderEntry {

    public String name;
    public String timeText;
    public Date time;

    public ReminderEntry(Class c, Context context, String name, String timeText, Date time) {
        set(c, context, name, timeText, time);
    }

    /**
     * Parses the form that getDescriptionText writes; for example News~9 pm~1200000 gives name
     * News, timeText 9 pm and time 1200000 ms. A ~ inside name or timeText would shift the fields,
     * and no alarm is set here.
     */
    public ReminderEntry(String description) {
        String[] tokens = description.split("~");
        name = tokens[0];
        timeText = tokens[1];
        time = new Date();
        time.setTime(Long.parseLong(tokens[2]));
    }

    public void set(Class c, Context context, String name, String timeText, Date time) {
        this.name = name;
        this.timeText = timeText;
        this.time = time;

        enable(c, context);
    }

    /**
     * Does nothing when the time is not in the future.
     */
    public void enable(Class intentClass, Context context) {

        Date currentDate = new Date();
        long thisTime = time.getTime();

        if (thisTime > currentDate.getTime()) {

            // Whole minutes since the epoch; disable computes the same value, which keeps the two
            // request codes matching.
            int alarmId = (int) (thisTime / 60000);

            // For a time of 1200000 ms the request code is 20, and two reminders in the same
            // minute share a code; the Id extra joins name and milliseconds, for example
            // News1200000.
            Intent alertIntent = new Intent(context, intentClass);
            alertIntent.setAction("Start");
            alertIntent.putExtra("Id", name + time.getTime());
            alertIntent.putExtra("Title", "Program Reminder");
            alertIntent.putExtra("Message", name + " is starting now...");

            // The current extras replace those of an alarm already set under the same request code.
            PendingIntent sender = PendingIntent.getBroadcast(context,
                    alarmId, alertIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager am = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            // Repeats every 24 hours.
            am.setRepeating(AlarmManager.RTC_WAKEUP, thisTime,
                    AlarmManager.INTERVAL_DAY, sender);
        }
    }

    /**
     * Builds an intent with the same class, action and request code as enable; PendingIntent
     * matching ignores extras, so this finds the scheduled alarm even when its time has passed.
     */
    public void disable(Class intentClass, Context context) {

        int alarmId = (int) (time.getTime() / 60000);

        Intent alertIntent = new Intent(context, intentClass);
        alertIntent.setAction("Start");
        PendingIntent sender = PendingIntent.getBroadcast(context,
                alarmId, alertIntent, PendingIntent.FLAG_IMMUTABLE);

        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    /**
     * Inverse of the description constructor, with the time written as epoch milliseconds.
     */
    public String getDescriptionText() {
        return name + "~" + timeText + "~" + time.getTime();
    }
}
