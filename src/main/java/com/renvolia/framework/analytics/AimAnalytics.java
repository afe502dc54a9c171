/*
 * Events are built under this object's lock into a list; dispatch moves the whole list into one
 * JSON array and hands it to a single background thread, so batches go out one at a time in queue
 * order and callers never wait on the network. Before startDispatch, events only accumulate. An
 * event whose JSON can't be built, or a batch whose send throws, is logged and dropped, with no
 * retry.
 */
package com.renvolia.framework.analytics;

import android.content.Context;

import com.renvolia.framework.model.Feed;
import com.renvolia.framework.utils.Installation;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The framework's own analytics: each event (its type, time, the installation id and its fields)
 * is queued and, once dispatch has started, POSTed as JSON to the config's aimAnalyticsUrl. The
 * default instance has no URL and records nothing; initEnabledEventTypes can limit the event types
 * recorded.
 */
public class AimAnalytics {

    private static final MediaType JSON = MediaType.parse("application/json");

    private final String url;
    private final Context context;
    /**
     * Events not yet handed to the sender; only touched from synchronized methods or from
     * dispatch, which they call.
     */
    private final List<JSONObject> queue = new ArrayList<>();
    /**
     * One thread, so a later batch can't be posted before an earlier one.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Null means every type is recorded.
     */
    private Set<String> enabledEventTypes = null;
    private boolean dispatching = false;

    public AimAnalytics() {
        this(null, null);
    }

    public AimAnalytics(String url, Context context) {
        this.url = url;
        this.context = context;
    }

    /**
     * A comma-separated list of the event types to record; null or empty records them all.
     */
    public synchronized void initEnabledEventTypes(String eventTypes) {
        // Spaces are removed before splitting, so "appStart, appStop" gives {appStart, appStop};
        // type names must then match exactly.
        enabledEventTypes = eventTypes == null || eventTypes.trim().isEmpty() ? null
                : new HashSet<>(Arrays.asList(eventTypes.replace(" ", "").split(",")));
    }

    private synchronized void record(String type, Object... fields) {
        // Checked first, so a filtered-out event costs no JSON work and isn't queued.
        if (url == null || (enabledEventTypes != null && !enabledEventTypes.contains(type))) return;
        try {
            JSONObject event = new JSONObject();
            event.put("type", type);
            event.put("time", System.currentTimeMillis());
            event.put("uid", Installation.id(context));
            // Fields are name/value pairs: ("version", v, "package", p) puts two keys; an odd last
            // argument has no partner and is skipped because i + 1 must stay inside the array.
            for (int i = 0; i + 1 < fields.length; i += 2) event.put((String) fields[i], fields[i + 1]);
            queue.add(event);
        } catch (JSONException e) {
            Log.e("AimAnalytics: " + e.getMessage());
        }
        // While dispatching, each event is sent as it is recorded, usually as a batch of one.
        if (dispatching) dispatch();
    }

    public synchronized void startDispatch() {
        // The flag is set first, then everything queued so far is flushed.
        dispatching = true;
        dispatch();
    }

    /** Sends what is queued and stops sending. */
    public synchronized void stopDispatch() {
        // Flushed before the flag is cleared; later events wait in the queue for the next
        // startDispatch.
        dispatch();
        dispatching = false;
    }

    /**
     * Callers hold the lock; on an empty queue nothing is posted.
     */
    private void dispatch() {
        if (queue.isEmpty()) return;
        // The events are copied into the array before the list is cleared, so the background
        // thread never reads queue.
        final JSONArray events = new JSONArray(queue);
        queue.clear();
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The body is {"events": [ ... ]}, one object per event.
                    String body = new JSONObject().put("events", events).toString();
                    Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, body)).build();
                    Response response = Feed.getOkHttpClient().newCall(request).execute();
                    // Closing releases the connection; the reply's body isn't read.
                    response.close();
                } catch (Exception e) {
                    // The batch is lost; the count says how many events went with it.
                    Log.e("AimAnalytics: can't send " + events.length() + " events: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Each helper passes its type name, which initEnabledEventTypes filters on, followed by its
     * fields as name/value pairs.
     */
    public void appStart(String versionName, String packageName) {
        record("appStart", "version", versionName, "package", packageName);
    }

    public void appStop() {
        record("appStop");
    }

    public void appCrash(String message) {
        record("appCrash", "message", message);
    }

    public void sessionStart() {
        record("sessionStart");
    }

    public void sessionStop(String durationSecs) {
        record("sessionStop", "duration", durationSecs);
    }

    public void appEnterForeground() {
        record("appEnterForeground");
    }

    public void appEnterBackground() {
        record("appEnterBackground");
    }

    public void pageDidAppear(String page) {
        record("pageDidAppear", "page", page);
    }

    public void pageWillDisappear(String page) {
        record("pageWillDisappear", "page", page);
    }

    public void social(String network, String target) {
        record("social", "network", network, "target", target);
    }

    public void streamStart(String stream, AudioMode mode) {
        record("streamStart", "stream", stream, "mode", mode.name());
    }

    public void streamStop(String durationSecs, AudioMode mode) {
        record("streamStop", "duration", durationSecs, "mode", mode.name());
    }

    public void streamError(String error, String stream, AudioMode mode) {
        record("streamError", "error", error, "stream", stream, "mode", mode.name());
    }

    public void podcastStart(String podcast, AudioMode mode) {
        record("podcastStart", "podcast", podcast, "mode", mode.name());
    }

    public void podcastStop(String durationSecs, AudioMode mode) {
        record("podcastStop", "duration", durationSecs, "mode", mode.name());
    }

    public void volumeUp(float level) {
        record("volumeUp", "level", level);
    }

    public void volumeDown(float level) {
        record("volumeDown", "level", level);
    }

    public void buttonPress(String buttonName) {
        record("buttonPress", "button", buttonName);
    }

    public void advertAppear(String advertId) {
        record("advertAppear", "advert", advertId);
    }

    public void advertClick(String advertId, String destinationUrl) {
        record("advertClick", "advert", advertId, "destination", destinationUrl);
    }
}
