/*
 * Stand-in for the Cast SDK's CastContext: the process-wide cast state, one session manager and
 * the receiver application id.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;

public class CastContext {

    private static CastContext instance;

    private final SessionManager sessionManager;
    /**
     * Starts as the default media receiver; the SDK reads the id from the app's OptionsProvider.
     */
    private String receiverApplicationId = CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID;

    private CastContext(Context context) {
        sessionManager = new SessionManager(context.getApplicationContext());
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            instance = new CastContext(context);
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public void setReceiverApplicationId(String applicationId) {
        receiverApplicationId = applicationId;
    }

    public String getReceiverApplicationId() {
        return receiverApplicationId;
    }
}
