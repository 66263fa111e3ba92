/*
 * Counts activities that are started but not yet stopped, and logs the move to the foreground when
 * that count leaves zero and to the background when it returns to zero; only the start and stop
 * callbacks act.
 */
package jp.melvoza.game.android.ahg.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import jp.melvoza.game.android.ahg.util.LogUtil;

/**
 * Follows the app's activities and logs when the app comes to the foreground or goes to the
 * background.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

	private int started;

	@Override
	public void onActivityStarted(Activity activity) {
		// Post-increment: the test sees the count before this start, so only the step from 0 to 1
		// logs.
		if (started++ == 0) {
			LogUtil.d("AHG@ MyLifecycleHandler : the app is in the foreground");
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Pre-decrement: only the step from 1 to 0 logs.
		if (--started == 0) {
			LogUtil.d("AHG@ MyLifecycleHandler : the app is in the background");
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
