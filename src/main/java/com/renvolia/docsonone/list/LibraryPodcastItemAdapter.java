/*
 * Podcast list adapter for the library that narrows its rows by a text query. The constructor
 * copies the starting items into allPodcasts, and getFilter lazily creates one LPIPodcastFilter.
 * That filter runs each query against the full copy, then writes the matches back into the shared
 * items list and refreshes the view.
 */
package com.renvolia.docsonone.list;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import com.renvolia.docsonone.PodcastFilter;
import com.renvolia.docsonone.data.PodcastItem;

import java.util.ArrayList;

public class LibraryPodcastItemAdapter extends PodcastItemAdapter implements Filterable {

    private ArrayList<PodcastItem> allPodcasts=new ArrayList<PodcastItem>();
    private LPIPodcastFilter podcastFilter;

    public LibraryPodcastItemAdapter(Context context, int textViewResourceId,ArrayList<PodcastItem> items) {
        super(context, textViewResourceId, items);
        for (PodcastItem item:items)
        {
            allPodcasts.add(item);
        }
    }

    @Override
    public Filter getFilter() {
        if (podcastFilter == null) {
            podcastFilter = new LPIPodcastFilter();
        }
        return podcastFilter;
    }

    private class LPIPodcastFilter extends PodcastFilter {


        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Each query starts from the full copy, not from an earlier result, so widening a
            // query brings rows back.
            podcasts=allPodcasts;
            return super.performFiltering(constraint);
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            super.publishResults(constraint,results);
            // With no matches, the displayed list keeps its previous rows and the view is only
            // invalidated.
            if (results.count==0){
                notifyDataSetInvalidated();
            } else {
                items.clear();
                for (PodcastItem item:(ArrayList<PodcastItem>)results.values)
                {
                    items.add(item);
                }
                notifyDataSetChanged();
            }

        }
    }
}
