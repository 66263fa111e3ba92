package com.solvoria.android.sdk.common.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Small values in the app's private files (Context.MODE_PRIVATE), one file per name.
 */
public final class SecureStore {

    private static final String TAG = SecureStore.class.getSimpleName();

    private SecureStore() {
    }

    /** Writes data (null as empty) to the private file name. */
    public static boolean write(Context context, String name, String data) {
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write((data == null ? "" : data).getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            AmLog.e(TAG, e);
            return false;
        }
    }

    /** @return the file's text, or null when there is no such file */
    public static String read(Context context, String name) {
        try (FileInputStream in = context.openFileInput(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            AmLog.e(TAG, e);
            return null;
        }
    }
}
