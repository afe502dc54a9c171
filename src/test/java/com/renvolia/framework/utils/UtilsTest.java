/*
 * Checks that Version compares dotted strings part by part as numbers, a missing part counting as
 * zero; signum keeps only compareTo's sign.
 */
package com.renvolia.framework.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static int compare(String a, String b) {
        return Integer.signum(new Version(a).compareTo(new Version(b)));
    }

    @Test
    public void versionsCompareByNumericParts() {
        assertEquals(-1, compare("1.2.0", "1.3"));
        // Numerically 10 beats 9, though as text "1.10" sorts first.
        assertEquals(1, compare("1.10", "1.9"));
        assertEquals(0, compare("1.3", "1.3.0"));
        assertEquals(1, compare("2.0.1", "2"));
        assertEquals(-1, compare("0.9.9", "1"));
    }
}
