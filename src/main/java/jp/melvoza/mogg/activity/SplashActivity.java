/*
 * Launch screen that allows a browser start on first boot, sends a conversion on create, sends
 * re-engagement and session events on each resume, then hands off to MainActivity.
 */
package jp.melvoza.mogg.activity;

import android.app.Activity;
import android.os.Bundle;

import jp.melvoza.game.android.ahg.analytics.FoxAnalyticsManager;
import jp.melvoza.game.android.ahg.util.LogUtil;

public class SplashActivity extends jp.melvoza.game.android.ahg.activity.SplashActivity {

    //初回のみブラウザ起動
    private static final boolean isBrowserStartOnFirstBoot = true;

    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the parent's onCreate
        // runs.
        super.setBrowserStartOnFirstBoot(isBrowserStartOnFirstBoot);

        super.onCreate(savedInstanceState);

        LogUtil.d("MOGG@ debug SplashActivity onCreate() foxSendConversion");

        FoxAnalyticsManager.foxSendConversion(SplashActivity.this);
    }

    /**
     * Foxセッション開始
     */
    protected void onResume() {
    	super.onResume();
    	LogUtil.d("MOGG@ debug SplashActivity -> onResume()");

    	FoxAnalyticsManager.foxSendReengagementConversion(this);

    	FoxAnalyticsManager.foxSendStartSession(this);
    }


    @Override
    protected Class<? extends Activity> getNextActivity() {
        return MainActivity.class;
    }
}
