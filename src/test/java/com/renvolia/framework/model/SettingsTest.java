/*
 * Tests that Settings values written after load and save come back in a fresh instance loaded
 * under the same name, with deletions kept. They also test that an instance never loaded ignores
 * writes and answers every getter with its default.
 */
package com.renvolia.framework.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void valuesSurviveSaveAndAFreshLoad() {
        Context context = RuntimeEnvironment.getApplication();
        Settings settings = new Settings();
        // load must come before any set; the second test shows that writes made without it are
        // ignored.
        settings.load(context, "test");
        settings.set("name", "Docs");
        settings.set("count", 7);
        settings.set("stamp", 123456789012L);
        settings.set("on", true);
        settings.set("ratio", 0.5f);
        settings.set("gone", "soon");
        settings.save();
        // Deleting a key after it was saved, then saving again, removes it from storage, so getAll
        // later counts the five keys left.
        settings.delete("gone");
        settings.save();

        Settings fresh = new Settings();
        fresh.load(context, "test");
        assertEquals("Docs", fresh.getString("name"));
        assertEquals(7, fresh.getInt("count"));
        assertEquals(123456789012L, fresh.getLong("stamp"));
        assertTrue(fresh.getBoolean("on"));
        assertEquals(0.5f, fresh.getFloat("ratio"), 0f);
        assertFalse(fresh.contains("gone"));
        assertEquals(5, fresh.getAll().size());
        // missing keys give the defaults
        assertEquals(-1, fresh.getInt("missing"));
        assertNull(fresh.getString("missing"));

        // deleteAll takes effect in storage only once save runs after it.
        fresh.deleteAll();
        fresh.save();
        Settings cleared = new Settings();
        cleared.load(context, "test");
        assertTrue(cleared.getAll().isEmpty());
    }

    @Test
    public void beforeLoadGettersGiveDefaultsAndSettersDoNothing() {
        Settings settings = new Settings();
        settings.set("name", "x");
        settings.save();
        assertNull(settings.getString("name"));
        assertEquals(-1, settings.getLong("name"));
        assertFalse(settings.contains("name"));
        // Before load, getAll gives null, not an empty map.
        assertNull(settings.getAll());
    }
}
