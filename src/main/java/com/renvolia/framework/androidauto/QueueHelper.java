package com.renvolia.framework.androidauto;

import android.support.v4.media.session.MediaSessionCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The now playing queue and lookups in it.
 */
public class QueueHelper {

    /**
     * The queue being played and the media id it was made for.
     */
    public static class QueueWrapper {
        private ArrayList<MediaSessionCompat.QueueItem> playingQueue;
        private String mediaId;

        public ArrayList<MediaSessionCompat.QueueItem> getPlayingQueue() {
            return playingQueue;
        }

        public void setPlayingQueue(ArrayList<MediaSessionCompat.QueueItem> playingQueue) {
            this.playingQueue = playingQueue;
        }

        public void setMediaId(String mediaId) {
            this.mediaId = mediaId;
        }
    }

    public static boolean isIndexPlayable(int index, List<MediaSessionCompat.QueueItem> queue) {
        // A null queue counts as not playable rather than throwing; a playable index runs from 0
        // to size - 1.
        return queue != null && index >= 0 && index < queue.size();
    }

    /**
     * -1 when no item has the media id.
     */
    public static int getMusicIndexOnQueue(Iterable<MediaSessionCompat.QueueItem> queue, String mediaId) {
        // Linear scan where the first match wins if ids repeat; mediaId must not be null, since
        // equals is called on it.
        int index = 0;
        for (MediaSessionCompat.QueueItem item : queue) {
            if (mediaId.equals(item.getDescription().getMediaId())) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * -1 when no item has the queue id.
     */
    public static int getMusicIndexOnQueue(Iterable<MediaSessionCompat.QueueItem> queue, long queueId) {
        // Matches the session's queue id, not the position in the list.
        int index = 0;
        for (MediaSessionCompat.QueueItem item : queue) {
            if (queueId == item.getQueueId()) {
                return index;
            }
            index++;
        }
        return -1;
    }
}
