// Stand-in for the crash reporting starter, which no registry here serves: it reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    /**
     * Ignores the kits, which the real Fabric.with starts.
     */
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
