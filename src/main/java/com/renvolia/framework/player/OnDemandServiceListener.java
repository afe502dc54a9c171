package com.renvolia.framework.player;

import com.renvolia.framework.chromecast.ChromecastOnDemandListener;

/**
 * Hears on-demand playback, from the local service or the Chromecast: state, progress, buffer,
 * metadata and the playlist position.
 */
public interface OnDemandServiceListener extends ChromecastOnDemandListener {

    void setMetadata(String metadata);

    void setBufferPercent(int bufferPercent);

    /**
     * The playlist index now playing, whether from the local service or the Chromecast.
     */
    void setPlaylistIdx(int playlistIdx);
}
