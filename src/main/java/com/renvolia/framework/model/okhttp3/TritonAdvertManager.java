/*
 * Singleton that fetches one advert through a TritonAdvertFeed, hands it to a listener to show and
 * later tells the listener to hide it. requestAd configures and starts the feed. update receives
 * the parsed TritonAdvert, unsubscribes, stops the feed and posts a delayed hide task on the
 * application's handler. sendTrackingEvents requests each tracking url on a background thread
 * using a lazily built OkHttpClient. setListener must be called before an advert arrives, because
 * update and the hide task call the listener directly.
 */
package com.renvolia.framework.model.okhttp3;

import android.util.Log;

import com.renvolia.framework.controller.MainApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class TritonAdvertManager extends Observable implements Observer {

    public interface TritonAdvertManagerListener {
        void onDisplayAd(TritonAdvert ad);

        void onHideAd();
    }

    private static final String TAG = "TritonAdvertManager";
    private static TritonAdvertManager instance;
    private MainApplication app = MainApplication.getInstance();
    private TritonAdvertManagerListener listener;
    private TritonAdvertFeed tritonAdvertFeed;

    /**
     * How long an advert stays shown, taken from the latest requestAd call.
     */
    private int durationMs = 0;

    private OkHttpClient client;

    protected TritonAdvertManager() {
    }

    public static TritonAdvertManager getInstance() {
        if (instance == null) {
            instance = new TritonAdvertManager();
        }
        return instance;
    }

    public void setListener(TritonAdvertManagerListener listener) {
        Log.d(TAG, "setListener()");
        this.listener = listener;
    }

    public void requestAd(String url, int durationMs) {
        Log.d(TAG, "requestAd(" + url + ", " + durationMs + ")");
        this.durationMs = durationMs;
        // The first request creates the feed with update interval -1 and zero load errors. Later
        // requests stop the running feed and reuse it.
        if (tritonAdvertFeed == null) {
            tritonAdvertFeed = new TritonAdvertFeed();
            tritonAdvertFeed.setUpdateInterval(-1);
            tritonAdvertFeed.setMaxLoadErrors(0);
        } else {
            tritonAdvertFeed.stopFeed();
        }
        // Subscribing again is needed on every request because update removes this observer after
        // the first result.
        tritonAdvertFeed.addObserver(this);
        tritonAdvertFeed.setUrl(url);
        tritonAdvertFeed.startFeed();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications from any other observable are ignored.
        if (observable == tritonAdvertFeed) {
            Log.d(TAG, "observable == tritonAdvertFeed");
            // Unsubscribing and stopping here gives at most one displayed advert per requestAd
            // call.
            tritonAdvertFeed.deleteObserver(this);
            tritonAdvertFeed.stopFeed();
            listener.onDisplayAd((TritonAdvert) data);
            setAdvertDisplayTimer();
        }
    }

    //Timer For Displaying Advert
    protected void setAdvertDisplayTimer() {
        Log.d(TAG, "setAdvertDisplayTimer()");
        Log.d(TAG, "durationMs: " + durationMs);
        // Removing the pending hide first resets the countdown. For example, advert A at 0 ms with
        // 30000 ms and advert B at 20000 ms hides at 50000 ms, not at 30000 ms.
        app.handler.removeCallbacks(onAdvertDisplayTimerTask);
        app.handler.postDelayed(onAdvertDisplayTimerTask, durationMs);
    }

    protected void stopAdvertDisplayTimer() {
        Log.d(TAG, "stopAdvertDisplayTimer()");
        // Cancels a pending hide, so the advert stays up until something else hides it.
        app.handler.removeCallbacks(onAdvertDisplayTimerTask);
    }

    /**
     * Kept as a field so the same instance can be removed and posted again.
     */
    private Runnable onAdvertDisplayTimerTask = new Runnable() {
        public void run() {
            Log.d(TAG, "onAdvertDisplayTimerTask()");
            listener.onHideAd();
        }
    };

    public void sendTrackingEvents(final ArrayList<String> trackingEvents) {
        Log.d(TAG, "sendTrackingEvents()");
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (trackingEvents != null) {
                            if (client == null) {
                                // The client is built on first use, inside the worker thread.
                                client = app.buildClient();
                            }
                            for (String trackingEvent : trackingEvents) {
                                Log.d(TAG, "Request: " + trackingEvent.trim());
                                Request request = new Request.Builder().url(trackingEvent).build();
                                try {
                                    // IO failures are ignored so one failing url does not stop the
                                    // rest.
                                    Response response = client.newCall(request).execute();
                                    // Any code other than 200 is only logged as an error; there is
                                    // no retry.
                                    if (response.code() == 200) {
                                        Log.d(TAG, "Response: " + response.code());
                                    } else {
                                        Log.e(TAG, "Response: " + response.code());
                                    }
                                    // Closing the response releases its connection for reuse.
                                    response.close();
                                } catch (IOException ioe) {
                                }
                            }
                        }
                    }
                }
        ).
                start();
    }
}
