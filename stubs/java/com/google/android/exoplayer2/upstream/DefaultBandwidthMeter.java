/*
 * Stand-in for ExoPlayer's DefaultBandwidthMeter: estimates bandwidth from the transfers it is told of.
 */
package com.google.android.exoplayer2.upstream;

import android.os.SystemClock;

public class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {

    private long bytes;
    private long startMs;
    private long bitrateEstimate = -1;

    @Override
    public synchronized long getBitrateEstimate() {
        return bitrateEstimate;
    }

    @Override
    public synchronized void onTransferStart(Object source, DataSpec dataSpec) {
        bytes = 0;
        startMs = SystemClock.elapsedRealtime();
    }

    @Override
    public synchronized void onBytesTransferred(Object source, int bytesTransferred) {
        bytes += bytesTransferred;
    }

    @Override
    public synchronized void onTransferEnd(Object source) {
        long elapsedMs = SystemClock.elapsedRealtime() - startMs;
        // Unlike ExoPlayer's sliding percentile, only the last transfer's rate counts, in bits per
        // second.
        if (elapsedMs > 0) bitrateEstimate = bytes * 8000 / elapsedMs;
    }
}
