/*
 * Checks that PodcastFilter narrows three episodes by the constraint handed to it: the all and new
 * keys, an uppercase DocArchive prefix, free text that matches or misses, and an empty constraint.
 * Each run goes through the filter() helper, so the result read back is always the one the last
 * call published.
 */
package com.renvolia.docsonone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.Filter;

import com.renvolia.docsonone.data.PodcastItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PodcastFilterTest {

    /**
     * Builds an episode with only a title and description set, since those are the only fields the
     * filter is tested on here.
     */
    private static PodcastItem item(String title, String description) {
        PodcastItem p = new PodcastItem();
        p.title = title;
        p.description = description;
        return p;
    }

    /**
     * "mine" and "river" both hold the text mine, one in the title and one in the description, so
     * "MINE" shows that both fields are searched; "archive" is the only DocArchive title.
     */
    private final PodcastItem mine = item("The Coal Mine", "Miners of Arigna");
    private final PodcastItem archive = item("DocArchive: The Islanders", "Life on Tory");
    private final PodcastItem river = item("River Shannon", "A journey by boat past the mine");

    /**
     * Filter.filter works off the calling thread and posts its results to the main looper, so the
     * looper is idled before the last filtered list is read.
     */
    private ArrayList<PodcastItem> filter(PodcastFilter filter, String constraint) {
        filter.filter(constraint);
        ShadowLooper.idleMainLooper();
        return filter.getLastFilteredPodcasts();
    }

    @Test
    public void allNewArchiveAndTextNarrowTheLibrary() {
        PodcastFilter filter = new PodcastFilter();
        ArrayList<PodcastItem> podcasts = new ArrayList<>(Arrays.asList(mine, archive, river));
        filter.setPodcasts(podcasts);

        // assertSame shows that FILTER_ALL hands back the very list given to setPodcasts, not a
        // copy.
        assertSame(podcasts, filter(filter, PodcastFilter.FILTER_ALL));
        // With these fixtures FILTER_NEW leaves out only the DocArchive episode and keeps the
        // others in their order.
        assertEquals(Arrays.asList(mine, river), filter(filter, PodcastFilter.FILTER_NEW));
        assertEquals(Arrays.asList(archive), filter(filter, "DOCARCHIVE"));
        // free text: case-insensitive over title and description
        assertEquals(Arrays.asList(mine, river), filter(filter, "MINE"));
        // The constraint is kept exactly as given, in upper case, not lowered.
        assertEquals("MINE", filter.getCurrentConstraint());
        assertEquals(Arrays.asList(), filter(filter, "nothing like it"));
        // an empty constraint gives everything back
        assertSame(podcasts, filter(filter, ""));
        assertEquals(3, podcasts.size());
    }
}
