package com.google.android.gms.cast;

/**
 * Handler to health check the local service.
 */
final class CastRemoteDisplayStartupCheck implements Runnable {
    /**
     * Runs after a delay to stop the service if startup never completed.
     */
    private final CastRemoteDisplayLocalService service;

    CastRemoteDisplayStartupCheck(CastRemoteDisplayLocalService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        CastRemoteDisplayLocalService.logDebug(service,
                new StringBuilder(59).append("onCreate after delay. The local service ")
                        .append("been started: ").append(service.localServiceStarted).toString());
        // The service stops itself only if the local-service-started flag is still false when this
        // runs.
        if (!service.localServiceStarted) {
            CastRemoteDisplayLocalService.logStop(service,
                    "The local service has not been been started, stopping it");
            service.stopSelf();
        }
    }
}
