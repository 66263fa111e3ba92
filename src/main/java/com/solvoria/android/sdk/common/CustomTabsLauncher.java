/*
 * Opens a URL in a Custom Tab and reports one outcome per open to a Listener. open binds the
 * Custom Tabs service. Once it connects, a session is made whose callback tracks whether the tab
 * is hidden, the tab is launched and activity lifecycle events are watched. A resume of the
 * watched activity while the tab is hidden reports Closed, and a failed bind reports OpenFailure.
 * Destruction of the activity, loss of the service, or an unusable activity at connect time
 * reports AutoClosed, and each report also unbinds and unregisters everything.
 */
package com.solvoria.android.sdk.common;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;

import com.solvoria.android.sdk.common.util.ActivityChecks;

import java.lang.ref.WeakReference;

/**
 * Custom Tabsの実装
 * CustomTabsを閉じたことは{@link CustomTabsCallback}とActivityのライフサイクルで検知する。
 *
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
final class CustomTabsLauncher {

    /**
     * The activity is held weakly so the launcher does not keep it alive; the Application is kept
     * for binding and lifecycle registration.
     */
    private final WeakReference<Activity> activityRef;
    private final Application application;

    private CustomTabsServiceConnection connection;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private CustomTabsCallback callback;
    private Listener listener;

    /**
     * isTabHidden follows the tab's navigation events; isResultNotified lets the listener hear at
     * most one result per open.
     */
    private boolean isTabHidden;
    private boolean isResultNotified;

    public CustomTabsLauncher(Activity activity) {
        application = activity.getApplication();
        activityRef = new WeakReference<Activity>(activity);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void open(String url) {
        // Reset so that this open can report again; if a connection already exists, bindCustomTabs
        // does nothing and no new tab is launched.
        isResultNotified = false;
        bindCustomTabs(url);
    }

    public void release() {
        unregisterLifecycle();
        unbindCustomTabs();
    }

    private void notifyResult(Result result) {
        // Results after the first are dropped, but release still runs each time; both of its steps
        // check for null first.
        if (listener != null && !isResultNotified) {
            listener.onResult(this, result);
            isResultNotified = true;
        }
        release();
    }

    private void launchTab(Activity activity, String url, CustomTabsSession session) {
        // Callbacks are registered before the launch so that the activity resume after the tab
        // closes is not missed.
        registerLifecycle();

        CustomTabsIntent tabsIntent = (new CustomTabsIntent.Builder(session)).build();
        // Below KitKat the intent is pinned to the same browser package that was bound.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            tabsIntent.intent.setPackage("com.android.chrome");
        }
        // NO_HISTORY keeps the tab's activity out of the back stack once the user leaves it.
        tabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        tabsIntent.launchUrl(activity, Uri.parse(url));
    }

    private void unbindCustomTabs() {
        // The null check makes repeated releases do nothing; the session callback is dropped
        // together with the connection.
        if (connection != null) {
            application.unbindService(connection);
            connection = null;
            callback = null;
        }
    }

    private void bindCustomTabs(final String url) {
        if (connection == null) {
            connection = createConnection(url);
            // A false return means the service in that package could not be bound, and this is
            // reported at once as OpenFailure.
            if (!CustomTabsClient.bindCustomTabsService(application, "com.android.chrome", connection)) {
                notifyResult(Result.OpenFailure);
            }
        }
    }

    private CustomTabsServiceConnection createConnection(final String url) {
        return new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                // Creating a fresh callback also resets isTabHidden to false for this session.
                callback = createCallback();
                Activity activity = activityRef.get();
                // If the activity was collected or is no longer usable when the service connects,
                // no tab is shown and the open ends as AutoClosed.
                if (ActivityChecks.isAvailable(activity)) {
                    launchTab(activity, url, client.newSession(callback));
                } else {
                    notifyResult(Result.AutoClosed);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                notifyResult(Result.AutoClosed);
            }
        };
    }

    private CustomTabsCallback createCallback() {
        isTabHidden = false;
        return new CustomTabsCallback() {
            @Override
            public void onNavigationEvent(int navigationEvent, Bundle extras) {
                // the flag is set once the tab has been hidden
                if (navigationEvent == TAB_HIDDEN) {
                    isTabHidden = true;
                } else if (navigationEvent == TAB_SHOWN) {
                    // TAB_SHOWN clears the flag, so a tab that was hidden and then shown again is
                    // not treated as closed.
                    isTabHidden = false;
                }
            }
        };
    }

    private void registerLifecycle() {
        lifecycleCallbacks = createLifecycleCallbacks();
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    private void unregisterLifecycle() {
        if (lifecycleCallbacks != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
    }

    private Application.ActivityLifecycleCallbacks createLifecycleCallbacks() {
        return new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                Activity watch = activityRef.get();
                // Only a resume of the watched activity after the tab has reported TAB_HIDDEN
                // counts as the user closing the tab; resumes of other activities are ignored.
                if(activity.equals(watch) && isTabHidden) {
                    notifyResult(Result.Closed);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Activity watch = activityRef.get();
                // Destruction of the watched activity ends the flow as AutoClosed, even if the tab
                // is still open.
                if(activity.equals(watch)) {
                    notifyResult(Result.AutoClosed);
                }
            }
        };
    }

    /**
     * Listener to handle critical chrome tab event.
     */
    public interface Listener {
        void onResult(CustomTabsLauncher launcher, Result result);
    }

    /**
     * Load result of chrome tab.
     */
    public enum Result {
        //launch chrome tabs failure
        OpenFailure,
        // closed without user action
        AutoClosed,
        // Close tab by user action
        Closed
    }
}
