/*
 * Stand-in for Fabric: "starts" the given kits by writing them to the log; contacts no server.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Builder keeps kits and debuggable flag but ignores its context; with() just logs each kit's
 * class name.
 */
public class Fabric {

    private final Kit[] kits;
    private final boolean debuggable;

    private Fabric(Kit[] kits, boolean debuggable) {
        this.kits = kits;
        this.debuggable = debuggable;
    }

    public static Fabric with(Fabric fabric) {
        for (Kit kit : fabric.kits) {
            Log.d("Fabric", "kit " + kit.getClass().getName() + (fabric.debuggable ? " (debuggable)" : ""));
        }
        return fabric;
    }

    public static class Builder {

        private Kit[] kits = new Kit[0];
        private boolean debuggable;

        public Builder(Context context) {
        }

        public Builder kits(Kit... kits) {
            this.kits = kits;
            return this;
        }

        public Builder debuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Fabric build() {
            return new Fabric(kits, debuggable);
        }
    }
}
