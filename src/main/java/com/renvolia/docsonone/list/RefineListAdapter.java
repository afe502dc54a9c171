/*
 * Adapter that shows a list of refine options, one text row per RefineItem. Selected items get
 * white text on the rte_filter_sel background, and the rest get rte_blue text on white. It reads
 * the list passed to its constructor directly, so changes to that list appear after the view is
 * refreshed.
 */
package com.renvolia.docsonone.list;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvolia.docsonone.R;
import com.renvolia.docsonone.data.RefineItem;

import java.util.ArrayList;

public class RefineListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<RefineItem> refineItems=new ArrayList<>();

    public RefineListAdapter(Context c, ArrayList<RefineItem> refItems) {
        context = c;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Replaces the empty initial list; the caller's list is kept by reference, not copied.
        refineItems= refItems;
    }

    @Override
    public int getCount() {
        return refineItems.size();
    }

    @Override
    public RefineItem getItem(int position) {
        return refineItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay stable when the list changes.
        return position;
    }

    private class ViewHolder {
        TextView txtRefineTitle;
        public LinearLayout refineListRow;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RefineListAdapter.ViewHolder holder;

        if (convertView == null) {
            holder = new RefineListAdapter.ViewHolder();
            convertView = inflater.inflate(
                    R.layout.refine_list_row, null);
            holder.txtRefineTitle = (TextView) convertView
                    .findViewById(R.id.txtRefineTitle);
            holder.refineListRow= (LinearLayout) convertView.findViewById(R.id.refineListRow);
            convertView.setTag(holder);
        } else {
            holder = (RefineListAdapter.ViewHolder) convertView.getTag();
        }

        RefineItem refineItem = refineItems.get(position);

        // Both branches set both the text colour and the background, so a recycled row never keeps
        // the look of the item it showed before.
        if (refineItem.isSelected()) {
            holder.txtRefineTitle.setTextColor(Color.WHITE);
            holder.refineListRow.setBackgroundResource(R.color.rte_filter_sel);
        } else {
            holder.txtRefineTitle.setTextColor(context.getResources().getColor(R.color.rte_blue));
            holder.refineListRow.setBackgroundResource(android.R.color.white);
        }
        holder.txtRefineTitle.setText(refineItem.getTitle());

        return convertView;

    }

}
