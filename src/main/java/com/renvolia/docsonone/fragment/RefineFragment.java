/*
 * Shows a single-choice list of filter values, which are themes or counties from the application's
 * refine feed or broadcast years, and reports each choice to an optional listener. The list type
 * comes from the constructor and is also stored in the arguments, so a system-recreated instance
 * built with the no-argument constructor still knows it. Tapping an unselected row makes it the
 * only selected row and reports its title; tapping the selected row clears it and reports an empty
 * id.
 */
package com.renvolia.docsonone.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.renvolia.docsonone.R;
import com.renvolia.docsonone.data.RefineItem;
import com.renvolia.docsonone.list.RefineListAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public class RefineFragment extends DocsOnOneFragment implements ListView.OnItemClickListener {

    /**
     * onCreateView checks these values; any other type leaves the list as it already stands, empty
     * for a new instance.
     */
    public static final int THEME_TYPE = 0;
    public static final int COUNTY_TYPE = 1;
    public static final int BROADCAST_YEAR_TYPE = 2;

    private ListView refineList;
    private RefineListAdapter adapter;
    /**
     * Starts empty. onCreateView replaces it for themes and counties and fills it for years.
     */
    ArrayList<RefineItem> refineItems = new ArrayList<RefineItem>();
    private int refineType;
    private static final int MIN_BROADCAST_YEAR = 1954;

    /**
     * A fragment recreated by the system uses the no-argument constructor, so refineType is kept
     * in the arguments too.
     */
    @SuppressLint("ValidFragment")
    public RefineFragment(int refineType) {
        this.refineType = refineType;
        Bundle arguments = new Bundle();
        arguments.putInt("refineType", refineType);
        setArguments(arguments);
    }

    public RefineFragment() {

    }

    private OnFilterSelectedListener filterListener;

    public OnFilterSelectedListener getFilterListener() {
        return filterListener;
    }

    public void setFilterListener(
            OnFilterSelectedListener onTabSelectionListener) {
        this.filterListener = onTabSelectionListener;
    }

    public static RefineFragment getInstance(int refineType) {
        return new RefineFragment(refineType);
    }
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_refine, container, false);
        refineList = (ListView)view.findViewById(R.id.lstRefineItems);
        // The stored argument takes precedence, which is what restores the type after recreation.
        if (getArguments() != null) refineType = getArguments().getInt("refineType");
        if(refineType == THEME_TYPE) {
            refineItems = app.refineFeed.getThemes();
        }
        else if (refineType == COUNTY_TYPE) {
            refineItems = app.refineFeed.getCounties();
        }
        else if (refineType == BROADCAST_YEAR_TYPE) {
            // Filling only an empty list keeps a rebuilt view on the same instance from adding the
            // years twice.
            if(refineItems.size() == 0) {
                int year = Calendar.getInstance(Locale.UK).get(Calendar.YEAR);

                // Adds every year from MIN_BROADCAST_YEAR through the current year inclusive,
                // which is current year minus 1953 items. Reversing puts the current year first
                // and 1954 last.
                for (int i = MIN_BROADCAST_YEAR; i <= year; i++) {
                    RefineItem refineItem = new RefineItem(i + "");
                    refineItems.add(refineItem);
                }
                Collections.reverse(refineItems); //Most recent first
            }

        }

        adapter = new RefineListAdapter(app, refineItems);
        refineList.setAdapter(adapter);
        refineList.setOnItemClickListener(this);
        return view;
    }

    /**
     * Clears all selection flags without calling the listener. It needs the adapter, so
     * onCreateView must already have run.
     */
    public void clearFilter()
    {
        resetRefineItemSelState();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        RefineItem item = refineItems.get(position);
        // The id stays empty when the tap deselects, telling the listener the filter was removed.
        String refineId = "";
        if(!item.isSelected()){
            // Clears every other row first, so at most one item is selected.
            resetRefineItemSelState();
            item.setSelected(true);
            refineId =  item.getTitle();
        }
        else
            item.setSelected(false);
        adapter.notifyDataSetChanged();
        if(filterListener !=null){
            filterListener.OnFilterSelected(refineId, refineType);
        }
    }



    private void resetRefineItemSelState() {
        for (RefineItem refineItem : refineItems) {
            refineItem.setSelected(false);
        }
    }
    /**
     * Receives the selected title, or an empty string when cleared, together with the list type
     * constant.
     */
    public interface OnFilterSelectedListener {
        public void OnFilterSelected(String refineId, int refineType);

    }
}
