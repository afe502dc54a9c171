/*
 * Shows the main podcast feed with three filter tabs (all, new, doc archive) and opens the player
 * for a tapped row. onCreateView fills the list from the feed's current podcasts, starts the feed
 * as a one-shot observer when the network is up, and then wires the tabs through setupFilter. A
 * tab click filters the adapter and restyles all three tabs. refreshList carries the current
 * filter constraint over to each new adapter, and a tap sends the position together with that
 * constraint.
 */
package com.renvolia.docsonone.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvolia.docsonone.PodcastActivityV2;
import com.renvolia.docsonone.PodcastFilter;
import com.renvolia.docsonone.R;
import com.renvolia.docsonone.data.PodcastItem;
import com.renvolia.docsonone.list.LibraryPodcastItemAdapter;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.utils.Utils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class LibraryFragment extends DocsOnOneFragment implements Observer {

    /**
     * This field hides the inherited adapter, so code in DocsOnOneFragment does not see the
     * adapter set here.
     */
    private LibraryPodcastItemAdapter adapter = null;
    private RelativeLayout filterAll;
    private RelativeLayout filterNew;
    private RelativeLayout filterDocArchive;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("onCreateView()");

        // The layout must contain lstItems and the three filter tabs looked up below.
        rootView = (ViewGroup) inflater.inflate(R.layout.library, container, false);

        // On this early return the tab fields stay null and setupFilter is never called, so no tab
        // has a click listener.
        if (app == null || !app.frameworkInitialised) {
            return rootView;
        }
        refreshList();
        if (Utils.isNetworkConnected(app)) {
            // Registered before startFeed so the notification cannot be missed; update removes the
            // observer again.
            app.podcastFeed.addObserver(this);
            app.podcastFeed.startFeed();
        }

        // The tabs are looked up after refreshList, so the first refresh does not touch them.
        filterNew = (RelativeLayout) rootView.findViewById(R.id.filterNew);
        filterAll = (RelativeLayout) rootView.findViewById(R.id.filterAll);
        filterDocArchive = (RelativeLayout) rootView.findViewById(R.id.filterDocArchive);
        setupFilter();

        return rootView;
    }

    /**
     * Starts with All shown as selected, which matches the FILTER_ALL default refreshList uses
     * when no adapter existed yet.
     */
    private void setupFilter() {
        //set background of container of the child TextView to selected and text color of child TextView
        setBackgroundPreservePading(filterAll, R.drawable.filter_button_bg_selected);
        ((TextView) filterAll.getChildAt(0)).setTextColor(Color.WHITE);
        setBackgroundPreservePading(filterNew, R.drawable.filter_button_bg_selector);
        ((TextView) filterNew.getChildAt(0)).setTextColor(Color.BLACK);
        setBackgroundPreservePading(filterDocArchive, R.drawable.filter_button_bg_selector);
        ((TextView) filterDocArchive.getChildAt(0)).setTextColor(Color.BLACK);

        // Each tab applies its filter, then restyles itself as selected and the other two as
        // unselected. The first child of each tab must be a TextView. If no feed was ever loaded,
        // there is no list to filter yet.
        filterNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The constraint strings "new", "all" and "docArchive" are what PodcastFilter
                // receives and later returns from getCurrentConstraint.
                if (adapter != null) adapter.getFilter().filter("new");
                setBackgroundPreservePading(view, R.drawable.filter_button_bg_selected);
                ((TextView) ((RelativeLayout) view).getChildAt(0)).setTextColor(Color.WHITE);
                setBackgroundPreservePading(filterAll, R.drawable.filter_button_bg_selector);
                ((TextView) filterAll.getChildAt(0)).setTextColor(Color.BLACK);
                setBackgroundPreservePading(filterDocArchive, R.drawable.filter_button_bg_selector);
                ((TextView) filterDocArchive.getChildAt(0)).setTextColor(Color.BLACK);
            }
        });

        filterAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter != null) adapter.getFilter().filter("all");
                setBackgroundPreservePading(view, R.drawable.filter_button_bg_selected);
                ((TextView) ((RelativeLayout) view).getChildAt(0)).setTextColor(Color.WHITE);
                setBackgroundPreservePading(filterNew, R.drawable.filter_button_bg_selector);
                ((TextView) filterNew.getChildAt(0)).setTextColor(Color.BLACK);
                setBackgroundPreservePading(filterDocArchive, R.drawable.filter_button_bg_selector);
                ((TextView) filterDocArchive.getChildAt(0)).setTextColor(Color.BLACK);
            }
        });

        filterDocArchive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter != null) adapter.getFilter().filter("docArchive");
                setBackgroundPreservePading(view, R.drawable.filter_button_bg_selected);
                ((TextView) ((RelativeLayout) view).getChildAt(0)).setTextColor(Color.WHITE);
                setBackgroundPreservePading(filterAll, R.drawable.filter_button_bg_selector);
                ((TextView) filterAll.getChildAt(0)).setTextColor(Color.BLACK);
                setBackgroundPreservePading(filterNew, R.drawable.filter_button_bg_selector);
                ((TextView) filterNew.getChildAt(0)).setTextColor(Color.BLACK);
            }
        });
    }

    /**
     * Setting a background resource can replace the view's padding with the drawable's own, so the
     * four paddings are saved first and put back afterwards.
     */
    private void setBackgroundPreservePading(View view, int resource) {
        int pLeft, pTop, pRight, pBottom;
        pLeft = view.getPaddingLeft();
        pTop = view.getPaddingTop();
        pRight = view.getPaddingRight();
        pBottom = view.getPaddingBottom();

        view.setBackgroundResource(resource);
        view.setPadding(pLeft, pTop, pRight, pBottom);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void refreshList() {
        Log.d("refreshList()");

        // The list view is looked up again on each call because refreshList also runs from update
        // after the feed loads.
        ListView lstItems = (ListView) rootView.findViewById(R.id.lstItems);
        podcasts = app.podcastFeed.getPodcasts();
        if (podcasts != null) {
            // A new adapter takes the previously chosen filter, so the list matches the selected tab.
            String constraint = adapter != null ? ((PodcastFilter) adapter.getFilter()).getCurrentConstraint() : PodcastFilter.FILTER_ALL;
            adapter = new LibraryPodcastItemAdapter(app, R.id.txtPodcastTitle, new ArrayList<PodcastItem>(podcasts));
            lstItems.setAdapter(adapter);
            lstItems.setOnItemClickListener(onItemClickListener);
            // Android's Filter works asynchronously, so the new adapter can briefly show all rows
            // before the constraint is applied.
            adapter.getFilter().filter(constraint);

        }
    }

    /**
     * Sends list code 1, the row position and the current constraint, so the position, which
     * counts rows of the filtered list, comes with the filter that produced it.
     */
    protected AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
            Log.d("onItemClick()");
            Log.d("position: " + position);
            Intent i = new Intent(parentActivity, PodcastActivityV2.class);
            i.putExtra("position", position);
            i.putExtra("podcastList", 1);
            i.putExtra("podcast_filter_key", ((PodcastFilter) adapter.getFilter()).getCurrentConstraint());
            startActivity(i);
        }
    };

    @Override
    public void update(Observable observable, Object data) {
        if (observable == app.podcastFeed) {
            Log.d("observable == app.podcastFeed");
            // One-shot: the next onCreateView registers the observer again.
            app.podcastFeed.deleteObserver(this);

            // Only an object of exactly class Exception counts as failure, and data must not be
            // null; any other value rebuilds the list while keeping the current filter.
            if (data.getClass() == Exception.class) {

                Log.e("Failed to download podcasts...using cached podcasts");
            } else {
                if (parentActivity != null) {
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (parentActivity != null) {
                                refreshList();
                            }
                        }
                    });
                }
            }
        }
    }

}
