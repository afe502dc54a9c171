/*
 * Shows podcasts matching a search passed in through the launching intent: a keyword under
 * QUERY_KEY plus theme, county and year filter strings. onCreate reads the extras and wraps the
 * three filters as FilterConstraint entries indexed 0, 1 and 2. It then calls search, which
 * fetches matches from the app's podcast feed into docsOnOneApp.searchPodcasts and binds them to a
 * SearchPodcastItemAdapter. search also sets the title and runs the filters through the adapter
 * one after another. Tapping a row opens PodcastActivityV2 for that position.
 */
package com.renvolia.docsonone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renvolia.docsonone.analytics.ATInternetManager;
import com.renvolia.docsonone.list.SearchPodcastItemAdapter;
import com.renvolia.framework.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends DocsOnOneActivity {

    public final static String QUERY_KEY = "query";
    public final static String THEME_KEY = "theme";
    public final static String COUNTY_KEY = "county";
    public final static String BROADCAST_YEAR_KEY = "year";

    private String mTheme;
    private String mCounty;
    private String mYear;

    private ListView lstItems = null;
    private Toolbar tlbMain = null;
    private FilterConstraint[] filterContraints;

    public String mQuery = "";
    private SearchPodcastItemAdapter adapter;

    /**
     * Pairs a filter value with its kind: filterType 0 is theme, 1 is county and 2 is year,
     * matching the order setupFilterConstraints builds them in.
     */
    public static class FilterConstraint {
        String constraint;
        int filterType;

        public FilterConstraint(String constraint, int filterType) {
            super();
            this.constraint = constraint;
            this.filterType = filterType;
        }
    }

    ;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without an initialised app framework the screen closes before any layout or extras are
        // touched.
        if (app == null || !app.frameworkInitialised) {
            this.finish();
            return;
        }

        setContentView(R.layout.search);
        tlbMain = (Toolbar) findViewById(R.id.tlbMain);
        initToolbar();

        lstItems = (ListView) findViewById(R.id.lstItems);

        final Bundle extras = getIntent().getExtras();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            menuResourceId = R.menu.search_menu;
            actionBar.setTitle("");
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        // Each extra may be absent. search and updateTitle treat a null string the same as an
        // empty one.
        mQuery = extras.getString(QUERY_KEY);
        mTheme = extras.getString(THEME_KEY);
        mCounty = extras.getString(COUNTY_KEY);
        mYear = extras.getString(BROADCAST_YEAR_KEY);

        setupFilterConstraints(mTheme, mCounty, mYear);

        search(mQuery, true);

    }

    private void setupFilterConstraints(String theme, String county, String year) {
        // Each entry's array position equals its filterType.
        filterContraints = new FilterConstraint[]{
                new FilterConstraint(theme, 0),
                new FilterConstraint(county, 1),
                new FilterConstraint(year, 2)
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        ATInternetManager.getInstance().tagScreen("docsonone.search results", "audio");
    }

    @Override
    public void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

    }

    private void initToolbar() {
        setSupportActionBar(tlbMain);
        tlbMain.setLogo(R.drawable.doconone_header_logo4);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        menuResourceId = R.menu.search_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    protected void search(String query, boolean saveSearch) {

        // An empty or missing query takes a copy of the full podcast list, and otherwise the
        // feed's query method picks the matches.
        if (query == null || query.length() == 0) {
            docsOnOneApp.searchPodcasts = docsOnOneApp.podcastFeed.getPodcastsCopy();
        } else {
            docsOnOneApp.searchPodcasts = docsOnOneApp.podcastFeed.getPodcasts(query);
        }

        // A null result from the feed is reported as a bad query with a toast, and the list is
        // left unchanged.
        if (docsOnOneApp.searchPodcasts == null) {
            Toast.makeText(thisActivity, R.string.search_bad_query_warning, Toast.LENGTH_LONG).show();
        } else if (saveSearch || (query != null && query.length() > 2)) {
            adapter = new SearchPodcastItemAdapter(app, R.id.txtPodcastTitle, docsOnOneApp.searchPodcasts);
            lstItems.setAdapter(adapter);
            lstItems.setOnItemClickListener(onItemClickListener);
            updateTitle(query, filterContraints);
            // Filtering starts at constraint 0 and continues through the chain in applyFilters.
            applyFilters(filterContraints, 0);
        }
        search = true;

    }

    /**
     * Joins the non-empty query and filter values with " , " and puts " AND " before the last one.
     * For query "war", theme "History", an empty county and year "1990", the title becomes "WAR ,
     * HISTORY AND 1990", which replaces #QUERY# in the search_title string. With nothing to show,
     * the title view keeps its current text.
     */
    private void updateTitle(String query, FilterConstraint[] filterContraints) {
        List<String> filterItems = new ArrayList<>();
        String title = "";
        if (query != null && query.length() > 0) {
            filterItems.add(query);
        }

        for (FilterConstraint filterConstraint : filterContraints) {
            if (filterConstraint.constraint != null && filterConstraint.constraint.length() > 0) {
                filterItems.add(filterConstraint.constraint);
            }
        }

        if (filterItems.size() == 0) {
            return;
        }
        title = filterItems.get(0);
        for (int i = 1; i < filterItems.size(); i++) {
            if (i == filterItems.size() - 1) {
                title += " AND ";
            } else {
                title += " , ";
            }
            title += filterItems.get(i);
        }
        TextView txt = (TextView) this.findViewById(R.id.txtTitle);
        txt.setText(getString(R.string.search_title).replace("#QUERY#", title.toUpperCase()));
    }

    protected AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View container, int position, long id) {

            Log.d("onItemClick()");
            Log.d("position: " + position);

            final Intent intent = new Intent(thisActivity, PodcastActivityV2.class);
            intent.putExtra("position", position);
            // A fixed extra sent alongside the tapped row's position.
            intent.putExtra("podcastList", 3);
            startActivity(intent);

        }

    };

    // Applies the constraints one after another, each once the previous filter has completed
    private void applyFilters(final FilterConstraint[] filterContraints, final int startIdx) {
        // Stops once every constraint has run, then refreshes the list.
        if (adapter == null || startIdx >= filterContraints.length) {
            adapter.notifyDataSetChanged();
            return;
        }
        // Filter.filter works asynchronously, so the next constraint starts only from
        // onFilterComplete. This keeps theme, county and year applied in that order. Whether each
        // one narrows the previous result depends on the adapter's filter.
        adapter.getFilter().filter(filterContraints[startIdx].constraint, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {

                applyFilters(filterContraints, startIdx + 1);

            }

        });
    }

}
