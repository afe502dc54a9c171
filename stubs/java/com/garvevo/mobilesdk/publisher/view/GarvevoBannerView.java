/*
 * Stand-in for the ad SDK's GarvevoBannerView (an ad service): load() shows a plain placeholder banner and reports success; no ad server is asked.
 */
package com.garvevo.mobilesdk.publisher.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garvevo.mobilesdk.publisher.configuration.GarvevoAdConfiguration;

public class GarvevoBannerView extends FrameLayout {

    private GarvevoAdConfiguration adConfiguration;
    private GarvevoBannerViewCallback viewCallback;

    public GarvevoBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdConfiguration(GarvevoAdConfiguration adConfiguration) {
        this.adConfiguration = adConfiguration;
    }

    public void setViewCallback(GarvevoBannerViewCallback viewCallback) {
        this.viewCallback = viewCallback;
    }

    public void load() {
        removeAllViews();
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Advertisement");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setBackgroundColor(Color.LTGRAY);
        placeholder.setContentDescription(String.valueOf(adConfiguration));
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (viewCallback != null) viewCallback.onAdSuccess();
    }

    public void stop() {
        removeAllViews();
    }
}
