package com.renvolia.framework.model.okhttp3;

import android.util.Log;

import com.renvolia.framework.model.Feed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A feed whose body is encrypted; subclasses read the plain text in parseDecryptedData.
 *
 * The decryption belongs to the shared settings' own format, which this tree does not hold: the
 * encrypted body is dropped unread, parseDecryptedData is never reached and the feed reports no
 * settings.
 */
public class EncryptedFeed extends Feed {

    private static final String TAG = "EncryptedFeed";

    @Override
    public void parseData(InputStream inputStream) {
        Log.d(TAG, "Encrypted feed not decrypted, no settings read (" + url + ")");
        try {
            // Closed even though the body is ignored, so the stream is released.
            inputStream.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Subclasses override this to read the plain text.
     */
    public void parseDecryptedData(InputStream inputStream) {
    }
}
