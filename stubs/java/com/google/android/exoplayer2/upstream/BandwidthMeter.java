/*
 * Stand-in for ExoPlayer's BandwidthMeter: estimates the network's bandwidth.
 */
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {

    long getBitrateEstimate();
}
