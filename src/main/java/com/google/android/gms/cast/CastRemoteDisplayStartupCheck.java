/*
 * When run, logs whether the given service has been marked as started and calls stopSelf on it if
 * it has not.
 */
package com.google.android.gms.cast;

/**
 * Handler to health check the local service.
 */
final class CastRemoteDisplayStartupCheck implements Runnable {
    private final CastRemoteDisplayLocalService service;

    CastRemoteDisplayStartupCheck(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.logDebug(service,
                "onCreate after delay. The local service been started: " + service.localServiceStarted);
        // The flag is read only when this runs, so any start recorded before then prevents the
        // stop.
        if (!service.localServiceStarted) {
            CastRemoteDisplayLocalService.logStop(service,
                    "The local service has not been been started, stopping it");
            service.stopSelf();
        }
    }
}
