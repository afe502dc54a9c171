/*
 * Stand-in for the ad SDK's SafeRunnable: a Runnable whose failures are logged instead of ending the thread.
 */
package com.garvevo.mobilesdk.publisher.threading;

import com.garvevo.mobilesdk.publisher.log.SDKLogger;

public abstract class SafeRunnable implements Runnable {

    private static final SDKLogger LOGGER = SDKLogger.getInstance(SafeRunnable.class);

    public abstract void safeRun();

    @Override
    public final void run() {
        try {
            safeRun();
        } catch (RuntimeException e) {
            LOGGER.e("Runnable failed", e);
        }
    }
}
