package com.renvolia.framework.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import com.renvolia.framework.utils.Log;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image in the background and scales it to fit the preferred size (or keeps it as it
 * is when allowed to exceed it); the result, null on failure, goes to onPostExecute.
 */
public class FetchBitmapTask extends AsyncTask<Uri, Void, Bitmap> {

    private final int preferredWidth;
    private final int preferredHeight;
    private final boolean allowedToExceed;

    public FetchBitmapTask(int preferredWidth, int preferredHeight, boolean allowedToExceed) {
        this.preferredWidth = preferredWidth;
        this.preferredHeight = preferredHeight;
        this.allowedToExceed = allowedToExceed;
    }

    @Override
    protected Bitmap doInBackground(Uri... uris) {
        // An empty call or a null URI gives null without opening any connection.
        if (uris.length == 0 || uris[0] == null) return null;
        try (InputStream in = new URL(uris[0].toString()).openStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // An undecodable stream gives a null bitmap, returned as is; an image already within
            // both bounds is never enlarged.
            if (bitmap == null || allowedToExceed
                    || (bitmap.getWidth() <= preferredWidth && bitmap.getHeight() <= preferredHeight)) {
                return bitmap;
            }
            // The smaller ratio keeps the aspect and fits both bounds: 1000x500 into 300x300 gives
            // 0.3, so 300x150.
            float scale = Math.min(preferredWidth / (float) bitmap.getWidth(), preferredHeight / (float) bitmap.getHeight());
            // Never below one pixel, since createScaledBitmap rejects a zero width or height.
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        } catch (Exception e) {
            Log.e("Can't fetch " + uris[0] + ": " + e.getMessage());
            return null;
        }
    }
}
