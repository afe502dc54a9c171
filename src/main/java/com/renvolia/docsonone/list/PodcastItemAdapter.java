/*
 * Binds podcast items to list rows built from the podcast_row layout. getView inflates or reuses a
 * row and caches its child views in a PodcastItemViewHolder tag. setView then fills in the title,
 * the HTML description, a formatted date and duration, and optionally a download progress bar read
 * from the application's info manager. The items list is the same one handed to ArrayAdapter, so
 * subclasses that change it change what the list shows.
 */
package com.renvolia.docsonone.list;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvolia.docsonone.DocsOnOneMainApplication;
import com.renvolia.docsonone.R;
import com.renvolia.docsonone.data.PodcastItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PodcastItemAdapter extends ArrayAdapter<PodcastItem> {

    public class PodcastItemViewHolder {
        public TextView txtPodcastTitle;
        public TextView txtPodcastDate;
        public TextView txtPodcastDescription;
        public ProgressBar prgPodcastDownload;
    }

    protected LayoutInflater inflater;
    protected ArrayList<PodcastItem> items;
    protected DocsOnOneMainApplication app = null;
    /**
     * Read both when a row is inflated, to look up the progress bar, and when it is bound, so set
     * it before rows are created.
     */
    private boolean showDownloadIndicator = false;
    /**
     * Parses RSS-style publication dates; the English locale lets day and month names parse
     * regardless of the device language.
     */
    private static SimpleDateFormat rssTimeFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, yyyy");

    public PodcastItemAdapter(Context context, int textViewResourceId,ArrayList<PodcastItem> items) {
        super(context, textViewResourceId, items);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.app = DocsOnOneMainApplication.getInstance();
        this.items = items;
    }

    public void showDownloadIndicator(boolean showDownloadIndicator) {
        this.showDownloadIndicator = showDownloadIndicator;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {

        View v = convertView;
        // Only a new row needs inflating and a holder; a recycled row already carries its holder
        // as its tag.
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.podcast_row, null);
            PodcastItemViewHolder viewHolder = new PodcastItemViewHolder();
            viewHolder.txtPodcastTitle = (TextView) v.findViewById(R.id.txtPodcastTitle);
            viewHolder.txtPodcastDate = (TextView) v.findViewById(R.id.txtPodcastDate);
            viewHolder.txtPodcastDescription = (TextView) v.findViewById(R.id.txtPodcastDescription);
            if (showDownloadIndicator)  viewHolder.prgPodcastDownload = (ProgressBar) v.findViewById(R.id.prgPodcastDownload);
            v.setTag(viewHolder);
        }
        ((ViewGroup) v).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        setView(pos, v);
        return v;
    }

    public void setView(int pos,View v){
        PodcastItemViewHolder viewHolder = (PodcastItemViewHolder) v.getTag();
        PodcastItem i = items.get(pos);
        // A null item leaves the row showing whatever it was last bound to.
        if (i != null) {
            viewHolder.txtPodcastTitle.setText(i.title);
            viewHolder.txtPodcastDescription.setText(fromHtml(i.description));
            viewHolder.txtPodcastDescription.setMovementMethod(TextViewLinkable.LocalLinkMovementMethod.getInstance());
            if (i.pubDate!=null && i.pubDate.length()>0){
                viewHolder.txtPodcastDate.setVisibility(View.VISIBLE);
                viewHolder.txtPodcastDate.setText(this.getDateDuration(i));
            } else {
                viewHolder.txtPodcastDate.setVisibility(View.GONE);
            }
            if (showDownloadIndicator){
                int percent=app.infoManager.getDownloadPodcastPercent(i.id);
                // Values below 100 show the bar, so 42 shows it 42 percent filled; 100 or more
                // hides it.
                if (percent<100)
                {
                    viewHolder.prgPodcastDownload.setVisibility(View.VISIBLE);
                    viewHolder.prgPodcastDownload.setProgress(percent);
                } else
                {
                    viewHolder.prgPodcastDownload.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns the month-name date followed by " - " and the text appendDurationText adds; if
     * parsing fails, the raw pubDate string is returned unchanged.
     */
    public String getDateDuration(PodcastItem podcastItem){
        String roughTime=podcastItem.pubDate;
        try {
            Date d= rssTimeFormat.parse(podcastItem.pubDate);
            StringBuilder sb=new StringBuilder(dateFormat.format(d));
            sb.append(" - ");
            podcastItem.appendDurationText(sb);
            roughTime = sb.toString();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return roughTime;
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(final String html) {
        // Null input gives an empty span instead of passing null on to Html.fromHtml.
        if (html==null) {
            return new SpannableString("");
        }
        Spanned result;
        // pick the fromHtml variant that matches the device's API level

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);;
        }
        return result;
    }

}
