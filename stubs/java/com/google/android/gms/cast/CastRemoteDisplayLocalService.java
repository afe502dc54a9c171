/*
 * Stand-in for the Cast SDK's CastRemoteDisplayLocalService: a service that mirrors a display to
 * the cast device. Startup not completed within the check delay stops the service
 * (CastRemoteDisplayStartupCheck); a stop is completed through CastRemoteDisplayStopListener, and
 * stopping a display that never started fails.
 */
package com.google.android.gms.cast;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Tasks;

import java.lang.ref.WeakReference;

public class CastRemoteDisplayLocalService extends Service {

    public interface Callbacks {
        void onRemoteDisplaySessionError(Status status);
    }

    private static final String TAG = "CastRemoteDisplay";
    static final long STARTUP_CHECK_DELAY_MS = 10000;

    boolean localServiceStarted = false;
    WeakReference<Callbacks> callbacksRef = new WeakReference<>(null);
    private boolean displaying = false;
    private final Handler handler = new Handler(Looper.getMainLooper());

    static void logDebug(CastRemoteDisplayLocalService service, String message) {
        Log.d(TAG, "[" + service.getClass().getSimpleName() + "] " + message);
    }

    static void logStop(CastRemoteDisplayLocalService service, String message) {
        Log.w(TAG, "[" + service.getClass().getSimpleName() + "] " + message);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler.postDelayed(new CastRemoteDisplayStartupCheck(this), STARTUP_CHECK_DELAY_MS);
    }

    /**
     * Starts mirroring to the cast device; errors go to the callbacks.
     */
    public void startRemoteDisplay(Callbacks callbacks) {
        callbacksRef = new WeakReference<>(callbacks);
        localServiceStarted = true;
        displaying = true;
    }

    public void stopRemoteDisplay() {
        (displaying ? Tasks.<Void>forResult(null) : Tasks.<Void>forException(new IllegalStateException("No remote display")))
                .addOnCompleteListener(new CastRemoteDisplayStopListener(this));
    }

    void resetSession(Callbacks callbacks) {
        displaying = false;
        callbacksRef = new WeakReference<>(callbacks);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
