/*
 * Runs the startup checks behind the splash screen, then opens the next screen, waits on a first
 * boot, or closes the app. onCreate stops early with a closing dialog when there is no network.
 * Otherwise it blocks on a one-count latch until a background thread finishes the
 * function-restriction check. It then queues a splash delay task and, unless this is a first boot
 * with browser start enabled, the login and update tasks on the shared static executor. Each task
 * reports through countDownWithSuccess or countDownWithFail, and the executor's callback leads to
 * splashTaskExecutorOnSuccess or to a toast and finish, with isShutdownWithNoMessage carrying
 * dialog choices into that last step.
 */
package jp.melvoza.game.android.ahg.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.solvoria.android.sdk.common.Config;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.util.StringUtil;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.melvoza.game.android.ahg.R;
import jp.melvoza.game.android.ahg.analytics.FoxAnalyticsManager;
import jp.melvoza.game.android.ahg.analytics.GoogleAnalyticsManager;
import jp.melvoza.game.android.ahg.api.CheckUpdateResult;
import jp.melvoza.game.android.ahg.api.NativeApi;
import jp.melvoza.game.android.ahg.data.MelvozaUserData;
import jp.melvoza.game.android.ahg.executor.SplashTaskExecutor;
import jp.melvoza.game.android.ahg.executor.SynchronizedAsyncRunnableExecutor;
import jp.melvoza.game.android.ahg.notification.GCMIntentService;
import jp.melvoza.game.android.ahg.notification.GpNotiApi;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.NetworkUtil;
import jp.melvoza.game.android.ahg.util.PreferenceUtil;
import jp.melvoza.game.android.ahg.util.UserUtil;

/**
 * <pre>
 * スプラッシュ画面のActivity。
 * 
 * スプラッシュを表示しつつ、起動時の各種チェック処理を実施。
 * 
 * 1）機能制限（計測実行の可否）のチェック。
 * 2）ログイン状態のチェック。
 * 3）アプリのアップデートチェック。
 * 
 * ※機能制限のチェックはjava.util.concurrent.CountDownLatchで終わるまで待つ。
 * 
 * </pre>
 */
public class SplashActivity extends BaseActivity {
    /** タスクの実行を担うクラス */
    protected static SplashTaskExecutor executor = SplashTaskExecutor.getInstance();
    /** スプラッシュを表示する時間（ミリ秒） */
    private final long SPLASH_DELAY_MILLS = 300;
    /** アプリの識別名 */
    private String packageName = null;
    /** アプリのバージョン */
    private String versionName = null;

    /** 初回BOOT時はログインチェック・アップデートチェックをおこなわない */
    private boolean isBrowserStartOnFirstBoot = false;

    /** 計測開始待ち状態 */
    private boolean isWaitingMeasurementStart = false;
    /** メッセージを出さずにアプリを終了する */
    private boolean isShutdownWithNoMessage = false;

    /** 機能制限チェックの完了待ち */
    private CountDownLatch restrictLatch = null;


    public SplashActivity() {
        super();
    }

    /**
     * 初回BOOTの振る舞いを設定する。
     * 
     * @param isNoProcess
     *            初回はログインチェック・アップデートチェックをスキップ
     */
    protected void setBrowserStartOnFirstBoot(boolean isNoProcess) {
        // This flag only shapes startup if it is set before onCreate queues its tasks. The
        // restriction check can still force it back to false when measurement is restricted.
        this.isBrowserStartOnFirstBoot = isNoProcess;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d("AHG@ debug SplashActivity -> onCreate()");

        // インフレーション
        setContentView(R.layout.splash);

        // ネットワーク接続状況の確認
        // 接続検出結果に応じ、アプリの起動可/不可の判定を行う
        if (!NetworkUtil.isNetworkAvailable(this)) {// ネットワークの接続していない場合は、ダイアログを出してアプリを落とす
            // With no network, none of the checks, tasks or API calls below run. The dialog cannot
            // be cancelled, so its single button, which finishes the activity, is the only way
            // out.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alertDialogNetworkErrorTitle);
            builder.setMessage(R.string.alertDialogNetworkErrorMessage);
            builder.setPositiveButton(R.string.alertDialogNetworkErrorButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // ネットワーク接続できないため終了する
                    finish();
                }
            });
            builder.setCancelable(false);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            // Returning here leaves every task unqueued and restrictLatch still null.
            return;
        }

        // Google Analyticsトラッカーの作成
        GoogleAnalyticsManager.getTracker(GoogleAnalyticsManager.TrackerName.APP_TRACKER);

        // アプリの識別名とバージョンを取得する
        int versionCode = 0;
        // If the package lookup fails, packageName and versionName stay null and versionCode stays
        // 0. Those values are still passed to the restriction, update and blacklist requests
        // below.
        try {
            PackageInfo pi = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            packageName = pi.packageName;
            versionName = pi.versionName;
            versionCode = pi.versionCode;
        }
        catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        // GP通知設定
        if(StringUtil.isNotBlank(GameSetting.GP_NOTI_GAME_CODE)){
            // Push setup runs only when a game code is configured. The registration callback here
            // is empty, so nothing later waits on registration.
            GpNotiApi.getInstance().initialize(this);
            GpNotiApi.getInstance().setUserIdFromPreference();
            checkGCMRegistrationId(versionCode, new GpNotiApi.RegistCallback() {
                @Override
                public void onRegistered() {
                }
            });
        }

        // 初回BOOT判定
        boolean isFirstBoot = PreferenceUtil.getIsFirstBoot(this);
        // 初回BOOT時のGA情報送信
        if (isFirstBoot) {
            // The first-boot flag read here is cleared only later in splashHandlerRun, so it stays
            // true for this whole startup pass.
            GoogleAnalyticsManager.gaTrackingFirstBoot();
        }

        // 機能制限チェックの待ち合わせのためのCountDownLatch()
        restrictLatch = new CountDownLatch(1);

        // 計測の実行可否を判定するスレッド。
        new Thread(checkRestrictTask).start();
        // await blocks the main thread until either restriction callback calls countDown. The
        // latch also makes the isBrowserStartOnFirstBoot write from the background thread visible
        // to the queuing condition below. If interrupted, startup goes on with whatever the flag
        // holds at that moment.
        try {
            // 機能制限チェックが終わるまで待つ
            LogUtil.d("AHG@ debug SplashActivity onCreate() restrictLatch.await() START");
            restrictLatch.await();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
            LogUtil.e("AHG@ debug SplashActivity onCreate() restrictLatch.await() is Interrupted!!!!!");
        }

        // スプラッシュ画面表示時間を制御するための待ち時間処理のタスクを積む
        executor.addRunnable(displaySplashTask);

        // 初回起動時の振る舞いを補正する。
        if (!isBrowserStartOnFirstBoot || (isBrowserStartOnFirstBoot && !isFirstBoot)) {

            // それ以外の場合はAPI実行
            LogUtil.d("AHG@ debug SplashActivity onCreate() : Normally startup. isNoProcessOnFirstBoot="
                    + isBrowserStartOnFirstBoot);

            // ログイン状態をチェックするタスク
            executor.addRunnable(checkLoginTask);

            // バージョンを比較してアップデートダイアログを表示するタスク
            executor.addRunnable(checkUpdateTask);
        }
        else {
            // スプラッシュ画面の表示だけを行う
            LogUtil.d("AHG@ debug SplashActivity onCreate() : FirstBoot startup. isNoProcessOnFirstBoot="
                    + isBrowserStartOnFirstBoot);
        }

        // By now the queue holds displaySplashTask alone, or also checkLoginTask and
        // checkUpdateTask. The condition above reduces to "browser start off, or not the first
        // boot". For example, browser start on a first boot queues only the delay, while the same
        // setting on the second boot queues all three. onSuccess leads to the transition step,
        // onFailure to the error toast and finish.
        executor.runTasks(new SynchronizedAsyncRunnableExecutor.FinishedCallback() {
            public void onSuccess() {
                LogUtil.d("AHG@ debug SplashActivity onCreate() SplashTaskExecutor.FinishedCallback() onSuccess!!");
                // すべてのタスクが成功したとき
                splashTaskExecutorOnSuccess();
            }

            @Override
            public void onFailure() {
                LogUtil.d("AHG@ debug SplashActivity onCreate() SplashTaskExecutor.FinishedCallback() onFailure!!");
                // いずれかのタスクが失敗したとき
                splashTaskExecutorOnFailure();
            }
        });

    
        // ブラックリストの取得
        NativeApi.getBlackList(packageName, this, new NativeApi.NativeApiCallback() {
            // The blacklist fetch runs alongside the executor and counts down no task; both of its
            // outcomes are only logged.
            public void onSuccess(Object responseData) {
                LogUtil.d("AHG@ debug SplashActivity NativeApi.getBlackList(): SUCCESS: " + NativeApi.getBlackList());
            }

            public void onFail(int reasonCode) {
                LogUtil.d("AHG@ debug SplashActivity NativeApi.getBlackList(): FAIL: REASON: " + reasonCode);
            }
        });
    }

    /** 計測実行可否を判定するTask */
    private Runnable checkRestrictTask = new Runnable() {

        // This runs on the thread started in onCreate. Every path through either callback must
        // reach restrictLatch.countDown, since onCreate is waiting in await until that happens.
        public void run() {
            LogUtil.d("AHG@ debug SplashActivity checkRestrictTask START");
            // 機能制限リストを取得する
            NativeApi.checkFunctionRestrictionSync(packageName, versionName,
                    getApplicationContext(), new NativeApi.FunctionRestrictionCallback() {

                        @Override
                        public void restrictedListCb(List<String> restrictions) {
                            LogUtil.d("AHG@ debug SplashActivity checkRestrictTask restrictedListCb() countDownWithSuccess()");
                            // A null or empty list, or one without "measurement", changes nothing.
                            // A "measurement" entry disables analytics measurement and clears
                            // isBrowserStartOnFirstBoot, so a first boot then runs the login and
                            // update checks and moves straight to the next activity instead of
                            // waiting.
                            if (restrictions != null && restrictions.size() != 0) {
                                if (restrictions.contains("measurement")) {
                                    // 計測停止の場合、初回起動の振る舞いを補正する。
                                    restrictMeasurement(true);
                                    isBrowserStartOnFirstBoot = false;
                                    // The full restriction list is logged only in debug builds.
                                    if (Config.IS_DEBUG) {
                                        for (String restrictName : restrictions) {
                                            LogUtil.d("AHG@ debug SplashActivity checkRestrictTask() : restrictName="
                                                    + restrictName);
                                        }
                                    }
                                }
                            }
                            else {
                                LogUtil.d("AHG@ debug SplashActivity checkRestrictTask() : restrictions is Empty.");
                            }
                            // 処理が終われば、常にカウントダウンする。
                            restrictLatch.countDown();

                        }

                        @Override
                        public void restrictFailedCb(int statusCode) {
                            // A failed restriction request leaves measurement and the first-boot
                            // flag untouched; startup continues as if nothing was restricted.
                            LogUtil.d("AHG@ debug SplashActivity checkRestrictTask : restrictFailedCb() statusCode="
                                    + statusCode);
                            // 処理が終われば、常にカウントダウンする。
                            restrictLatch.countDown();
                        }

                    });
        }
    };

    /** ログイン状態をチェックするTask */
    private Runnable checkLoginTask = new Runnable() {
        // When easy login is disabled, the task succeeds at once without any request. Otherwise it
        // completes only from inside the login-check callbacks below.
        public void run() {
            // ログイン状態をチェックする
            if (GameSetting.DISABLE_EASY_LOGIN == true) {
                // ログイン状態をチェックしない（タスクは成功として終える）
                executor.countDownWithSuccess();
            }
            else {
                // ログイン状態をチェックする
                LogUtil.d("AHG@ debug SplashActivity checkLoginTask START");

                // ログイン状態をチェックする処理
                UserUtil.checkLogin(getApplicationContext(), new UserUtil.LoginCheckCallBack() {
                    // すでにログイン済みの場合の処理
                    @Override
                    public void alreadyLogin(MelvozaUserData ud) {
                        // A null user, or one with a blank id, is handled as a failed check by
                        // passing a new exception to checkLoginFail. The outcome then depends on
                        // that exception's status code and message.
                        if (ud != null) {
                            // check the user info
                            if (StringUtil.isNotBlank(ud.getId())) {
                                // GP_NOTIのuserIdセット
                                setupGpNoti(ud);

                                LogUtil.d("AHG@ debug SplashActivity checkLoginTask alreadyLogin() countDownWithSuccess()");

                                // Already Login.
                                executor.countDownWithSuccess();
                                LogUtil.d("AHG@ debug SplashActivity checkLogin() Already login with id : " + ud.getId());
                                return;
                            }
                            else {
                                LogUtil.d("AHG@ debug SplashActivity checkLoginTask alreadyLogin() checkLoginFail()");
                                // 取得したユーザ情報が空のためエラー
                                HttpRequestException e = new HttpRequestException();
                                checkLoginFail(e);
                            }
                        }
                        else {
                            LogUtil.d("AHG@ debug SplashActivity checkLoginTask alreadyLogin() checkLoginFail()");
                            HttpRequestException e = new HttpRequestException();
                            checkLoginFail(e);
                        }

                    }

                    @Override
                    public void checkLoginFail(HttpRequestException e) {
                        // Check Login failed
                        int statusCode = e.getStatusCode();
                        LogUtil.d("AHG@ debug SplashActivity checkLoginTask checkLoginFail() statusCode="
                                + statusCode);
                        LogUtil.d("AHG@ debug SplashActivity checkLoginTask checkLoginFail() message="
                                + e.getMessage());

                        // うまくレスポンスを受け取れた場合　または SSLHandshakeException の場合にアプリ停止
                        if ((statusCode > 0 && statusCode < 400)
                                || (e.getMessage() != null && e.getMessage().contains("SSLHandshakeException"))) {
                            // A status from 1 to 399 means the server answered, and an SSL
                            // handshake message means the connection was refused. Both fail the
                            // task, so the app closes with the error toast. For example, status
                            // 200 lands here, while status 500, or 0 without that message, goes on
                            // to the logout rule.
                            LogUtil.e("AHG@ debug SplashActivity checkLoginTask checkLoginFail() countDownWithFail() : not login : status code < 400. statusCode="
                                    + statusCode);
                            executor.countDownWithFail();
                            return;
                        }
                        else if (logoutWhenLoginFailed()) {// それ以外の場合は一旦ログアウト状態にする
                            // ログアウトする
                            UserUtil.logout(getApplicationContext(), getSupportFragmentManager(), new UserUtil.LogoutCallback() {
                                // Here the logout result decides the task: a successful logout
                                // lets startup continue as logged out, and a failed logout closes
                                // the app.
                                @Override
                                public void logoutSuccess() {
                                    // ログアウトに成功したのでカウントダウンする
                                    LogUtil.e("AHG@ debug SplashActivity checkLoginTask checkLoginFail() countDownWithSuccess() : not login : status code >= 400: logout success.");
                                    executor.countDownWithSuccess();
                                }

                                @Override
                                public void logoutFail(SolvoriaException e) {
                                    // ログアウトに失敗
                                    LogUtil.e("AHG@ debug SplashActivity checkLoginTask checkLoginFail() countDownWithFail() : not login : status code >= 400: logout fail.");
                                    executor.countDownWithFail();
                                }

                            });
                        }
                        else {
                            // When a subclass turns logout off, a failed login check still counts
                            // as success and startup continues.
                            LogUtil.e("AHG@ debug SplashActivity checkLoginTask checkLoginFail() countDownWithFail() : not login : not logout.");
                            executor.countDownWithSuccess();
                        }
                    }
                });
            }
        }
    };

    /** スプラッシュを一定時間表示するTask */
    private Runnable displaySplashTask = new Runnable() {
        // Holds this task open for SPLASH_DELAY_MILLS, 300 ms, on the thread the executor runs it
        // on. An interrupt reports failure instead, which ends startup with the error toast.
        public void run() {
            LogUtil.d("AHG@ debug SplashActivity displaySplashTask START");
            // スプラッシュ表示期間だけこのスレッドをスリープさせる
            try {
                Thread.sleep(SPLASH_DELAY_MILLS);
            }
            catch (InterruptedException e) {
                // スレッドを戻してFailure
                LogUtil.e("AHG@ debug SplashActivity displaySplashTask countDownWithFail()");
                e.printStackTrace();
                executor.countDownWithFail();
                return;
            }

            LogUtil.d("AHG@ debug SplashActivity displaySplashTask countDownWithSuccess()");
            executor.countDownWithSuccess();
        }
    };

    /** バージョンを比較してアップデートダイアログを表示するTask */
    private Runnable checkUpdateTask = new Runnable() {

        // Each outcome counts down once. The dialog branches count down only when the user
        // dismisses the dialog, so this task stays pending while a dialog is shown.
        public void run() {
            LogUtil.d("AHG@ debug SplashActivity checkUpdateTask START");
            // アップデートチェックを行う
            NativeApi.checkUpdate(packageName, versionName, getApplicationContext(), new NativeApi.NativeApiCallback() {

                public void onSuccess(Object responseData) {
                    // APIから返ってきたチェック結果を受け取る
                    CheckUpdateResult checkUpdateResult = (CheckUpdateResult) responseData;
                    // A null result closes the activity with its own toast and also reports
                    // failure to the executor.
                    if(checkUpdateResult == null){
                        // 不正レスポンスの場合は、メッセージをToastで表示してアプリを終了する。
                        LogUtil.d("AHG@ debug SplashActivity checkUpdateTask countDownWithFail() checkUpdateResult is NULL");
                        Toast.makeText(getApplicationContext(), R.string.messageFailedCheckVersion, Toast.LENGTH_LONG)
                                .show();
                        finish();
                        executor.countDownWithFail();
                    }
                    // 強制アップデート
                    else if (checkUpdateResult.isForceUpdate()) {
                        LogUtil.d("AHG@ debug SplashActivity checkUpdateTask checkUpdateResult.isForceUpdate() is true");
                        // After the forced-update dialog is dismissed the task succeeds, but
                        // isShutdownWithNoMessage is set, so the success step finishes without
                        // opening the next screen.
                        showFourceUpdateDialog(checkUpdateResult.getUpdateUrl(), new DismissCallback() {
                            @Override
                            public void dismiss(boolean flag) {// このflagは参照していない
                                LogUtil.d("AHG@ debug SplashActivity checkUpdateTask countDownWithSuccess() checkUpdateResult.isForceUpdate() dismiss()");
                                executor.countDownWithSuccess();
                                isShutdownWithNoMessage = true;
                            }
                        });
                    }
                    // 任意アップデート
                    else if (checkUpdateResult.isShowUpdateAlert()) {
                        LogUtil.d("AHG@ debug SplashActivity checkUpdateTask checkUpdateResult.isShowUpdateAlert() is true");
                        // 更新が必要であればアラートを表示する
                        showOptionUpdateDialog(checkUpdateResult.getUpdateUrl(), new DismissCallback() {
                            @Override
                            public void dismiss(boolean isContinue) {
                                LogUtil.d("AHG@ debug SplashActivity checkUpdateTask countDownWithSuccess() checkUpdateResult.isShowUpdateAlert() dismiss()");
                                // 処理が完了したのでカウントを下げる
                                executor.countDownWithSuccess();
                                // 続行しない場合はメッセージを出さずに終了する
                                isShutdownWithNoMessage = !isContinue;
                            }
                        });
                    }
                    else {
                        // Reached only when no update dialog is needed; the app is recorded as up
                        // to date before the task succeeds.
                        setNewestVersionApp();

                        LogUtil.d("AHG@ debug SplashActivity checkUpdateTask is Already Updated. countDownWithSuccess()");
                        // 更新が不用であれば何もせず先に進む
                        // 処理が完了したのでカウントを下げる
                        executor.countDownWithSuccess();
                    }
                }

                public void onFail(int reasonCode) {
                    LogUtil.d("AHG@ debug SplashActivity checkUpdateTask : NativeApi.checkUpdate() : onFail()");
                    // 処理が失敗したのでカウントを下げる
                    executor.countDownWithFail();
                }
            });
        }
    };

    /** Executorの全タスク成功時の処理 */
    protected void splashTaskExecutorOnSuccess() {
        // Runs once the executor reports success. A dismissed forced update or a declined optional
        // update takes this first branch and closes with no toast.
        if (isShutdownWithNoMessage) {
            finish();
        }
        else {
            // 待ち時間があれば遅延させてからSplashHandlerを実行する
            long delay = processBeforeSplashHandler();
            // processBeforeSplashHandler returns 0 by default, so SplashHandler runs directly on
            // the calling thread. A positive delay posts it through a Handler bound to the calling
            // thread's Looper, which that thread must therefore have.
            if (delay > 0) {
                Handler handler = new Handler();
                handler.postDelayed(new SplashHandler(), delay);
            }
            else {
                new SplashHandler().run();
            }

        }
    }

    /** 次のActivityへ遷移する、または計測開始を待つ。 */
    protected void splashHandlerRun() {
        LogUtil.d("AHG@ debug SplashActivity splashHandlerRun() START");
        // The first-boot flag is read before it is cleared below, so only the first launch with
        // browser start stays on this screen. isWaitingMeasurementStart then lets onStop finish it
        // once it leaves the foreground; every later launch goes to the next activity.
        if (isBrowserStartOnFirstBoot && PreferenceUtil.getIsFirstBoot(this)) {
            // 計測開始を待つ(finishしてはならない)
            isWaitingMeasurementStart = true;
        }
        else {
            goNextActivity();
            finish();
        }
        // 初回BOOTフラグをOFFする
        PreferenceUtil.setIsFirstBoot(false, this);
    }

    /** splashHandlerRun()を実行するRunnable */
    protected class SplashHandler implements Runnable {
        public void run() {
            LogUtil.d("AHG@ debug SplashActivity SplashHandler run() : getIsFirstBoot = "
                    + PreferenceUtil.getIsFirstBoot(SplashActivity.this));
            splashHandlerRun();
        }
    }

    /** Executorエラー時のエラーメッセージ表示 */
    protected void splashTaskExecutorOnFailure() {
        // Every failed task ends up here, including a rejected login check, a failed logout and a
        // failed update request.
        shutdownAppWithReason();
    }

    /** アプリの終了 */
    private void shutdownAppWithReason() {
        Toast.makeText(getApplicationContext(), R.string.messageFailedOtherError, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * SplashHandler実行前に行う処理。
     * 
     * @return SplashHandler実行までの待ち時間（ミリ秒）。0以下なら即実行する
     */
    protected long processBeforeSplashHandler() {
        // 待ち時間なし
        return 0;
    }

    /**
     * 計測機能を制限します。
     * 
     * @param isRestrict 
     *            計測を禁止する場合にtrue、有効にする場合にfalse。
     */
    private void restrictMeasurement(boolean isRestrict) {
        // Fox Analyticsの計測機能を無効化するように設定する
        FoxAnalyticsManager.disableFoxAnalyticsFunction(isRestrict);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d("AHG@ debug SplashActivity -> onResume()");
    }

    @Override
    protected void onStart() {
        // Screen reporting is paired between onStart and onStop, and the screen name is cleared on
        // stop.
        super.onStart();
        LogUtil.d("AHG@ debug SplashActivity -> onStart()");
        // ＜計測タグ用＞　スクリーンネーム（固有のタグ名を付ける）
        GoogleAnalyticsManager.setScreenName(SplashActivity.class.getName());
        // ＜計測タグ用＞　ActivityStart
        GoogleAnalyticsManager.reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.d("AHG@ debug SplashActivity -> onStop()");
        // ＜計測タグ用＞　ActivityStop
        GoogleAnalyticsManager.reportActivityStop(this);
        // ＜計測タグ用＞　スクリーンネーム（固有のタグ名を付けてたのを消す）
        GoogleAnalyticsManager.setScreenName(null);

        // 計測開始待ちの場合はここで終了する
        if (isWaitingMeasurementStart) {
            // Only the first-boot splash that is waiting for measurement finishes here. The flag
            // is reset first, so this happens once per wait.
            LogUtil.d("AHG@ debug SplashActivity onStop() : isWaitingMeasurementStart is true, SplashActivity.this.finish()!! ");
            isWaitingMeasurementStart = false;
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The splash image view is cleaned after the superclass teardown.
        super.onDestroy();

        // メモリのクリア
        cleanView(findViewById(R.id.imageView1));
        LogUtil.d("AHG@ debug SplashActivity -> onDestroy()");
    }

    private void setupGpNoti(MelvozaUserData userData) {
        // The notification user id is set from the login check only when the stored "asUserId"
        // value equals the empty string, so an id that is already stored is kept.
        if ("".equals(GpNotiApi.getInstance().getUserPreference("asUserId"))) {
            GpNotiApi.getInstance().setUserId(userData.getId());
        }
    }

    protected Class<? extends Activity> getNextActivity() {
        // Subclasses override this to choose the screen opened after startup.
        return MainActivity.class;
    }

    protected String getMoviePath() {
        return "";
    }

    protected void goNextActivity() {
        // Activity遷移のアニメーションの取得
        int inAnimId = getResources().getIdentifier("splash_anim_in", "anim", getPackageName());
        int outAnimId = getResources().getIdentifier("splash_anim_out", "anim", getPackageName());
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target forward and clears the
        // activities above it. A URL delivered by a push notification in the launching intent is
        // copied so the next screen receives it.
        Intent i = new Intent(getApplication(), getNextActivity());
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // push通知で届いたURLをＩｎｔｅｎｔへ
        String url = GCMIntentService.getUrlExtra(this.getIntent());
        if (StringUtil.isNotBlank(url)) {
            GCMIntentService.putUrlExtra(url, i);
        }
        startActivity(i);
        // デフォルトの遷移アニメーションを打ち消す
        overridePendingTransition(0, 0);
        // Activity遷移のアニメーションが取得できた場合は、動かす
        if (inAnimId != 0 && outAnimId != 0) {
            overridePendingTransition(inAnimId, outAnimId);
        }
    }

    /**
     * ログインチェック処理でエラーになったときにログアウト処理を実行する場合trueを返す。
     * デフォルトはログアウト処理を行う。
     * @return ログアウト処理を実行する場合true
     */
    protected boolean logoutWhenLoginFailed() {
        // The default true sends every failed login check outside the 1 to 399 and SSL handshake
        // cases through logout.
        return true;
    }
}
