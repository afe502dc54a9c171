/*
 * Shows a swipeable pager of podcasts, one PodcastFragment per item, taken from the list picked by
 * the page extra and optionally narrowed by a filter string. Buttons inside the fragments call the
 * two-argument handlers here, which set the inherited podcast field and then reuse the parent's
 * single-podcast handlers. Starting playback records page, pager position and filter in the
 * app-wide CurrentPodcast.info. This lets onResume and setPlaylistIdx move the pager back to the
 * playing item only when this screen shows the same list. Player callbacks update only the visible
 * fragment, and only when it holds the current podcast.
 */
package com.renvolia.docsonone;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Filter;

import com.renvolia.docsonone.analytics.ATInternetManager;
import com.renvolia.docsonone.data.PodcastItem;
import com.renvolia.docsonone.fragment.PodcastFragment;
import com.renvolia.framework.player.StreamingApplication;

import java.util.ArrayList;

public class PodcastActivityV2 extends PodcastActivity {

    /**
     * Intent extra keys for the source list number, the starting position and the filter text.
     */
    public static final String PODCAST_PAGE_KEY = "podcastList";
    public static final String PODCAST_POSITION_KEY = "position";
    public static final String PODCASTS_FILTER_KEY = "podcast_filter_key";

    /**
     * Preference flag set by onGotItButtonClick; once it is true, the tutorial overlay stays
     * hidden.
     */
    private static final String HAS_VIEWED_TUTORIAL_KEY = "has_viewed_tutorial";

    private Toolbar tlbMain;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next podcasts.
     */
    private ViewPager mPager;
    /**
     * Set in onCreate from the application context, typed as the concrete application class.
     */
    private DocsOnOneMainApplication app;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;
    private SharedPreferences prefs;
    /**
     * Index the pager opens at, taken from the position extra or 0.
     */
    private int podcastPosition = 0;

    private ArrayList<PodcastItem> podcastList;
    // 0 = downloads, 1 = podcast feed, 2 = education feed, 3 = search results
    public int podcastPage = 1;
    /**
     * Empty means unfiltered. It is compared with CurrentPodcast.info.filterConstraint to tell
     * whether the playing item came from this same list.
     */
    private String podcastsFilterConstraint = "";
    /**
     * Set in onPause so that onResume moves the pager only when returning, not on the first start.
     */
    private boolean paused = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // super.onCreate picks the podcast extra or the current podcast, and may finish the
        // activity.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_podcast);

        tlbMain = (Toolbar) findViewById(R.id.tlbMain);
        initToolbar();

        try {

            app = (DocsOnOneMainApplication) getApplicationContext();
            prefs = PreferenceManager.getDefaultSharedPreferences(app);
            if (prefs.getBoolean(HAS_VIEWED_TUTORIAL_KEY, false)) {

                findViewById(R.id.instructionalOverlay).setVisibility(View.GONE);
            }

            final Bundle extras = this.getIntent().getExtras();
            if (extras != null && extras.containsKey(PODCAST_POSITION_KEY)) {

                podcastPosition = extras.getInt(PODCAST_POSITION_KEY);
            } else {

                podcastPosition = 0;
            }

            if (extras != null && extras.containsKey(PODCAST_PAGE_KEY)) {

                podcastPage = extras.getInt(PODCAST_PAGE_KEY);
            } else {

                podcastPage = 1;
            }

            podcastList = new ArrayList<>();

            // The page number selects the source list; any value outside 0 to 3 leaves the empty
            // list, which gives a pager with no pages.
            if (podcastPage == 1) {

                podcastList = app.podcastFeed.getPodcasts();
            } else if (podcastPage == 0) {

                podcastList = app.infoManager.getDownloadPodcasts();
            } else if (podcastPage == 2) {

                podcastList = app.podcastEducationFeed.getPodcasts();
            } else if (podcastPage == 3) {

                podcastList = docsOnOneApp.searchPodcasts;
            }

            // Instantiate a ViewPager and a PagerAdapter.
            mPager = (ViewPager) findViewById(R.id.pager);
            if (extras != null && extras.containsKey(PODCASTS_FILTER_KEY)) {

                if (extras.getString(PODCASTS_FILTER_KEY) != null) {

                    podcastsFilterConstraint = extras.getString(PODCASTS_FILTER_KEY);
                }

                // A non-empty filter runs PodcastActivityFilter, whose publishResults builds the
                // adapter from the matches, so podcastPosition then indexes the filtered list. An
                // empty filter shows the whole list.
                if (podcastsFilterConstraint.length() > 0) {

                    PodcastActivityFilter podcastFilter = new PodcastActivityFilter();

                    podcastFilter.filter(podcastsFilterConstraint);
                } else {

                    initAdapter(podcastList);
                }
            } else {

                initAdapter(podcastList);
            }
        } catch (Exception ex) {

            // Any failure during setup closes the screen.
            finish();
        }
    }

    private void initToolbar() {

        setSupportActionBar(tlbMain);

        tlbMain.setLogo(R.drawable.doconone_header_logo4);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Chooses the menu resource for the inherited menu handling.
        menuResourceId = R.menu.podcast_menu;
    }

    /**
     * Called either with the full list or from publishResults with the filtered one;
     * podcastPosition indexes whichever list is passed.
     */
    private void initAdapter(ArrayList<PodcastItem> podcasts) {

        // Instantiate a ViewPager and a PagerAdapter.
        mPagerAdapter = new PodcastPagerAdapter(getSupportFragmentManager(), podcasts);
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(podcastPosition);         // Start with selected podcast...
    }

    @Override
    public void onResume() {

        super.onResume();

        // Only after a pause: jumps to the page of the item the player last started, when it was
        // started from this screen's list (same page and filter). If that is missing, paused stays.
        if (paused && DocsOnOneMainApplication.CurrentPodcast.info != null) {

            final DocsOnOneMainApplication.PodcastInfo info = DocsOnOneMainApplication.CurrentPodcast.info;
            // Page and filter must both match, because the stored position indexes that exact
            // list.
            if (info.page == podcastPage && podcastsFilterConstraint.equals(info.filterConstraint)) {
                mPager.setCurrentItem(info.position);
            }

            paused = false;
        }

        // Reports a screen view to analytics on every resume.
        ATInternetManager.getInstance().tagScreen("docsonone.podcast", "audio");
    }

    @Override
    public void onPause() {

        super.onPause();

        paused = true;
    }

    /**
     * Some buttons are in fragment - handle them here
     */
    public void onOnDemandPlayStopButtonListener(final View view, final PodcastItem podcast) {

        Log.d("IMD", "onOnDemandPlayStopButtonListener: " + podcast.toString());

        // Set before super runs, because the parent handler reads this.podcast.
        this.podcast = podcast;

        final DocsOnOneMainApplication.PodcastInfo info = docsOnOneApp.new PodcastInfo();
        info.page = podcastPage;
        // The visible page index, so it indexes the list this pager shows, whether filtered or
        // not.
        info.position = mPager.getCurrentItem();
        info.filterConstraint = podcastsFilterConstraint;

        DocsOnOneMainApplication.CurrentPodcast.info = info;

        super.onOnDemandPlayStopButtonListener(view);
    }

    /**
     * Some buttons are in fragment - handle them here
     */
    public void onPlaylistButtonListener(final View view, final PodcastItem podcast) {

        // The fragment's podcast replaces the field that the parent's playlist handler reads.
        this.podcast = podcast;

        super.onPlaylistButtonListener(view);
    }

    /**
     * Some buttons are in fragment - handle them here
     */
    public void onDownloadWorksheetButtonListener(final View view, final PodcastItem podcast) {

        this.podcast = podcast;

        super.onDownloadWorksheetButtonListener(view);
    }

    /**
     * Some buttons are in fragment - handle them here
     */
    public void onShareButtonListener(final View view, final PodcastItem podcast) {

        this.podcast = podcast;

        super.onShareButtonListener(view);
    }

    /**
     * Work is posted with runOnUiThread. instantiateItem at the current index returns the fragment
     * for the visible page, and only that page's secondary progress changes.
     */
    public void setBufferPercent(final int value) {

        runOnUiThread(new Runnable() {

            public void run() {

                if (mPager == null || mPager.getAdapter() == null) {

                    return;
                }

                final PodcastFragment fragment = (PodcastFragment) mPager.getAdapter().instantiateItem(mPager, mPager.getCurrentItem());

                final PodcastItem podcast = fragment.getPodcast();

                if (podcast == null) {

                    return;
                }

                // IDs are compared ignoring case, so IDs that differ only in letter case count as
                // the playing podcast.
                if (DocsOnOneMainApplication.CurrentPodcast.podcast.id.equalsIgnoreCase(podcast.id)) {

                    fragment.updateSecondaryProgress(value);
                }
            }
        });
    }

    /**
     * Same lookup as setBufferPercent, but it updates the main progress bar.
     */
    public void setProgressPercent(final int value) {

        runOnUiThread(new Runnable() {

            public void run() {

                if (mPager != null && mPager.getAdapter() != null) {

                    final PodcastFragment fragment = (PodcastFragment) mPager.getAdapter().instantiateItem(mPager, mPager.getCurrentItem());

                    final PodcastItem podcast = fragment.getPodcast();

                    if (podcast == null) {

                        return;
                    }

                    if (DocsOnOneMainApplication.CurrentPodcast.podcast.id.equalsIgnoreCase(podcast.id)) {

                        fragment.updateProgress(value);
                    }
                } else {

                    return;
                }
            }
        });
    }

    /**
     * Receives the state pushed by PodcastActivity's resume and play handlers, and applies it to
     * the visible fragment's controls only when that fragment holds the current podcast.
     */
    public void setState(StreamingApplication.PlayerState state) {

        com.renvolia.framework.utils.Log.d("setState(" + state + ")");

        runOnUiThread(new Runnable() {

            public void run() {

                if (mPager == null || mPager.getAdapter() == null) {

                    return;
                }

                final PodcastFragment fragment = (PodcastFragment) mPager.getAdapter().instantiateItem(mPager, mPager.getCurrentItem());

                final PodcastItem podcast = fragment.getPodcast();

                if (podcast == null) {

                    return;
                }

                if (DocsOnOneMainApplication.CurrentPodcast.podcast.id.equalsIgnoreCase(podcast.id)) {

                    fragment.updateControls(state);
                }
            }
        });
    }

    /**
     * Stores the flag with apply, then hides the overlay at once without waiting for the write.
     */
    public void onGotItButtonClick(View view) {

        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(HAS_VIEWED_TUTORIAL_KEY, true);
        editor.apply();

        findViewById(R.id.instructionalOverlay).setVisibility(View.GONE);
    }

    /**
     * A pager adapter that provides one PodcastFragment per podcast in the list.
     */
    private class PodcastPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The list passed in, either the whole source list or the filter results.
         */
        private ArrayList<PodcastItem> items;

        public PodcastPagerAdapter(final FragmentManager fm, final ArrayList<PodcastItem> podcastItems) {

            super(fm);

            this.items = podcastItems;
        }

        /**
         * Each page gets a new fragment with its podcast in the "podcast" argument.
         */
        @Override
        public Fragment getItem(final int position) {

            final Bundle args = new Bundle();
            args.putParcelable("podcast", items.get(position));

            return PodcastFragment.newInstance(args);
        }

        @Override
        public int getCount() {

            // A null list gives zero pages.
            return items == null ? 0 : items.size();
        }
    }

    /**
     * Runs the inherited PodcastFilter over this activity's source list and rebuilds the pager
     * from its results.
     */
    private class PodcastActivityFilter extends PodcastFilter {

        protected Filter.FilterResults performFiltering(final CharSequence cs) {

            // podcasts is the inherited field the base filter reads, so it is set before super
            // runs.
            podcasts = podcastList;

            return super.performFiltering(cs);
        }

        protected void publishResults(final CharSequence cs, final Filter.FilterResults fr) {

            super.publishResults(cs, fr);

            // fr.values is cast to ArrayList<PodcastItem>, so the base filter must store that type
            // there.
            initAdapter((ArrayList<PodcastItem>) fr.values);
        }
    }

    @Override
    public void setPlaylistIdx(final int value) {

        // After the parent handles the new playlist index, the pager follows the playing item only
        // when it came from this page and filter; here the filter comparison ignores case, unlike
        // the one in onResume.
        super.setPlaylistIdx(value);

        final DocsOnOneMainApplication.PodcastInfo info = DocsOnOneMainApplication.CurrentPodcast.info;

        if (info.filterConstraint.equalsIgnoreCase(podcastsFilterConstraint) && info.page == podcastPage) {

            mPager.setCurrentItem(info.position, true);
        }
    }
}
