/*
 * Plays on-demand audio as an Android service through one of two binder backends, a simple one or
 * an Exo one, chosen when a client binds. onBind creates the backend and stores it in binderSimple
 * or binderExo. Start-command actions and lifecycle callbacks are then forwarded to whichever
 * field is set, with binderSimple checked first. Intents sent to onStartCommand are ignored while
 * the Chromecast singleton reports a connection. Before any bind both fields are null, so every
 * request is a no-op.
 */
package com.renvolia.framework.player;

import android.content.Intent;
import android.os.IBinder;

import com.renvolia.framework.chromecast.AimChromecast;

public class OnDemandService extends AudioService {
    /**
     * Process-wide default backend, read only by onBind when the bind intent has neither a NATIVE
     * nor an EXO extra; changing it does not replace a binder that already exists.
     */
    private static AudioLibrary audioLibrary = AudioLibrary.NATIVE;

    public static AudioLibrary getAudioLibrary() {return audioLibrary;}

    public static void setAudioLibrary(AudioLibrary audioLibrary) {OnDemandService.audioLibrary = audioLibrary;}

    /**
     * Each bind creates one of these and leaves the other untouched; if both end up set,
     * binderSimple wins in every dispatch method except onDestroy, which cleans both.
     */
    protected OnDemandServiceBinderSimple binderSimple = null;
    protected OnDemandServiceBinderExo binderExo = null;

    public void onCreate() {super.onCreate();}

    /**
     * Action names are built from the runtime class's package, so a subclass in another package
     * answers to its own prefix, e.g. com.example.app.action.PLAY. Unknown or missing actions fall
     * through. START_NOT_STICKY is returned in every case, so the system does not recreate the
     * service for this command after killing it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // While the Chromecast connection is up, the intent is dropped entirely and local playback
        // is left as it is.
        if (intent != null && !AimChromecast.getInstance().isConnected()) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(this.getClass().getPackage().getName() + ".action.PLAY")) {
                    processPlayRequest();
                } else if (action.equals(this.getClass().getPackage().getName() + ".action.STOP")) {
                    processStopRequest();
                } else if (action.equals(this.getClass().getPackage().getName() + ".action.PAUSE_ONDEMAND")) {
                    processPauseRequest();
                } else if (action.equals(this.getClass().getPackage().getName() + ".action.PLAY_PAUSE")) {
                    processPlayPauseRequest();
                } else if (action.equals(this.getClass().getPackage().getName() + ".action.NEXT")) {
                    processNextRequest();
                } else if (action.equals(this.getClass().getPackage().getName() + ".action.PREVIOUS")) {
                    processPreviousRequest();
                } else if (action.equals(this.getClass().getPackage().getName() + ".action.FORWARD")) {
                    processForwardRequest();
                } else if (action.equals(this.getClass().getPackage().getName() + ".action.REWIND")) {
                    processRewindRequest();
                }
            }
            return START_NOT_STICKY;
        } else {
            return START_NOT_STICKY;
        }
    }


    /**
     * Returns false when no backend is bound, which sends processPlayPauseRequest to
     * processPlayRequest; that call is also a no-op without a backend.
     */
    private boolean isPlaying() {
        if (binderSimple != null) {
            return binderSimple.isPlaying();
        } else if (binderExo != null) {
            return binderExo.isPlaying();
        } else {
            return false;
        }
    }

    private void processPlayPauseRequest() {
        if (isPlaying()) {
            processPauseRequest();
        } else {
            processPlayRequest();
        }
    }

    /**
     * Forwards to the active backend and does nothing before a bind.
     */
    protected void updateNotification() {
        if (binderSimple != null) {
            binderSimple.updateNotification();
        } else if (binderExo != null) {
            binderExo.updateNotification();
        }
    }

    private void closeNotification() {
        if (binderSimple != null) {
            binderSimple.hideNotification();
        } else if (binderExo != null) {
            binderExo.hideNotification();
        }
    }

    /**
     * Cleans both binders, not only the preferred one, before the base class tears the service
     * down.
     */
    @Override
    public void onDestroy() {
        if (binderSimple != null) {
            binderSimple.clean();
        }
        if (binderExo != null) {
            binderExo.clean();
        }
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * An intent with EXO=true gets the Exo binder. An intent with a NATIVE or EXO key but no true
     * EXO, such as {NATIVE:true} or {EXO:false}, gets the simple binder. With neither key,
     * audioLibrary EXO gives Exo and any other value gives the simple binder.
     */
    @Override
    public IBinder onBind(Intent i) {
        // An explicit NATIVE/EXO extra overrides the static audio library setting
        if (i.getExtras() != null && (i.getExtras().containsKey("NATIVE") || i.getExtras().containsKey("EXO"))) {
            // getBoolean returns false for a missing key, so an intent carrying only NATIVE falls
            // through to the simple binder.
            if (i.getExtras().getBoolean("EXO")) {
                binderExo = new OnDemandServiceBinderExo();
                binderExo.onCreate(this);
                return binderExo;
            }
            binderSimple = new OnDemandServiceBinderSimple();
            binderSimple.onCreate(this);
            return binderSimple;
        } else {
            if (audioLibrary == AudioLibrary.EXO) {
                binderExo = new OnDemandServiceBinderExo();
                binderExo.onCreate(this);
                return binderExo;
            }
        }
        // Reached when no NATIVE/EXO extra was given and audioLibrary is not EXO.
        binderSimple = new OnDemandServiceBinderSimple();
        binderSimple.onCreate(this);
        return binderSimple;
    }

    /**
     * A paused backend is resumed through pauseResumeStreaming; otherwise startStreaming is
     * called.
     */
    public void processPlayRequest() {
        if (binderSimple != null) {
            if (binderSimple.isPaused()) {
                binderSimple.pauseResumeStreaming();
            } else {
                binderSimple.startStreaming();
            }
        } else if (binderExo != null) {
            if (binderExo.isPaused()) {
                binderExo.pauseResumeStreaming();
            } else {
                binderExo.startStreaming();
            }
        }
    }

    public void processStopRequest() {
        if (binderSimple != null) {
            binderSimple.stopStreaming();
        } else if (binderExo != null) {
            binderExo.stopStreaming();
        }
    }

    /**
     * Calls pauseResumeStreaming without checking state; the PAUSE_ONDEMAND action reaches it
     * directly, while PLAY_PAUSE first consults isPlaying.
     */
    public void processPauseRequest() {
        if (binderSimple != null) {
            binderSimple.pauseResumeStreaming();
        } else if (binderExo != null) {
            binderExo.pauseResumeStreaming();
        }
    }

    public void processNextRequest() {
        if (binderSimple != null) {
            binderSimple.next();
        } else if (binderExo != null) {
            binderExo.next();
        }
    }

    public void processPreviousRequest() {
        if (binderSimple != null) {
            binderSimple.previous();
        } else if (binderExo != null) {
            binderExo.previous();
        }
    }

    public void processForwardRequest() {
        if (binderSimple != null) {
            binderSimple.forward();
        } else if (binderExo != null) {
            binderExo.forward();
        }
    }

    public void processRewindRequest() {
        if (binderSimple != null) {
            binderSimple.rewind();
        } else if (binderExo != null) {
            binderExo.rewind();
        }
    }

    /**
     * When the app's task is removed, playback is stopped and the notification hidden on whichever
     * backend the dispatch order picks.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (binderSimple != null) {
            binderSimple.stopStreaming();
            binderSimple.hideNotification();
        } else if (binderExo != null) {
            binderExo.stopStreaming();
            binderExo.hideNotification();
        }
    }

}
