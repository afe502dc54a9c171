/*
 * Stand-in for ExoPlayer's MediaSource: the media a player is prepared with.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public interface MediaSource {

    Uri getUri();

    /**
     * The data source the player loads the media through; null for an adaptive stream, which the
     * platform player fetches itself.
     */
    DataSource.Factory getDataSourceFactory();
}
