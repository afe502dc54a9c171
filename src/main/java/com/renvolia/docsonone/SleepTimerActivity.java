/*
 * Lets the user pick a sleep timer length or sleep at document end, keeping the choice and the
 * countdown in the shared docsOnOneApp object rather than in the activity. Each radio button's
 * string tag goes through onSleepRadioButtonClickListener into setSleepTimer, which stores the
 * timer and shows a short-lived notification dialog. Two runnables posted on the inherited handler
 * drive the screen: one redraws the countdown every second until it ends, and the other dismisses
 * the dialog after two seconds. onDestroy removes both pending runnables but leaves the timer in
 * docsOnOneApp running.
 */
package com.renvolia.docsonone;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renvolia.docsonone.analytics.ATInternetManager;
import com.renvolia.docsonone.fragment.SleepTimerNotificationDialogFragment;
import com.renvolia.framework.utils.Log;

public class SleepTimerActivity extends DocsOnOneActivity {

    /**
     * Most recently shown notification dialog; startSleepNotificationUpdateTask dismisses whatever
     * this refers to when it runs.
     */
    private SleepTimerNotificationDialogFragment sleepTimerNotificationDialog;

    // ****************************************************************
    // Activity life cycle
    // ****************************************************************

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        Log.d("onCreate()");

        showActionBar(true);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.sleep_timer);

        // All seven buttons share one listener, which tells them apart only by each view's tag.
        findViewById(R.id.radOff).setOnClickListener(onSleepRadioButtonClickListener);
        findViewById(R.id.rad15Mins).setOnClickListener(onSleepRadioButtonClickListener);
        findViewById(R.id.rad30Mins).setOnClickListener(onSleepRadioButtonClickListener);
        findViewById(R.id.rad45Mins).setOnClickListener(onSleepRadioButtonClickListener);
        findViewById(R.id.rad1Hour).setOnClickListener(onSleepRadioButtonClickListener);
        findViewById(R.id.rad2Hours).setOnClickListener(onSleepRadioButtonClickListener);
        findViewById(R.id.radDocEnd).setOnClickListener(onSleepRadioButtonClickListener);

        // Restores the checked button from the running timer in whole minutes, e.g. 1800 seconds
        // gives 30 and checks rad30Mins; a total matching no listed minute count changes no button
        // here.
        if (docsOnOneApp.sleepTimerSecondsTotal > 0) {

            // timer in progress
            int sleepTimeSeconds = docsOnOneApp.sleepTimerSecondsTotal;
            int sleepTimeMinutes = sleepTimeSeconds / 60;

            if (sleepTimeMinutes == 0) {
                // A total under 60 seconds rounds down to zero minutes, so the document-end flag
                // decides between radDocEnd and radOff.
                if (docsOnOneApp.sleepOnDocEnd) {
                    ((RadioButton) findViewById(R.id.radDocEnd)).setChecked(true);
                } else {
                    ((RadioButton) findViewById(R.id.radOff)).setChecked(true);
                }
            }

            // A document-end timer of Integer.MAX_VALUE seconds gives 35791394 minutes and matches
            // none of these; the update task checks radDocEnd a second later.
            if (sleepTimeMinutes == 15) {
                ((RadioButton) findViewById(R.id.rad15Mins)).setChecked(true);
            } else if (sleepTimeMinutes == 30) {
                ((RadioButton) findViewById(R.id.rad30Mins)).setChecked(true);
            } else if (sleepTimeMinutes == 45) {
                ((RadioButton) findViewById(R.id.rad45Mins)).setChecked(true);
            } else if (sleepTimeMinutes == 60) {
                ((RadioButton) findViewById(R.id.rad1Hour)).setChecked(true);
            } else if (sleepTimeMinutes == 120) {
                ((RadioButton) findViewById(R.id.rad2Hours)).setChecked(true);
            }

            // refresh the timer
            setSleepTimer(-1);

        } else {

            // no timer in progress
            if (docsOnOneApp.sleepOnDocEnd) {
                ((RadioButton) findViewById(R.id.radDocEnd)).setChecked(true);
            } else {
                ((RadioButton) findViewById(R.id.radOff)).setChecked(true);
            }

        }

        initActionBar();

    }

    @Override
    public void onDestroy() {

        // Only pending callbacks are removed; without this the update task would keep reposting
        // itself every second and touch the views of a destroyed activity.
        cancelSleepTimer();
        cancelSleepTimerNotification();
        super.onDestroy();
    }

    @Override
    public void onResume() {

        super.onResume();

        // tag for analytics
        ATInternetManager.getInstance().tagScreen("docsonone.sleep timer", "audio");

    }

    // ****************************************************************
    // Action bar initialisation
    // ****************************************************************

    protected void initActionBar() {

        // Any exception during setup is swallowed, so a failure here leaves the title unset rather
        // than stopping the screen.
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                // The title is wrapped in a font tag so Html.fromHtml renders it white.
                actionBar.setTitle(Html.fromHtml("<font color=\"#ffffff\">" + getString(R.string.sleep_timer_title) + "</font>"));
                actionBar.setDisplayUseLogoEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Clearing removes any items already added to this menu, so the screen shows no option
        // items.
        menu.clear();

        return true;

    }

    // ****************************************************************
    // Sleep time handlers
    // ****************************************************************

    private View.OnClickListener onSleepRadioButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            // The tag must be a numeric string; a missing or non-numeric tag makes Integer.valueOf
            // throw NumberFormatException.
            Log.d("onSleepRadioButtonClickListener");

            // tag holds the sleep time in minutes; -2 means sleep on doc end, other values turn the timer off
            int sleepTime = Integer.valueOf((String) v.getTag());
            Log.d("sleepTime: " + sleepTime);

            // A positive tag is minutes, e.g. "45" becomes 2700 seconds; choosing a duration also
            // clears the document-end choice.
            if (sleepTime > 0) {

                docsOnOneApp.sleepOnDocEnd = false;

                setSleepTimer(sleepTime * 60);

            } else {

                // no sleep time selected
                docsOnOneApp.cancelSleepTimer();

                // The app's countdown is already cancelled above, so both branches start with no
                // running timer.
                if (sleepTime == -2) {

                    // sleep on doc end
                    docsOnOneApp.sleepOnDocEnd = true;

                    ((RadioButton) findViewById(R.id.radDocEnd)).setChecked(true);

                    // Integer.MAX_VALUE passes the seconds > 0 test in setSleepTimer, so a timer
                    // is stored and the notification shown, while the update task keeps the
                    // countdown hidden because sleepOnDocEnd is true.
                    setSleepTimer(Integer.MAX_VALUE);

                } else {

                    // do not sleep on doc end
                    docsOnOneApp.sleepOnDocEnd = false;

                    ((RadioButton) findViewById(R.id.radOff)).setChecked(true);

                    // Stops only this screen's update loop; docsOnOneApp.cancelSleepTimer above
                    // has already stopped the timer itself.
                    cancelSleepTimer();

                }

                // Hidden at once instead of waiting for the next tick of the update task.
                findViewById(R.id.lytSleepTime).setVisibility(View.INVISIBLE);

            }

        }

    };

    /**
     * Redraws the countdown once per second and reposts itself while seconds remain and document
     * end is not chosen; otherwise it stops, hides the countdown and re-checks the button for the
     * current state, keeping the radio group in step when the timer runs out. runOnUiThread keeps
     * the view work on the UI thread.
     */
    protected Runnable startSleepUpdateTask = new Runnable() {

        @Override
        public void run() {

            Log.d("startSleepUpdateTask()");
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    LinearLayout sleepTimerLayout = (LinearLayout) findViewById(R.id.lytSleepTime);
                    TextView txtSleepTimer = (TextView) sleepTimerLayout.findViewById(R.id.txtSleepTime);

                    if ((docsOnOneApp.sleepTimerSecondsRemaining > 0) && (!docsOnOneApp.sleepOnDocEnd)) {

                        // formatElapsedTime gives e.g. 45:00 for 2700 seconds and 1:02:05 for
                        // 3725.
                        txtSleepTimer.setText(DateUtils.formatElapsedTime(docsOnOneApp.sleepTimerSecondsRemaining));

                        sleepTimerLayout.setVisibility(View.VISIBLE);

                        // This repost is what makes the loop; it ends the first time this branch
                        // is not taken.
                        handler.postDelayed(startSleepUpdateTask, 1000);

                    } else {

                        sleepTimerLayout.setVisibility(View.INVISIBLE);

                        if (docsOnOneApp.sleepOnDocEnd) {
                            ((RadioButton) findViewById(R.id.radDocEnd)).setChecked(true);
                        } else {
                            ((RadioButton) findViewById(R.id.radOff)).setChecked(true);
                        }

                    }

                }

            });

        }

    };

    /**
     * Posted two seconds after the notification dialog is shown, so the dialog closes by itself.
     */
    protected Runnable startSleepNotificationUpdateTask = new Runnable() {

        @Override
        public void run() {

            Log.d("startSleepUpdateTask()");
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    // The screen may have saved its state within the delay.
                    sleepTimerNotificationDialog.dismissAllowingStateLoss();

                }

            });

        }

    };

    /**
     * Removing before posting keeps at most one pending tick, so repeated calls do not speed up
     * the display. Zero or less only restarts that loop, as onCreate does with -1; a positive
     * value also stores the timer and shows the notification.
     */
    protected void setSleepTimer(final int seconds) {

        Log.d("setSleepTimer()");

        handler.removeCallbacks(startSleepUpdateTask);
        handler.postDelayed(startSleepUpdateTask, 1000);

        if (seconds > 0) {

            docsOnOneApp.setSleepTimer(seconds);
            setSleepTimerNotification();

        }

    }

    protected void cancelSleepTimer() {

        Log.d("cancelSleepTimer()");
        if (handler != null) {
            handler.removeCallbacks(startSleepUpdateTask);
        }

    }

    protected void setSleepTimerNotification() {

        Log.d("setSleepTimerNotification()");

        // Only one dismissal is pending at a time; it fires two seconds after the latest call.
        handler.removeCallbacks(startSleepNotificationUpdateTask);
        handler.postDelayed(startSleepNotificationUpdateTask, 2000);

        sleepTimerNotificationDialog = new SleepTimerNotificationDialogFragment();
        sleepTimerNotificationDialog.show(getSupportFragmentManager(), "settings");
    }

    protected void cancelSleepTimerNotification() {

        Log.d("cancelSleepTimerNotification()");

        // Called from onDestroy so the dismissal does not run after the activity is gone.
        handler.removeCallbacks(startSleepNotificationUpdateTask);

    }

}
