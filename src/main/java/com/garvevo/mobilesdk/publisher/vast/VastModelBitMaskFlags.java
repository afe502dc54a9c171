/*
 * Wraps an int of ad request options in which each constant occupies one distinct bit, from 0x1 to
 * 0x80, and tests them with bitwise AND.
 */
package com.garvevo.mobilesdk.publisher.vast;

/**
 * Class that encapsulates bit-wise checking of the options provided with an ad request
 */
public class VastModelBitMaskFlags {
    private final int option;

    public static final int FLAG_PREROLL = 0x1;
    public static final int FLAG_MIDROLL = 0x1 << 1;
    public static final int FLAG_POSTROLL = 0x1 << 2;
    public static final int FLAG_OVERLAY = 0x1 << 3;
    public static final int FLAG_COMPANION_TOP = 0x1 << 4;
    public static final int FLAG_COMPANION_BOTTOM = 0x1 << 5;
    public static final int FLAG_COMPANION_LEFT = 0x1 << 6;
    public static final int FLAG_COMPANION_RIGHT = 0x1 << 7;

    public VastModelBitMaskFlags(final int option) {
        this.option = option;
    }

    /**
     * With a combined mask this returns true if any of its bits is set, so option 0x9 passes
     * hasFlag(FLAG_OVERLAY).
     */
    public boolean hasFlag(final int flag) {
        return (flag & option) != 0;
    }

    public int getOption() {
        return option;
    }
}
