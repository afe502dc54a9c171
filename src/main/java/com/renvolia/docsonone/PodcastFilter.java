/*
 * Narrows the podcast list by a constraint string for an Android Filter. The keywords "all", "new"
 * and "docArchive", in any case, pick fixed subsets, and any other text is a case-insensitive
 * substring search over titles and descriptions. performFiltering builds the result,
 * publishResults stores it in filteredPodcasts, and callers read it back through
 * getLastFilteredPodcasts. setPodcasts must supply the source list before any filtering.
 */
package com.renvolia.docsonone;

import android.widget.Filter;

import com.renvolia.docsonone.data.PodcastItem;

import java.util.ArrayList;

public class PodcastFilter extends Filter {


    public static final String FILTER_ALL = "all";

    public static final String FILTER_DOC_ARCHIVE = "docArchive";
    /**
     * Matched case-sensitively against titles: "new" keeps podcasts whose title lacks it, and
     * "docArchive" keeps those whose title has it.
     */
    private static final String DOC_ARCHIVE_TXT = "DocArchive";

    public static final String FILTER_NEW = "new";
    /**
     * Holds the last constraint passed to performFiltering, with null stored as "".
     */
    private String currentConstraint = FILTER_ALL;

    protected ArrayList<PodcastItem> podcasts;

    /**
     * @return the podcasts
     */
    public ArrayList<PodcastItem> getPodcasts() {
        return podcasts;
    }

    /**
     * @param podcasts the podcasts to set
     */
    public void setPodcasts(ArrayList<PodcastItem> podcasts) {
        this.podcasts = podcasts;
    }
    protected ArrayList<PodcastItem> filteredPodcasts;


    @Override
    protected FilterResults performFiltering(CharSequence constraint) {

        currentConstraint = constraint != null ? constraint.toString() : "";

        //Creating the filtered results holder object
        FilterResults results = new FilterResults();

        // If the constraint is null or empty, return all the items.
        if (constraint != null && constraint.length() != 0) {

            ArrayList<PodcastItem> filtered = new ArrayList<PodcastItem>();
            if (constraint.toString().equalsIgnoreCase(FILTER_ALL)) {

                // The source list itself is returned, not a copy, so later changes to podcasts
                // show through this result.
                results.values = podcasts;
                results.count = podcasts.size();

            } else if (constraint.toString().equalsIgnoreCase(FILTER_NEW)) {
                for (PodcastItem pitem : podcasts) {
                    if (!pitem.title.contains(DOC_ARCHIVE_TXT)) {
                        filtered.add(pitem);
                    }
                }
                results.values = filtered;
                results.count = filtered.size();
            } else if (constraint.toString().equalsIgnoreCase(FILTER_DOC_ARCHIVE)) {
                for (PodcastItem pitem : podcasts) {
                    if (pitem.title.contains(DOC_ARCHIVE_TXT)) {
                        filtered.add(pitem);
                    }
                }
                results.values = filtered;
                results.count = filtered.size();
            } else {
                if (constraint.toString().length() > 0) {
                    // Lowercasing both sides makes, for example, "war" match a title "World War
                    // Two". A hit in either the title or the description keeps the item.
                    String s = constraint.toString().toLowerCase();
                    for (int i = 0; i < podcasts.size(); i++) {
                        PodcastItem dataNames = podcasts.get(i);
                        if (dataNames.title.toLowerCase().contains(s) || dataNames.description.toLowerCase().contains(s)) {
                            filtered.add(dataNames);
                        }
                    }

                    results.values = filtered;
                    results.count = filtered.size();
                }
            }
        } else {
            // Return all podcasts unfiltered and set the size
            results.values = podcasts;
            results.count = podcasts.size();
        }

        return results;
    }


    public String getCurrentConstraint() {
        return currentConstraint;
    }


    public ArrayList<PodcastItem> getLastFilteredPodcasts() {
        return filteredPodcasts;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Runs after performFiltering, and the last published list replaces any earlier one.
        filteredPodcasts = (ArrayList<PodcastItem>) results.values;

    }


}
