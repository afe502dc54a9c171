/*
 * Builds the MediaMetadataCompat that the car shows for the item now playing, filling the media
 * id, title, subtitle, duration and album art URI in one builder chain.
 */
package com.renvolia.framework.androidauto;

import android.support.v4.media.MediaMetadataCompat;

/**
 * Media metadata as the car shows it.
 */
public class MetaDataHelper {

    /**
     * The title goes under both the title key and the display title key, and the duration is
     * stored as a long.
     */
    public static MediaMetadataCompat createNowPlayingMediaMetaData(String mediaId, String subtitle, long duration, String imageUrl, String title) {
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, imageUrl)
                .build();
    }
}
