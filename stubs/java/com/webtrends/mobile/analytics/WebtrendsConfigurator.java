/*
 * Stand-in for the Webtrends mobile SDK's configurator: logs the call and contacts no server.
 */
package com.webtrends.mobile.analytics;

import android.content.Context;
import android.util.Log;

public final class WebtrendsConfigurator {

    private WebtrendsConfigurator() {
    }

    public static void ConfigureDC(Context context) {
        Log.d("Webtrends", "ConfigureDC " + context.getPackageName());
    }
}
