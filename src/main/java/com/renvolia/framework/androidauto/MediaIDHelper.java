package com.renvolia.framework.androidauto;

/**
 * A playable media id is "musicId|type": the item's own id, and the type (the list) it was
 * browsed in.
 */
public class MediaIDHelper {

    /**
     * Split on the last separator, so a music id may itself hold '|' but a type must not:
     * "a|b|news" gives music id "a|b" and type "news".
     */
    private static final char SEPARATOR = '|';

    public static String createMediaID(String musicId, String type) {
        return musicId + SEPARATOR + type;
    }

    public static String extractMusicIDFromMediaID(String mediaId) {
        final int separator = mediaId.lastIndexOf(SEPARATOR);
        return separator < 0 ? mediaId : mediaId.substring(0, separator);
    }

    /**
     * null when the media id has no type.
     */
    public static String extractMusicTypeFromMediaID(String mediaId) {
        final int separator = mediaId.lastIndexOf(SEPARATOR);
        // A trailing separator gives an empty type, not null.
        return separator < 0 ? null : mediaId.substring(separator + 1);
    }
}
