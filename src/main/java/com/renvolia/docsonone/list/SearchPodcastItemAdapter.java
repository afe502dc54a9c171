/*
 * Adapter for search results that narrows podcasts step by step as a query is refined. The
 * constructor copies the starting items into allPodcasts. The first filter pass builds its working
 * list from that copy, and each published result becomes the base for the next pass. resetFilter
 * discards the filter so the next getFilter call starts over from allPodcasts, and it can also
 * restore the full list on screen.
 */
package com.renvolia.docsonone.list;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import com.renvolia.docsonone.PodcastFilter;
import com.renvolia.docsonone.data.PodcastItem;

import java.util.ArrayList;

public class SearchPodcastItemAdapter extends PodcastItemAdapter implements Filterable {

    private ArrayList<PodcastItem> allPodcasts=new ArrayList<>();
    private SPIPodcastFilter podcastFilter;

    public SearchPodcastItemAdapter(Context context, int textViewResourceId,ArrayList<PodcastItem> items) {
        super(context, textViewResourceId, items);

        for (PodcastItem item:items)
        {
            allPodcasts.add(item);
        }
    }

    public ArrayList<PodcastItem> getAllPodcasts() {
        return allPodcasts;
    }

    /**
     * Replaces the reference only; the current filter keeps its working list until resetFilter is
     * called.
     */
    public void setAllPodcasts(ArrayList<PodcastItem> allPodcasts) {
        this.allPodcasts = allPodcasts;
    }

    @Override
    public Filter getFilter() {
        if (podcastFilter == null) {
            podcastFilter = new SPIPodcastFilter();
        }
        return podcastFilter;
    }

    public void resetFilter(boolean updateList) {
        // With updateList false, only the filter is dropped; rows on screen stay as they are until
        // the next query.
        podcastFilter = null;
        if (updateList) {
            items.clear();
            for (PodcastItem item:allPodcasts)
            {
                items.add(item);
            }
            notifyDataSetChanged();
        }
    }

    private class SPIPodcastFilter extends PodcastFilter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Only the first pass of a filter instance copies allPodcasts; later passes reuse the
            // previous result.
            if (podcasts==null){
                podcasts= new ArrayList<>();
                for (PodcastItem item:allPodcasts)
                {
                    podcasts.add(item);
                }
            }
            return super.performFiltering(constraint);
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            super.publishResults(constraint,results);
            items.clear();
            for (PodcastItem item:(ArrayList<PodcastItem>)results.values)
            {
                items.add(item);
            }
            // Stores the result as the base for the next query, in a new list so that a pass still
            // reading the old one on the filter's thread is not disturbed. No notifyDataSetChanged
            // is called here, so the view refreshes only when the caller triggers it.
            podcasts = new ArrayList<>();
            for (PodcastItem item:items)
            {
                podcasts.add(item);
            }
        }
    }
}
