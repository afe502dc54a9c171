package com.renvolia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The host's part, which Robolectric leaves to the test: running the services the app binds,
 * decoding media (every data source gets the given duration) and letting time pass on the main
 * looper while the app's threads work. A process starts with no singletons; forget() clears them
 * between tests.
 */
public final class Host {

    private Host() {
    }

    /** Runs the service when the app binds the intent new Intent(app, service). */
    public static <T extends Service> T serve(Application app, Class<T> service) {
        Intent intent = new Intent(app, service);
        // Each call makes one instance, created but never started. The app's bindService for this
        // intent gets the binder returned here.
        T instance = Robolectric.buildService(service, intent).create().get();
        IBinder binder = instance.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), binder);
        return instance;
    }

    public static void decodeMedia(int durationMs) {
        // Every source gets the same duration; 0 is the preparation delay, so prepare finishes at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets media time pass. */
    public static void play(Duration time) {
        // idleFor moves the main looper's clock forward and runs what falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Runs the main looper until the condition holds (10 s at most of real time). */
    public static void await(Callable<Boolean> condition) throws Exception {
        // nanoTime is monotonic, so a change of the wall clock neither shortens nor stretches the
        // 10 s.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            idle();
            if (condition.call()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
    }

    /** Clears the static singleton fields of these classes, as a new process would have them. */
    public static void forget(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            for (Field field : c.getDeclaredFields()) {
                // A field is cleared when it is static, not final, and can hold an instance of the
                // class, so a static Object field is cleared too. Final fields are left alone
                // because set would throw on them.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && field.getType().isAssignableFrom(c)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }
}
