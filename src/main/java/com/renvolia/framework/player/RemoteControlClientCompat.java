/*
 * Wraps a platform RemoteControlClient built from the media-button PendingIntent. The state and
 * flag setters forward unchanged. editMetadata() returns a MetadataEditorCompat whose put methods
 * return the editor itself for chaining. Nothing takes effect until apply() is called on it.
 */
package com.renvolia.framework.player;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;

/**
 * The lock-screen remote control of the player, over the platform RemoteControlClient.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat {

    private final RemoteControlClient remoteControlClient;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        remoteControlClient = new RemoteControlClient(mediaButtonIntent);
    }

    /**
     * Exposes the raw platform object because AudioManager registration accepts only that type.
     */
    public RemoteControlClient getActualRemoteControlClientObject() {
        return remoteControlClient;
    }

    public void setPlaybackState(int state) {
        remoteControlClient.setPlaybackState(state);
    }

    public void setTransportControlFlags(int transportControlFlags) {
        remoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    /**
     * With startEmpty true, the edit starts from no metadata. With false, it keeps the values
     * already set.
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        return new MetadataEditorCompat(remoteControlClient.editMetadata(startEmpty));
    }

    public static class MetadataEditorCompat {

        /**
         * Re-exports the platform artwork key so callers can use it without the platform class.
         */
        public static final int METADATA_KEY_ARTWORK = RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK;

        private final RemoteControlClient.MetadataEditor editor;

        MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
            this.editor = editor;
        }

        public MetadataEditorCompat putString(int key, String value) {
            editor.putString(key, value);
            return this;
        }

        public MetadataEditorCompat putLong(int key, long value) {
            editor.putLong(key, value);
            return this;
        }

        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            editor.putBitmap(key, bitmap);
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }
}
