/*
 * Plays a Shoutcast/Icecast stream for ExoPlayer over a plain HttpURLConnection. The Factory gives
 * every new source the same user agent, listener, callback and extra headers. open() sends those
 * headers, then the User-Agent, then Icy-MetaData: 1. When the server answers with a positive
 * icy-metaint, it wraps the body in IcyInputStream. IcyInputStream counts down the audio bytes
 * left before each metadata block, then reads and drops that block and passes its text to the
 * callback, so read() only returns audio. IcyOkHttpDataSource and StreamProxy reuse the same
 * stream class and the metaInt parser.
 */
package com.renvolia.framework.player;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Reads a Shoutcast/Icecast stream over HttpURLConnection, asking for its metadata: the metadata
 * blocks are stripped from the audio and each stream title is handed to the callback.
 */
public class IcyDataSource implements DataSource {

    /**
     * Builds a new IcyDataSource on each call, all sharing these four values. Any of them may be
     * null, because the source checks each one before using it.
     */
    public static class Factory implements DataSource.Factory {

        private final String userAgent;
        private final TransferListener<? super DataSource> listener;
        private final IcyMetadataCallback callback;
        private final Map<String, String> headers;

        public Factory(String userAgent, TransferListener<? super DataSource> listener, IcyMetadataCallback callback,
                       Map<String, String> headers) {
            this.userAgent = userAgent;
            this.listener = listener;
            this.callback = callback;
            this.headers = headers;
        }

        @Override
        public DataSource createDataSource() {
            return new IcyDataSource(userAgent, listener, callback, headers);
        }
    }

    /**
     * Audio with a metadata block after every metaInt bytes: one length byte (times 16 bytes) and
     * the text, padded with NULs, e.g. "StreamTitle='Artist - Song';".
     */
    static class IcyInputStream extends FilterInputStream {

        private final int metaInt;
        private final IcyMetadataCallback callback;
        /**
         * Audio bytes still to pass before the next metadata block. It starts at metaInt and is
         * set back to metaInt after each block. With metaInt 16000, a 20000-byte request is capped
         * at 16000, and the following read first consumes the metadata block.
         */
        private int audioLeft;

        IcyInputStream(InputStream in, int metaInt, IcyMetadataCallback callback) {
            super(in);
            this.metaInt = metaInt;
            this.callback = callback;
            this.audioLeft = metaInt;
        }

        @Override
        public int read() throws IOException {
            // Routes single-byte reads through the block read so metadata is stripped here too.
            // The 0xff mask turns the signed byte into 0..255.
            byte[] one = new byte[1];
            int read = read(one, 0, 1);
            return read < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // Once the audio run is used up, the metadata block must be consumed before any more
            // audio. If the stream ends inside that block, the whole stream reports end of input.
            if (audioLeft == 0) {
                if (!readMetadata()) return -1;
                audioLeft = metaInt;
            }
            // Capping the request at audioLeft stops one read from running past the boundary into
            // the metadata bytes.
            int read = in.read(buffer, offset, Math.min(length, audioLeft));
            // A result of 0 or -1 leaves the count unchanged.
            if (read > 0) audioLeft -= read;
            return read;
        }

        private boolean readMetadata() throws IOException {
            // The length byte counts 16-byte units, so 0 means an empty block and 2 means 32 bytes
            // follow. The largest block is 255 * 16 = 4080 bytes.
            int blocks = in.read();
            if (blocks < 0) return false;
            byte[] metadata = new byte[blocks * 16];
            // Loops because one read may return fewer bytes than asked. An end of stream partway
            // through the block ends the audio as well.
            for (int done = 0; done < metadata.length; ) {
                int read = in.read(metadata, done, metadata.length - done);
                if (read < 0) return false;
                done += read;
            }
            // Cuts the text at the first NUL padding byte. Only non-empty text reaches the
            // callback, so an empty block fires nothing.
            String text = new String(metadata, "UTF-8");
            int end = text.indexOf('\0');
            if (end >= 0) text = text.substring(0, end);
            if (text.length() > 0 && callback != null) callback.playerMetadata(text);
            return true;
        }
    }

    /**
     * Parses the icy-metaint header after trimming whitespace, so " 16000 " gives 16000. A missing
     * or non-numeric value gives 0, which callers treat as no metadata and read the body
     * unchanged.
     */
    static int metaInt(String header) {
        try {
            return header == null ? 0 : Integer.parseInt(header.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private final String userAgent;
    private final TransferListener<? super DataSource> listener;
    private final IcyMetadataCallback callback;
    private final Map<String, String> headers;
    /**
     * The uri, connection and stream are set by open() and the last two are cleared by close().
     * uri is stored first, so getUri() reports it even when the request fails.
     */
    private Uri uri;
    private HttpURLConnection connection;
    private InputStream stream;

    IcyDataSource(String userAgent, TransferListener<? super DataSource> listener, IcyMetadataCallback callback,
                  Map<String, String> headers) {
        this.userAgent = userAgent;
        this.listener = listener;
        this.callback = callback;
        this.headers = headers;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // Set after the extra headers, so this User-Agent and the Icy-MetaData header below
        // replace any same-named entries from the map.
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        connection.setRequestProperty("Icy-MetaData", "1");
        // getResponseCode() sends the request. Any code outside 2xx (for example 404 gives 4)
        // disconnects through close() before throwing.
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            close();
            throw new IOException("HTTP " + code + " for " + uri);
        }
        int metaInt = metaInt(connection.getHeaderField("icy-metaint"));
        stream = metaInt > 0 ? new IcyInputStream(connection.getInputStream(), metaInt, callback) : connection.getInputStream();
        if (listener != null) listener.onTransferStart(this, dataSpec);
        long length = connection.getContentLength();
        // When metadata is interleaved, the bytes on the wire include the blocks, so the content
        // length would not match the audio and LENGTH_UNSET is returned. LENGTH_UNSET is also
        // returned when the server gives no length (-1).
        return metaInt > 0 || length < 0 ? C.LENGTH_UNSET : length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // Requires a successful open() first. A -1 from the stream becomes ExoPlayer's
        // RESULT_END_OF_INPUT.
        int read = stream.read(buffer, offset, readLength);
        if (read < 0) return C.RESULT_END_OF_INPUT;
        if (listener != null) listener.onBytesTransferred(this, read);
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        try {
            // onTransferEnd fires only when a stream exists, which matches open(): onTransferStart
            // is only called after the stream is set.
            if (stream != null) {
                stream.close();
                if (listener != null) listener.onTransferEnd(this);
            }
        } finally {
            if (connection != null) connection.disconnect();
            connection = null;
            stream = null;
        }
    }
}
