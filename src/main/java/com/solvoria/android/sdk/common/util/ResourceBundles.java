package com.solvoria.android.sdk.common.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Loads a settings bundle (e.g. "solvoria" = solvoria.properties on the class path).
 */
public final class ResourceBundles {

    private ResourceBundles() {
    }

    /** @return the bundle, or null when none ships under that name */
    public static ResourceBundle getBundle(String name) {
        try {
            return ResourceBundle.getBundle(name);
        } catch (MissingResourceException e) {
            return null;
        }
    }
}
