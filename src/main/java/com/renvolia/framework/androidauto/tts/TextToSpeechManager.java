/*
 * Wraps one shared TextToSpeech engine behind a lazily made singleton. init creates or replaces
 * the engine and sets its locale once the engine is ready; speak gives each request a fresh
 * utterance id. Progress listeners sit in a map keyed by that id. The engine's progress callbacks
 * look the id up, keeping the listener on start and removing it on done or error, so each listener
 * hears at most one of those two. init has to run before speak, or speak reports an error straight
 * away.
 */
package com.renvolia.framework.androidauto.tts;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Speaks short answers to the driver through the platform's text to speech, telling each caller
 * when its text starts, is done or fails.
 */
public class TextToSpeechManager {

    public interface TextToSpeechManagerInitListener {
        void onInit(int status);
    }

    public interface TextToSpeechManagerProgressListener {
        void onStart(String utteranceId);

        void onError(String utteranceId);

        void onDone(String utteranceId);
    }

    private static TextToSpeechManager instance;

    private TextToSpeech textToSpeech;
    /**
     * A concurrent map, because progress callbacks may arrive on a different thread from the one
     * calling speak.
     */
    private final Map<String, TextToSpeechManagerProgressListener> listeners = new ConcurrentHashMap<>();
    /**
     * Counter behind the utterance ids: the first speak uses "utterance1", the second
     * "utterance2", and so on.
     */
    private int utterances = 0;

    public static synchronized TextToSpeechManager getInstance() {
        if (instance == null) {
            instance = new TextToSpeechManager();
        }
        return instance;
    }

    /**
     * Starts the engine in the locale; the listener hears whether it could.
     */
    public void init(Context context, final TextToSpeechManagerInitListener listener, final Locale locale) {
        // Calling init again shuts the old engine down before it is replaced.
        if (textToSpeech != null) {
            textToSpeech.shutdown();
        }
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The locale is set only when the engine reports success, but the caller's
                // listener hears the status either way.
                if (status == TextToSpeech.SUCCESS) {
                    textToSpeech.setLanguage(locale);
                }
                if (listener != null) {
                    listener.onInit(status);
                }
            }
        });
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                // get, not remove, because the listener must stay in the map for the done or error
                // that follows.
                TextToSpeechManagerProgressListener listener = listeners.get(utteranceId);
                if (listener != null) listener.onStart(utteranceId);
            }

            @Override
            public void onDone(String utteranceId) {
                TextToSpeechManagerProgressListener listener = listeners.remove(utteranceId);
                if (listener != null) listener.onDone(utteranceId);
            }

            @Override
            public void onError(String utteranceId) {
                TextToSpeechManagerProgressListener listener = listeners.remove(utteranceId);
                if (listener != null) listener.onError(utteranceId);
            }
        });
    }

    /**
     * Speaks the text in place of anything being spoken; without an engine the listener hears an
     * error at once.
     */
    public void speak(String text, TextToSpeechManagerProgressListener listener, Locale locale) {
        final String utteranceId = "utterance" + (++utterances);
        if (listener != null) {
            listeners.put(utteranceId, listener);
        }
        if (textToSpeech == null) {
            // The listener was put under this id just above, so remove returns it and the error
            // reaches it at once.
            if (listener != null) listeners.remove(utteranceId).onError(utteranceId);
            return;
        }
        // The locale given for this call replaces the one set in init.
        textToSpeech.setLanguage(locale);
        // QUEUE_FLUSH drops anything already queued or speaking. An immediate ERROR result gets
        // the same removal and onError as a missing engine.
        if (textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId) == TextToSpeech.ERROR && listener != null) {
            listeners.remove(utteranceId).onError(utteranceId);
        }
    }
}
