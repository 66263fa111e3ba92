/*
 * Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: with() starts the kits it
 * is given, which here means logging them. Only what the app calls.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "started " + kit.getClass().getSimpleName());
        }
        return new Fabric();
    }
}
