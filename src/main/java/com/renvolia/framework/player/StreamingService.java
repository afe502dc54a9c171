/*
 * Routes notification and media-session actions to the binder that onBind created. The binder is
 * Exo or simple, chosen by the bind intent's extras or, without them, by the static audioLibrary
 * setting. Start intents are ignored while AimChromecast reports a connection. The four
 * process*Request methods do nothing until a client has bound, since binder stays null until then.
 */
package com.renvolia.framework.player;

import android.content.Intent;
import android.os.IBinder;

import com.renvolia.framework.chromecast.AimChromecast;

/**
 * The live stream's service: hosts a simple (MediaPlayer) or Exo binder and carries out the
 * notification's play and stop actions and the media session's next and previous.
 */
public class StreamingService extends AudioService {

    /**
     * Default for binds whose intent names neither NATIVE nor EXO; being static, a change through
     * setAudioLibrary affects only binds made after it.
     */
    private static AudioLibrary audioLibrary = AudioLibrary.NATIVE;

    public static AudioLibrary getAudioLibrary() {
        return audioLibrary;
    }

    public static void setAudioLibrary(AudioLibrary audioLibrary) {
        StreamingService.audioLibrary = audioLibrary;
    }

    protected StreamingServiceBinder binder = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are matched against the runtime class's package name plus a suffix, such as
        // com.renvolia.framework.player.action.PLAY; any other action has no effect.
        if (intent != null && intent.getAction() != null && !AimChromecast.getInstance().isConnected()) {
            String action = intent.getAction();
            String prefix = getClass().getPackage().getName();
            if (action.equals(prefix + ".action.PLAY")) {
                processPlayRequest();
            } else if (action.equals(prefix + ".action.STOP")) {
                processStopRequest();
            } else if (action.equals(prefix + ".action.NEXT")) {
                processNextRequest();
            } else if (action.equals(prefix + ".action.PREVIOUS")) {
                processPreviousRequest();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // If either key is present, the EXO boolean decides, so NATIVE alone gives false and the
        // simple binder; the static setting applies only when neither key is there.
        boolean exo = intent.getExtras() != null && (intent.getExtras().containsKey("NATIVE") || intent.getExtras().containsKey("EXO"))
                ? intent.getExtras().getBoolean("EXO")
                : audioLibrary == AudioLibrary.EXO;
        // Each bind builds a new binder and stores it, so later actions go to the most recently
        // bound one.
        binder = exo ? new StreamingServiceBinderExo() : new StreamingServiceBinderSimple();
        binder.onCreate(this);
        return binder;
    }

    @Override
    public void onDestroy() {
        if (binder != null) binder.onDestroy();
        super.onDestroy();
    }

    public void processPlayRequest() {
        // A repeated PLAY while already playing doesn't restart the stream.
        if (binder != null && !binder.isPlaying()) binder.startStreaming();
    }

    public void processStopRequest() {
        if (binder != null) binder.stopStreaming();
    }

    public void processNextRequest() {
        if (binder != null) binder.nextStation();
    }

    public void processPreviousRequest() {
        if (binder != null) binder.previousStation();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (binder != null) {
            binder.stopStreaming();
            binder.hideNotification();
        }
    }
}
