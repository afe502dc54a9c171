/*
 * Stand-in for ExoPlayer's Timeline: the windows of the media being played; the stand-in player has at most one.
 */
package com.google.android.exoplayer2;

public abstract class Timeline {

    public static final Timeline EMPTY = new SingleWindow(null);

    public static final class Window {
        public long presentationStartTimeMs = C.TIME_UNSET;
        public long windowStartTimeMs = C.TIME_UNSET;
        public boolean isSeekable;
        public boolean isDynamic;
        public long defaultPositionUs;
        public long durationUs = C.TIME_UNSET;

        public long getDefaultPositionMs() {
            // Unlike ExoPlayer, TIME_UNSET is divided, not kept.
            return defaultPositionUs / 1000;
        }

        public long getDurationMs() {
            return durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs / 1000;
        }
    }

    public abstract int getWindowCount();

    public abstract Window getWindow(int windowIndex, Window window);

    public final boolean isEmpty() {
        return getWindowCount() == 0;
    }

    public int getPeriodCount() {
        return getWindowCount();
    }

    /** One window: seekable with a known duration, dynamic (live) without one. */
    static final class SingleWindow extends Timeline {
        private final Long durationMs;

        SingleWindow(Long durationMs) {
            this.durationMs = durationMs;
        }

        @Override
        public int getWindowCount() {
            return durationMs == null ? 0 : 1;
        }

        @Override
        public Window getWindow(int windowIndex, Window window) {
            // A negative index passes: it returns the single window, or on EMPTY throws
            // NullPointerException, where ExoPlayer throws IndexOutOfBoundsException.
            if (windowIndex >= getWindowCount()) throw new IndexOutOfBoundsException("No window " + windowIndex);
            boolean live = durationMs < 0;
            window.isDynamic = live;
            window.isSeekable = !live;
            window.durationUs = live ? C.TIME_UNSET : durationMs * 1000;
            window.defaultPositionUs = 0;
            window.windowStartTimeMs = C.TIME_UNSET;
            window.presentationStartTimeMs = C.TIME_UNSET;
            return window;
        }
    }
}
