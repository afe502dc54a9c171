/*
 * Reads media through the content resolver for ExoPlayer. open() resolves the URI from the given
 * spec, or from the constructor's spec when none is given. It then skips to the spec's position
 * and sets a byte budget from the spec's length. read() counts that budget down, or reads to the
 * end of the stream when the length is unset. close() releases the stream.
 */
package com.renvolia.framework.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads media the app holds locally (content: or file: URIs) through the content resolver; opened
 * on its own DataSpec unless the player gives another.
 */
public class InputStreamDataSource implements DataSource {

    private final Context context;
    private final DataSpec dataSpec;
    private Uri uri;
    private InputStream stream;
    private long bytesRemaining;

    public InputStreamDataSource(Context context, DataSpec dataSpec) {
        this.context = context;
        this.dataSpec = dataSpec;
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        // A null spec falls back to the DataSpec given at construction.
        DataSpec open = spec != null ? spec : dataSpec;
        uri = open.uri;
        stream = context.getContentResolver().openInputStream(uri);
        if (stream == null) throw new FileNotFoundException(uri.toString());
        // skip() may skip fewer bytes than asked, so this loops. A result of 0 or less is treated
        // as failure rather than retried forever.
        for (long skip = open.position; skip > 0; ) {
            long skipped = stream.skip(skip);
            if (skipped <= 0) throw new IOException("Can't skip to " + open.position + " in " + uri);
            skip -= skipped;
        }
        // LENGTH_UNSET here means unbounded. Any other value is the number of bytes read() may
        // still return.
        bytesRemaining = open.length;
        return open.length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // Once the budget reaches 0, reading ends even if the stream has more. With length 100,
        // reads of 64 and 36 bytes are followed by end of input.
        if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT;
        // Taking the minimum with the int readLength keeps the value within int range before the
        // cast.
        int length = bytesRemaining == C.LENGTH_UNSET ? readLength : (int) Math.min(readLength, bytesRemaining);
        int read = stream.read(buffer, offset, length);
        if (read < 0) return C.RESULT_END_OF_INPUT;
        if (bytesRemaining != C.LENGTH_UNSET) bytesRemaining -= read;
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        if (stream != null) stream.close();
        stream = null;
    }
}
