/*
 * Drives CastRemoteDisplayLocalService under Robolectric, letting the main looper run past the
 * service's STARTUP_CHECK_DELAY_MS and calling its stop path directly. One test checks that a
 * service that was created but never told to start stops itself, while one given
 * startRemoteDisplay in time keeps running. The other attaches a callback that collects statuses
 * and checks that a failed stop reports one error and clears the weak callback reference.
 */
package com.google.android.gms.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CastRemoteDisplayTest {

    @Test
    public void aServiceThatNeverStartedStopsItselfAfterTheCheckDelay() {
        ServiceController<CastRemoteDisplayLocalService> controller = Robolectric.buildService(CastRemoteDisplayLocalService.class).create();
        CastRemoteDisplayLocalService service = controller.get();
        // idleFor runs every main-looper task due within the delay, so anything the service posted
        // with that delay at creation has run by the assert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CastRemoteDisplayLocalService.STARTUP_CHECK_DELAY_MS));
        assertTrue(shadowOf(service).isStoppedBySelf());

        ServiceController<CastRemoteDisplayLocalService> started = Robolectric.buildService(CastRemoteDisplayLocalService.class).create();
        // The second service gets startRemoteDisplay before the same delay passes, so after idling
        // it must not have stopped itself.
        started.get().startRemoteDisplay(status -> { });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CastRemoteDisplayLocalService.STARTUP_CHECK_DELAY_MS));
        assertFalse(shadowOf(started.get()).isStoppedBySelf());
    }

    @Test
    public void aFailedStopReportsAnErrorAndResetsTheSession() {
        List<Status> errors = new ArrayList<>();
        // Callbacks can be written as a method reference, so it has one abstract method taking a
        // Status; each reported status lands in errors.
        CastRemoteDisplayLocalService.Callbacks callbacks = errors::add;
        CastRemoteDisplayLocalService service = Robolectric.buildService(CastRemoteDisplayLocalService.class).create().get();

        // The local variable callbacks holds the lambda strongly, so the WeakReference cannot be
        // emptied by garbage collection during the test.
        service.callbacksRef = new java.lang.ref.WeakReference<>(callbacks);
        service.stopRemoteDisplay();
        assertEquals(1, errors.size());
        assertEquals(2202, errors.get(0).getStatusCode());
        // Since callbacks is still strongly held, a null referent here means the service replaced
        // or cleared the reference itself after reporting the error.
        assertNull(service.callbacksRef.get());
    }
}
