/*
 * Supplies ResourceBundles by key, giving properties text registered at runtime through
 * putOverride precedence over the bundle that ResourceBundles.getBundle would return for the same
 * key.
 */
package com.solvoria.android.sdk.common;

import com.solvoria.android.sdk.common.util.AmLog;
import com.solvoria.android.sdk.common.util.ResourceBundles;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

final class BundleRegistry {

    private static final String TAG = BundleRegistry.class.getSimpleName();

    private BundleRegistry() {
    }

    /**
     * Static and unsynchronized, so every caller in the process shares these overrides until they
     * are replaced; a key stored with a null value is skipped by loadBundle.
     */
    private static final Map<String, String> overrides = new HashMap<String, String>();

    static void putOverride(String key, String value) {
        overrides.put(key, value);
    }

    protected static ResourceBundle loadBundle(String key) {
        if (overrides.containsKey(key)) {
            String value = overrides.get(key);
            if (value != null) {
                try {
                    // If reading the override text throws IOException, the error is logged and the
                    // lookup falls through to the regular bundle below.
                    return new PropertyResourceBundle(new StringReader(value));
                } catch (IOException e) {
                    AmLog.e(TAG, e);
                }
            }
        }
        return ResourceBundles.getBundle(key);
    }

}
