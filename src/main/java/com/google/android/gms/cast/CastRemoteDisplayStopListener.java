package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Listener invoked after the {@link CastRemoteDisplayLocalService} is stopped. If there was an
 * error the listener will notify the callback (if set) with an error status.
 */
final class CastRemoteDisplayStopListener implements OnCompleteListener<Void> {
    private final CastRemoteDisplayLocalService service;

    /**
     * Holds the service so the result can be logged and its session reset.
     */
    CastRemoteDisplayStopListener(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void onComplete(@NonNull Task<Void> task) {
        if (!task.isSuccessful()) {
            CastRemoteDisplayLocalService.logDebug(
                    service, "Unable to stop the remote display, result unsuccessful");
            // Callbacks are held by reference and may be gone, so the error is sent only if a
            // callback is still present.
            if (service.callbacksRef.get() != null) {
                service.callbacksRef.get().onRemoteDisplaySessionError(
                        new Status(2202));
            }
        } else {
            CastRemoteDisplayLocalService.logDebug(service, "remote display stopped");
        }
        // The session is reset whether stopping succeeded or failed.
        service.resetSession(null);
    }
}
