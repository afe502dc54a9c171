/*
 * Reads HTTP media for ExoPlayer through OkHttp. The Factory derives a client for each source from
 * the framework's shared Feed client, adding the redirect setting and the interceptors. open()
 * builds the request through the overridable request() hook and runs it synchronously. It throws
 * on a non-success code, takes the body through the overridable openStream() hook, reports the
 * transfer start and returns the content length. read() forwards to that stream and reports the
 * byte counts. close() releases the response. IcyOkHttpDataSource changes behaviour only through
 * the two hooks and open().
 */
package com.renvolia.framework.player;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.renvolia.framework.model.Feed;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads a stream over HTTP with the framework's OkHttp client, sending the app's headers and
 * user agent and running the stream interceptors.
 */
public class OkHttpDataSource implements DataSource {

    public static class Factory implements DataSource.Factory {

        /**
         * The shared values are protected so a subclass factory can pass them to its own source
         * type.
         */
        protected final String userAgent;
        protected final TransferListener<? super DataSource> listener;
        private final boolean allowCrossProtocolRedirects;
        protected final Map<String, String> headers;
        private final List<Interceptor> interceptors;

        public Factory(String userAgent, TransferListener<? super DataSource> listener, boolean allowCrossProtocolRedirects,
                       Map<String, String> headers, List<Interceptor> interceptors) {
            this.userAgent = userAgent;
            this.listener = listener;
            this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
            this.headers = headers;
            this.interceptors = interceptors;
        }

        /**
         * Each call builds a new client from the shared one via newBuilder(), so the changes here
         * leave the shared client as it was. followSslRedirects controls redirects between http
         * and https. The interceptors are appended in list order after any the shared client
         * already has.
         */
        protected OkHttpClient client() {
            OkHttpClient.Builder builder = Feed.getOkHttpClient().newBuilder().followSslRedirects(allowCrossProtocolRedirects);
            if (interceptors != null) {
                for (Interceptor interceptor : interceptors) builder.addInterceptor(interceptor);
            }
            return builder.build();
        }

        @Override
        public DataSource createDataSource() {
            return new OkHttpDataSource(client(), userAgent, listener, headers);
        }
    }

    private final OkHttpClient client;
    private final String userAgent;
    private final TransferListener<? super DataSource> listener;
    private final Map<String, String> headers;
    private Uri uri;
    private Response response;
    private InputStream stream;

    protected OkHttpDataSource(OkHttpClient client, String userAgent, TransferListener<? super DataSource> listener,
                               Map<String, String> headers) {
        this.client = client;
        this.userAgent = userAgent;
        this.listener = listener;
        this.headers = headers;
    }

    protected Request.Builder request(DataSpec dataSpec) {
        // header() replaces any earlier value of the same name. Because User-Agent is set after
        // the map, it wins over a User-Agent entry there.
        Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) builder.header(header.getKey(), header.getValue());
        }
        if (userAgent != null) builder.header("User-Agent", userAgent);
        // Adds a Range header only when needed. Position 100 with length 50 gives "bytes=100-149".
        // Position 100 with unset length gives "bytes=100-". Position 0 with unset length sends no
        // Range header.
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            builder.header("Range", "bytes=" + dataSpec.position + "-"
                    + (dataSpec.length != C.LENGTH_UNSET ? String.valueOf(dataSpec.position + dataSpec.length - 1) : ""));
        }
        return builder;
    }

    /** The body stream the media is read from. */
    protected InputStream openStream(Response response) throws IOException {
        return response.body().byteStream();
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        // execute() runs the call synchronously on the calling thread.
        response = client.newCall(request(dataSpec).build()).execute();
        // isSuccessful() means a 2xx code. The code is read before close(), because close() clears
        // the response.
        if (!response.isSuccessful()) {
            int code = response.code();
            close();
            throw new IOException("HTTP " + code + " for " + uri);
        }
        stream = openStream(response);
        if (listener != null) listener.onTransferStart(this, dataSpec);
        // OkHttp gives -1 for an unknown length, which is mapped to LENGTH_UNSET.
        long length = response.body().contentLength();
        return length >= 0 ? length : C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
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
    public void close() {
        if (response != null) {
            response.close();
            // onTransferEnd fires only when openStream() succeeded, pairing it with the
            // onTransferStart in open().
            if (listener != null && stream != null) listener.onTransferEnd(this);
        }
        // Clearing both fields makes a repeated close() a no-op.
        response = null;
        stream = null;
    }
}
