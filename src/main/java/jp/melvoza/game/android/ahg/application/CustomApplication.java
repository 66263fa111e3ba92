/*
 * Sets up app-wide services when the process starts and keeps a cache of Google Analytics
 * trackers. onCreate starts the Solvoria SDK, registers a lifecycle handler, and turns on
 * Crashlytics through Fabric only when the manifest meta-data has a non-empty API key. getTracker
 * creates one Tracker per TrackerName on first request and returns that same instance afterwards.
 */
package jp.melvoza.game.android.ahg.application;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.solvoria.android.sdk.common.Solvoria;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import jp.melvoza.game.android.ahg.analytics.GoogleAnalyticsManager;
import jp.melvoza.game.android.ahg.util.LogUtil;

public class CustomApplication extends Application {
	/**
	 * Assigned in the constructor, so it refers to the most recently constructed instance, which
	 * is set before onCreate runs.
	 */
	public static CustomApplication application;
	/**
	 * Trackers cached per TrackerName. It is read and written only inside the synchronized
	 * getTracker.
	 */
	HashMap<GoogleAnalyticsManager.TrackerName, Tracker> mTrackers = new HashMap<>();

	public CustomApplication() {
		application=this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Solvoria.create() here is paired with Solvoria.destroy() in onTerminate().
		Solvoria.create(this);
		registerActivityLifecycleCallbacks(new MyLifecycleHandler());

		/*
		 * Instantiate the Crashlytics SDK only when an API key is present
		 * in the application meta-data.
		 */
		try {
			// GET_META_DATA is needed, otherwise ai.metaData is not filled. metaData is null when
			// the manifest declares no meta-data, hence the null check below.
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (ai != null && ai.metaData != null
					&& !TextUtils.isEmpty(ai.metaData.getString("com.crashlytics.ApiKey"))) {
				Fabric.with(this, new Crashlytics());
			}
		} catch (PackageManager.NameNotFoundException e) {
			// If the package is not found, only the error is logged, and the app continues without
			// Crashlytics.
			LogUtil.e("AHG@ debug CustomApplication onCreate() : ApplicationInfo is NameNotFoundException", e);
		}
	}

	@Override
	public void onTerminate() {
		Solvoria.destroy();
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		LogUtil.d("AHG@ debug CustomApplication onLowMemory() CALLED!!!!!");
		super.onLowMemory();
	}

	/**
	 * Gets the {@link Tracker} for this {@link Application}.
	 *
	 * @return tracker
	 */
	synchronized public Tracker getTracker(GoogleAnalyticsManager.TrackerName trackerId) {
		LogUtil.d("AHG@ debug CustomApplication getTracker() START");
		// On the first call for a TrackerName, a tracker is built from trackerId.value() and
		// stored. Later calls skip this block and return the cached tracker.
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = analytics.newTracker(trackerId.value());
			mTrackers.put(trackerId, t);
			LogUtil.d("AHG@ debug CustomApplication getTracker() : OptOut : "+analytics.getAppOptOut());
			LogUtil.d("AHG@ debug CustomApplication getTracker() : DryRun : "+analytics.isDryRunEnabled());
		}
		return mTrackers.get(trackerId);
	}

}
