/*
 * Stand-in for the Cast SDK's SessionManager: starts a session when the stand-in Cast device's
 * route is selected and ends it on request or when another route is selected; listeners hear of
 * both on the main looper.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.media.MediaRouter;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private CastSession current;

    SessionManager(Context context) {
        this.context = context;
    }

    /**
     * The session class is ignored and every listener hears every session, unlike the SDK, which
     * delivers only sessions of the given class.
     */
    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        listeners.addIfAbsent(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> sessionClass) {
        listeners.remove(listener);
    }

    public synchronized CastSession getCurrentCastSession() {
        return current;
    }

    /** Called by the media router when the cast device's route is selected. */
    public synchronized void startSession(String deviceName) {
        if (current != null) return;
        final CastSession session = new CastSession(UUID.randomUUID().toString(), deviceName);
        current = session;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionStarting(session);
                for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionStarted(session, session.getSessionId());
            }
        });
    }

    public void endCurrentSession(boolean stopCasting) {
        final CastSession session;
        synchronized (this) {
            session = current;
            current = null;
        }
        if (session == null) return;
        if (stopCasting) session.getRemoteMediaClient().stop();
        session.getRemoteMediaClient().end();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionEnding(session);
                for (SessionManagerListener<CastSession> listener : listeners) listener.onSessionEnded(session, 0);
            }
        });
        MediaRouter router = MediaRouter.getInstance(context);
        router.selectRoute(router.getDefaultRoute());
    }
}
