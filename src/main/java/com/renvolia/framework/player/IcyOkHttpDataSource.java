/*
 * Adds Shoutcast/Icecast metadata handling to OkHttpDataSource by overriding its two hooks.
 * request() adds the Icy-MetaData header, and openStream() reads icy-metaint and wraps the body in
 * IcyDataSource.IcyInputStream so titles go to the callback. open() runs the base open and then
 * reports an unknown length whenever metadata blocks are present, because they make the body
 * longer than the audio.
 */
package com.renvolia.framework.player;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An OkHttpDataSource that asks for the stream's Shoutcast/Icecast metadata (Icy-MetaData: 1),
 * strips the metadata blocks from the audio and hands each stream title to the callback.
 */
public class IcyOkHttpDataSource extends OkHttpDataSource {

    /**
     * Reuses the base factory's fields and client(), so each source gets a freshly built client
     * with the same redirect setting and interceptors, plus this callback.
     */
    public static class Factory extends OkHttpDataSource.Factory {

        private final IcyMetadataCallback callback;

        public Factory(String userAgent, TransferListener<? super DataSource> listener, boolean allowCrossProtocolRedirects,
                       IcyMetadataCallback callback, Map<String, String> headers, List<Interceptor> interceptors) {
            super(userAgent, listener, allowCrossProtocolRedirects, headers, interceptors);
            this.callback = callback;
        }

        @Override
        public DataSource createDataSource() {
            return new IcyOkHttpDataSource(client(), userAgent, listener, headers, callback);
        }
    }

    private final IcyMetadataCallback callback;
    /**
     * Set inside openStream(), which super.open() calls. open() reads it right after, so it always
     * describes the response just opened.
     */
    private boolean hasMetadata;

    private IcyOkHttpDataSource(OkHttpClient client, String userAgent, TransferListener<? super DataSource> listener,
                                Map<String, String> headers, IcyMetadataCallback callback) {
        super(client, userAgent, listener, headers);
        this.callback = callback;
    }

    @Override
    protected Request.Builder request(DataSpec dataSpec) {
        return super.request(dataSpec).header("Icy-MetaData", "1");
    }

    @Override
    protected InputStream openStream(Response response) throws IOException {
        int metaInt = IcyDataSource.metaInt(response.header("icy-metaint"));
        hasMetadata = metaInt > 0;
        InputStream stream = super.openStream(response);
        return hasMetadata ? new IcyDataSource.IcyInputStream(stream, metaInt, callback) : stream;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        long length = super.open(dataSpec);
        // An icy-metaint response gives LENGTH_UNSET; otherwise the base result (content length or
        // LENGTH_UNSET) passes through.
        return hasMetadata ? C.LENGTH_UNSET : length;
    }
}
