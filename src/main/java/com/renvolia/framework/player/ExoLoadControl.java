package com.renvolia.framework.player;

import com.google.android.exoplayer2.LoadControl;

/**
 * Keeps loading until maxBufferMs of media is buffered, then waits until the buffer falls below
 * minBufferMs; remembers how much is buffered so metadata can be delayed to match the audio heard.
 */
public class ExoLoadControl implements LoadControl {

    private static final int DEFAULT_MIN_BUFFER_MS = 15000;
    private static final int DEFAULT_MAX_BUFFER_MS = 30000;

    private long minBufferUs = DEFAULT_MIN_BUFFER_MS * 1000L;
    private long maxBufferUs = DEFAULT_MAX_BUFFER_MS * 1000L;
    /**
     * Volatile because it is written on the loading thread and read from getCurrentBufferMs on
     * others.
     */
    private volatile long bufferedDurationUs;
    private boolean loading = true;

    /**
     * The start-of-playback thresholds are the platform player's own in this build, so only the
     * buffer bounds are taken.
     */
    public void initBuffer(int minBufferMs, int maxBufferMs, long bufferForPlaybackMs, long bufferForPlaybackAfterRebufferMs) {
        // Milliseconds to microseconds as a long, so the product cannot overflow an int: 15000 ms
        // becomes 15000000 us.
        minBufferUs = minBufferMs * 1000L;
        maxBufferUs = maxBufferMs * 1000L;
    }

    public long getCurrentBufferMs() {
        return bufferedDurationUs / 1000;
    }

    @Override
    public synchronized boolean shouldContinueLoading(long bufferedDurationUs) {
        this.bufferedDurationUs = bufferedDurationUs;
        // Below min it always loads; between min and max it loads only if it already was; at max
        // it stops. With 15000 and 30000 ms it fills to 30 s, then waits until under 15 s.
        loading = bufferedDurationUs < minBufferUs || (loading && bufferedDurationUs < maxBufferUs);
        return loading;
    }
}
