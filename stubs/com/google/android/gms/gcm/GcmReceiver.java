/*
 * Stand-in for Google Cloud Messaging's receiver (com.google.android.gms.gcm, Play services), which
 * no registry serves: like the real one it takes the push service's c2dm RECEIVE broadcast and
 * hands it to the app's service that filters that action (the manifest declares both).
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(new Intent(intent.getAction()).setPackage(context.getPackageName()), 0);
        if (services.isEmpty()) {
            Log.e("GCM", "no service handles " + intent.getAction());
            return;
        }
        Intent service = new Intent(intent).setComponent(
                new ComponentName(context.getPackageName(), services.get(0).serviceInfo.name));
        context.startService(service);
    }
}
