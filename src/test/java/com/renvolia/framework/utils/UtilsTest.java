package com.renvolia.framework.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static int compare(String a, String b) {
        return Integer.signum(new Version(a).compareTo(new Version(b)));
    }

    @Test
    public void versionsCompareByNumericParts() {
        assertEquals(-1, compare("1.2.0", "1.3"));
        assertEquals(1, compare("1.10", "1.9"));
        assertEquals(0, compare("1.3", "1.3.0"));
        assertEquals(1, compare("2.0.1", "2"));
        assertEquals(-1, compare("0.9.9", "1"));
    }

    @Test
    public void installationIdIsKeptAcrossCallsAndRestarts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Field cached = Installation.class.getDeclaredField("id");
        cached.setAccessible(true);
        cached.set(null, null);
        String first = Installation.id(context);
        assertEquals(first, Installation.id(context));
        assertTrue(new File(context.getFilesDir(), "INSTALLATION").exists());

        // a restart forgets the in-memory copy; the id comes back from the file
        cached.set(null, null);
        assertEquals(first, Installation.id(context));
    }
}
