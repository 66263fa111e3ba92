package jp.melvoza.game.android.ahg.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvoria.android.sdk.common.Solvoria;
import com.solvoria.android.sdk.common.Config;
import com.solvoria.android.sdk.common.dto.Result;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.exception.UnsupportedChromeVersionException;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.melvoza.game.android.ahg.R;
import jp.melvoza.game.android.ahg.analytics.FirebaseAnalyticsManager;
import jp.melvoza.game.android.ahg.analytics.GoogleAnalyticsManager;
import jp.melvoza.game.android.ahg.animation.WebViewAnimation;
import jp.melvoza.game.android.ahg.api.GameCommonApi;
import jp.melvoza.game.android.ahg.api.GetSessionApiResult;
import jp.melvoza.game.android.ahg.api.NativeApi;
import jp.melvoza.game.android.ahg.data.MelvozaUserData;
import jp.melvoza.game.android.ahg.manager.BgmJsonManager;
import jp.melvoza.game.android.ahg.manager.BgmVolumeManager;
import jp.melvoza.game.android.ahg.manager.ReviewDialogManager;
import jp.melvoza.game.android.ahg.manager.SoundEffectManager;
import jp.melvoza.game.android.ahg.notification.GCMIntentService;
import jp.melvoza.game.android.ahg.notification.GpNotiApi;
import jp.melvoza.game.android.ahg.notification.GpNotiSendEvent;
import jp.melvoza.game.android.ahg.notification.LocalNotificationManager;
import jp.melvoza.game.android.ahg.setting.GamePlatformSetting;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.CookieUtil;
import jp.melvoza.game.android.ahg.util.DebugEnableUtil;
import jp.melvoza.game.android.ahg.util.ImageUtil;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.PreferenceUtil;
import jp.melvoza.game.android.ahg.util.SoundEnableUtil;
import jp.melvoza.game.android.ahg.util.UserUtil;
import jp.melvoza.game.android.ahg.util.Util;
import jp.melvoza.game.android.ahg.widget.BgmController;
import jp.melvoza.game.android.ahg.widget.DetectableKeyboardLinearLayout;
import jp.melvoza.game.android.purchase.AHGPurchase;
import jp.melvoza.game.android.purchase.AHGPurchaseAuthInfo;
import jp.melvoza.game.android.purchase.result.PurchaseInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base whose subclasses supply the header, footer, side bar view, progress bar look and
 * page hooks. onCreate already calls getSideBarView, getHeaderLayout, getFooterLayout and the
 * progress bar getters, so those overrides must work before this class has finished its own setup.
 */
public abstract class MainActivity extends BaseActivity {

    private static final String TAG = MainActivity.class.getCanonicalName();
    /**
     * The option menu IDs run consecutively from Menu.FIRST: rules, then logout, then token
     * delete. The last two are only added to the menu when Config.IS_DEBUG is set.
     */
    private static final int MENU_ID_RULES = Menu.FIRST;
    /**
     * Sets the size of both footer arrays and the number of ids read in startGameScreen. The ids
     * array there lists exactly five views, so changing this count needs a matching change to that
     * list.
     */
    private static final int FOOTER_BUTTON_NUM = 5;
    /**
     * This prefix is checked in onPageFinished. Finishing a page that starts with it lifts the
     * blinder even when no login has happened.
     */
    private static final String SORRY_PAGE_URL = "http://www.mng.melvoza.jp";
    private static final int MENU_ID_LOGOUT = MENU_ID_RULES + 1;
    private static final int MENU_ID_TOKEN_DELETE = MENU_ID_LOGOUT + 1;

    /**
     * When this is false, setBlindView never shows the blinder and only hides it if it is already
     * visible. It is static, so the setting applies to every instance of the activity.
     */
    protected static boolean isHideWebviewLogin = true;

    /**
     * クライアントが Foreground で動作中か否か。
     */
    private static boolean isActive = false;

    /** アイテム購入中フラグ */
    private static boolean isPurchasing = false;

    /** コインリスト情報取得中フラグ */
    private static boolean isGettingCoinPageInfo = false;

    /** コイン残高取得中フラグ */
    private static boolean isGettingCoinBalance = false;

    /** 自動決済リトライ中かどうか */
    private static boolean isRetryPurchasing = false;

    /** コインリスト再取得中かどうか */
    private static boolean isReloadingCoinPageInfo = false;

    /** ロック用オブジェクト */
    private static final Object lockObject = new Object();

    /** サイドバーが開いているかどうか */
    protected boolean isOpenSideBar = false;

    /** WebView 座標系の画面表示位置Ｙ */
    private int scrollY = 0;

    /** ＷｅｂＶｉｅｗ用のＰｒｏｇｒｅｓｓＢａｒ */
    private ProgressBar progressBar = null;

    /** サイドバー・コンテンツのレイアウト */
    private ScrollView scrollView;

    /** WebView の Footer ボタンリスト */
    private Button[] footerBtns = null;

    /** WebView の Footer イメージボタンリスト */
    private ImageButton[] footerImgBtns = null;

    /** WebView の Header サイドバーボタン */
    private ImageButton sidebarBtn = null;

    /**
     * Holds a bitmap snapshot of the page, taken during loads while a transition animation is
     * pending. The picture listener brings it to the front and animates the new page against it.
     */
    private ImageView currentWebImg;
    /**
     * refreshWebView replaces this view and onDestroy sets it to null. That is why most uses,
     * including those in asynchronous callbacks, check it for null first.
     */
    private GameWebView webView;

    private LinearLayout layoutDebugHeader;
    /**
     * Comes from the subclass's getHeaderLayout. When it is null, no header is added and the side
     * bar button stays null.
     */
    private LinearLayout layoutHeader;
    /**
     * A null value means there is no footer. The view is hidden while the soft keyboard is shown,
     * and shown again afterwards only if it has children.
     */
    private LinearLayout layoutFooter;
    /**
     * Only inflated on non-production builds. It stays null otherwise, so the side bar's
     * switchDebugUrl callback does nothing there.
     */
    private LinearLayout debugHeaderLinearLayout;
    /**
     * onPageStarted writes each started URL into this text. It does so only on the branch where
     * BGM sound is enabled.
     */
    private TextView debugHeaderText;

    /**
     * Covers the game while the login state is unknown. setBlindView shows it or fades it out, and
     * isBlind reads its visibility.
     */
    private View blinderView;

    /**
     * Registered for ACTION_USER_PRESENT in onCreate and unregistered in onDestroy. It resumes BGM
     * after the screen is unlocked.
     */
    private AppResumeReceiver mResumeReceiver = new AppResumeReceiver();

    /** コインリスト画面表示用ＵＲＬ */
    private String urlCoinList;

    /** コイン残高取得用ＵＲＬ */
    private String urlCoinBalance;

    /**
     * Stops showMelvozaEasyLogin from starting a second login while one is open. It is reset when
     * the login check succeeds and again in postLogout.
     */
    private boolean showEasyLogin = false;
    /**
     * Lets the silent purchase retry run at most once per activity instance. It is set on the
     * first finished page that has a stored OAuth id.
     */
    private boolean retriedPurchase = false;
    /**
     * Copied from saveOAuthData's second argument once the session lookup answers, on success or
     * failure. logout() acts only while it is true, and only the capture in onPageFinished passes
     * true.
     */
    private boolean mbLoadedOAuthId;
    /**
     * Becomes true after the SDK login and the user check both succeed. While it is true,
     * finishing the login page no longer restarts the login dialog. postLogout clears it.
     */
    private boolean successSDKLogin = false;

    /**
     * These three values come from the package lookup in onCreate. If the lookup fails they fall
     * back to null, null and 0. versionCode is passed to checkGCMRegistrationId, and the name and
     * version go to checkFunctionRestriction.
     */
    private String packageName;
    private String versionName;
    private int versionCode;

    /** BGM Jsonマネージャ */
    private BgmJsonManager bgmJsonMgr = null;
    /** BGMコントローラ */
    private BgmController bgmController = null;
    /** 効果音管理用マネージャ */
    private SoundEffectManager seMgr = null;
    /** サイドバーのレイアウト */
    private SideBarView sideBar = null;

    /**
     * The purchase environment from Util.getEnvironment. It is passed to GamePurchase.create and
     * to every callStartSetupApi call.
     */
    private AHGPurchase.Environment mEnvironment;
    /**
     * Read from the SDK in onCreate before startGameScreen runs, because setWebViewInit installs
     * it as the WebView's user agent string. Purchase setup calls use it as well.
     */
    private String userAgent;

    /**
     * An overlay that fades in and out together with the side bar. While the side bar is open,
     * touching it closes the bar.
     */
    private View maskView;

    /**
     * ＪＳ呼び出し用ＩＦ名
     */
    private final String JS_BRIDGE_STRING = "native-bridge://";
    private final String JS_INTERFACE_NAME = "androidInterface";


    /**
     * Evaluated once, when the instance is created. When it is true, startGameScreen sets the
     * window's hardware acceleration flag.
     */
    private boolean _isHardwareAccelerated = Util.isHardwareAccelerated();

    /**
     * mHandler and gcRunnable are created together in resetGCHandler and cleared together in
     * destroyGCHandler.
     */
    private Handler mHandler = null;
    private Runnable gcRunnable = null;


    /**
     * Runs a GC immediately, then schedules a self-repeating GC every FORCE_GC_INTERVAL_SECOND
     * seconds. Each finished page calls this, so the countdown restarts on every page. With an
     * interval of 10, a page finishing at t=0 gives GCs at 0, 10 and 20 seconds, until the next
     * page resets the schedule. Intervals of 5 seconds or less disable the feature.
     */
    private void resetGCHandler() {
        // ゲーム毎の設定にて間隔が６秒以上設定されていた場合だけＧＣを発行する
        if (GameSetting.FORCE_GC_INTERVAL_SECOND > 5) {
            System.gc();

            // The handler and runnable are built once and reused. After destroyGCHandler nulls
            // them, a later call builds them again.
            if (mHandler == null || gcRunnable == null) {
                mHandler = new Handler();
                gcRunnable = new Runnable() {
                    @Override
                    public void run() {
                        System.gc();
                        // The fields are checked again inside run because destroyGCHandler may
                        // clear them. Removing before re-posting keeps a single pending GC.
                        if (mHandler != null && gcRunnable != null) {
                            mHandler.removeCallbacks(gcRunnable);
                            mHandler.postDelayed(gcRunnable, GameSetting.FORCE_GC_INTERVAL_SECOND * 1000);
                        }
                    }
                };
            }
            // Calling removeCallbacks before postDelayed keeps exactly one GC pending, so repeated
            // page loads do not stack up timers.
            mHandler.removeCallbacks(gcRunnable);
            mHandler.postDelayed(gcRunnable, GameSetting.FORCE_GC_INTERVAL_SECOND * 1000);
        }
    }

    /**
     * Stops the repeating GC and drops the handler and runnable. onDestroy calls it.
     */
    private void destroyGCHandler() {
        if (mHandler != null) {
            mHandler.removeCallbacks(gcRunnable);
        }
        mHandler = null;
        gcRunnable = null;
    }

    /**
     * Returns the WebView in use right now. The reference changes after refreshWebView and becomes
     * null after onDestroy, so a copy kept by a subclass goes stale; refreshedWebView delivers the
     * new one.
     */
    protected final GameWebView getWebView() {
        return this.webView;
    }

    /**
     * The order of steps matters. Cookies are prepared and the stored OAuth id is cleared before
     * the WebView is found. Purchase URLs are pushed once the WebView field is set. The user agent
     * is read before startGameScreen configures the WebView with it. startGameScreen then loads
     * either the notification URL or the start URL.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtil.d("AHG@ debug MainActivity -> onCreate()");
        super.onCreate(savedInstanceState);
        // The layout has to be set before any of the findViewById calls below.
        setContentView(R.layout.activity_main);

        // Google Analyticsのアプリケーショントラッカーを初期化させるため、ここでインスタンスを生成する。
        GoogleAnalyticsManager.getTracker(GoogleAnalyticsManager.TrackerName.APP_TRACKER);

        /* アプリ情報の取得 */
        try {
            // The package name, version name and version code feed the function restriction check
            // and push notification registration.
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            this.packageName = pi.packageName;
            this.versionName = pi.versionName;
            this.versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // When the lookup fails, the fallback values are passed on unchanged to
            // checkFunctionRestriction and checkGCMRegistrationId.
            this.packageName = null;
            this.versionName = null;
            this.versionCode = 0;
        }

        // Runs the review dialog's boot check. It is given the subclass's dialog interface, which
        // is null by default.
        ReviewDialogManager.checkBoot(this, getCustomDlgIF());

        /* Bgm制御マネージャの生成 */
        this.bgmJsonMgr = new BgmJsonManager(this);

        /* SE制御マネージャの生成 */
        this.seMgr = new SoundEffectManager(getApplicationContext());

        /* Bgm音量マネージャの初期化 */
        BgmVolumeManager.getInstance().initialize(this, this.bgmJsonMgr.getVolume());

        // Cookies are enabled before any page loads, so session cookies set by the login pages are
        // kept.
        initCookie();

        // Starts a session lookup with an empty id, so the stored OAuth info is reset at each
        // launch. The result arrives asynchronously and sets mbLoadedOAuthId to false.
        clearOAuthId();

        /*
         * Push 通知をセットアップします。
         */
        setupGpNoti();

        /* メインレイアウトの生成 */
        this.webView = (GameWebView) findViewById(R.id.webView1);

        // Called after webView is assigned, because syncPurchaseUrl skips a null WebView.
        setPurchaseUrl(GameSetting.URL_COIN_LIST, GameSetting.URL_COIN_BALANCE);

        this.currentWebImg = (ImageView) findViewById(R.id.webViewCloneImage);

        this.blinderView = findViewById(R.id.blindView);

        // These rules are added to the WebView container's layout params in place, before the
        // first layout pass.
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.webViewContainer)
                .getLayoutParams();

        // With a non-transparent header, the WebView is placed below it. With a transparent
        // header, the page extends underneath it.
        if (!GameSetting.HEADER_TRANSPARENT) {
            params.addRule(RelativeLayout.BELOW, R.id._headerLayoutContainer);
        }

        // With a non-transparent footer, the WebView ends above it. Otherwise the page runs under
        // the footer.
        if (!GameSetting.FOOTER_TRANSPARENT) {
            params.addRule(RelativeLayout.ABOVE, R.id._footerLayoutContainer);
        }

        // Must be read before startGameScreen, because setWebViewInit installs this string on the
        // WebView.
        this.userAgent = Solvoria.getUserAgent();

        buildSideBar();

        this.mEnvironment = Util.getEnvironment();
        // Purchase data is created here and released by GamePurchase.destroy in onDestroy.
        GamePurchase.create(this, mEnvironment, userAgent);

        // The restriction result comes back through callbacks and is handed to the subclass's
        // restrictedList or restrictFailed.
        NativeApi.checkFunctionRestriction(this.packageName, this.versionName, this.getApplicationContext(), new NativeApi.FunctionRestrictionCallback() {
            @Override
            public void restrictedListCb(List<String> restriction) {
                restrictedList(restriction);
            }

            @Override
            public void restrictFailedCb(int statusCode) {
                restrictFailed(statusCode);
            }
        });

        /*
         * ゲーム画面の生成＆設定
         */
        startGameScreen();

        // Screen-unlock broadcasts reach AppResumeReceiver. That lets BGM restart after unlock
        // even though onResume skipped it while the keyguard was up.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(this.mResumeReceiver, intentFilter);

        /** FirebaseAnalytics関連の設定 */
        FirebaseAnalyticsManager.startFirebaseAnalytics(this);
    }

    /**
     * Starts the silent purchase retry at most one at a time. The flag is tested and set under
     * lockObject, the call is skipped while the activity is not in the foreground, and every
     * outcome (success, failure, cancel) clears the flag.
     */
    private void retryPurchase() {
        synchronized (MainActivity.lockObject) {
            if (MainActivity.isRetryPurchasing || !MainActivity.isActive) {
                return;
            }
            MainActivity.isRetryPurchasing = true;
        }

        // Each GamePurchase request in this class is preceded by this setup call with the same
        // environment and user agent.
        GamePurchase.callStartSetupApi(this, this.mEnvironment, this.userAgent);

        GamePurchase.retryPurchaseSilently(new GamePurchase.Callback() {

            @Override
            public void onSuccess(Object object) {
                MainActivity.isRetryPurchasing = false;
            }

            @Override
            public void onFailure(Exception e) {
                LogUtil.e("AHG debug GamePurchase.retryPurchaseSilently onFailure : " + e.getMessage());

                MainActivity.isRetryPurchasing = false;
            }

            @Override
            public void onCancel() {
                LogUtil.e("AHG debug GamePurchase.retryPurchaseSilently onCancel()");

                MainActivity.isRetryPurchasing = false;
            }
        }, true);
    }

    /**
     * コイン購入システムトップ画面表示用ＵＲＬ・コイン残高取得用ＵＲＬを設定する.
     */
    protected void setPurchaseUrl(final String list, final String balance) {
        this.urlCoinList = list;
        this.urlCoinBalance = balance;

        // Pushes the URLs to the current WebView. refreshWebView calls syncPurchaseUrl again for
        // each new WebView.
        syncPurchaseUrl();
    }

    /**
     * GameWebView側へコイン購入用ＵＲＬを反映する.
     */
    private void syncPurchaseUrl() {
        // Skips the push while there is no WebView. The URLs stay in the fields and are applied to
        // the next WebView.
        if (this.webView != null) {
            this.webView.setUrlCoinList(urlCoinList);
            this.webView.setUrlCoinBalance(urlCoinBalance);
        }
    }

    /**
     * ＧｒｏｗｔｈＰｕｓｈの設定を行う.
     */
    private void setupGpNoti() {
        // Skipped entirely when no push game code is configured. Runs at onCreate and again after
        // a successful login, so the push service gets the logged-in user's id. Initialization
        // happens only once.
        if (StringUtil.isNotBlank(GameSetting.GP_NOTI_GAME_CODE)) {
            // Google Cloud Messaging の Registration Id を取得・更新します。
            if (!GpNotiApi.getInstance().isInitialized()) {
                GpNotiApi.getInstance().initialize(this);
            }
            final MelvozaUserData userData = MelvozaUserData.getInstance(this);
            // The user id is set on every call, so the second call after login replaces the id
            // sent at startup.
            GpNotiApi.getInstance().setUserId(userData.getId());

            // The registration callback is empty; nothing here waits for registration to finish.
            checkGCMRegistrationId(this.versionCode, new GpNotiApi.RegistCallback() {
                @Override
                public void onRegistered() {
                }
            });
        }
    }

    /**
     * サイドバーの構築.
     */
    private void buildSideBar() {
        // The subclass's view is cast to SideBarView, so getSideBarView must return that type or
        // null. A null result skips all side bar setup, and openSideBar then does nothing.
        this.sideBar = (SideBarView) getSideBarView();
        if (sideBar != null) {
            sideBar.setSideBarEventHandler(new BaseSideBarView.SideBarEventCallback() {
                @Override
                public void clickEvent(int section, int index, View v) {
                    // Only taps in section 1 on a view whose class is exactly SideBarCellView
                    // navigate. A subclass of SideBarCellView fails the getClass comparison.
                    if (section == 1 && v.getClass() == SideBarCellView.class) {
                        String url = ((SideBarCellView) v).getUrl();
                        // the coin and incentive cells keep their markers: load the pages they stand for
                        if (GamePlatformSetting.URL_BUY_COIN.equals(url)) url = urlCoinList;
                        else if (SideBarView.INCENTIVE_WALL_URL.equals(url)) url = GameSetting.INCENTIVE_WALL_URL;
                        // Closes the side bar. openSideBar loads the URL only after the closing
                        // animation ends.
                        openSideBar(false, url, null);
                    }
                }

                @Override
                public void switchDebugUrl(final boolean isEnabled) {
                    // The toggle is saved only when the debug header exists, so on production
                    // builds the preference is not written.
                    if (debugHeaderLinearLayout != null) {
                        debugHeaderLinearLayout.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
                        DebugEnableUtil.setEnable(getApplicationContext(), isEnabled, DebugEnableUtil.KEY_DEBUG_URL);
                    }
                }
            });
            // Existing children are removed first, so the scroll view holds only this side bar,
            // even when buildSideBar runs again.
            this.scrollView = (ScrollView) findViewById(R.id.sideBarScrollView);
            if (scrollView.getChildCount() > 0) {
                this.scrollView.removeAllViews();
            }
            this.scrollView.addView(this.sideBar);
            // The side bar stays invisible until openSideBar lays it out off screen and slides it
            // in.
            this.scrollView.setVisibility(View.INVISIBLE);

            this.scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        }
    }

    public final View getSideBar() {
        return this.sideBar;
    }

    /**
     * The intent goes to the SDK first, for its login handling, and then any notification URL it
     * carries is loaded.
     */
    @Override
    protected void onNewIntent(Intent i) {
        LogUtil.d("AHG@ debug MainActivity -> onNewIntent()");
        super.onNewIntent(i);
        Solvoria.onNewIntent(this, i);

        openUrlFromNoti(i);
    }

    @Override
    protected void onStart() {
        LogUtil.d("AHG@ debug MainActivity -> onStart()");
        super.onStart();

        // The screen name is set before the start report and cleared after the stop report in
        // onStop.
        GoogleAnalyticsManager.setScreenName(MainActivity.class.getName());
        GoogleAnalyticsManager.reportActivityStart(this);
    }

    /**
     * BGMを再開する. （オプション設定より、BGMが有効な場合のみ）
     */
    protected void resumeBgm() {
        // Bgm再生処理の実行(オプション設定より、BGMがＯＦＦの場合は再生しない)
        if (SoundEnableUtil.getSoundEnable(this, SoundEnableUtil.KEY_BGM)) {
            // Gets the shared controller each time and keeps it, so onPause and onStop can pause
            // or stop it.
            this.bgmController = BgmController.getInstance(this);
            this.bgmController.resume();
        }
    }

    /**
     * isActive is set to true before anything else, so coin list, balance, purchase and retry
     * requests are allowed again from this point.
     */
    @Override
    protected void onResume() {
        LogUtil.d("AHG@ debug MainActivity -> onResume()");
        MainActivity.isActive = true;
        super.onResume();

        // ロック中はBGMを再開せず、ロック解除時(AppResumeReceiver)に再開する.
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // While the lock screen is up, BGM does not resume here; AppResumeReceiver resumes it on
        // ACTION_USER_PRESENT instead.
        if (!keyguardManager.inKeyguardRestrictedInputMode()) {
            resumeBgm();
        }
    }

    /**
     * onStop stops BGM fully, whereas onPause only pauses it.
     */
    @Override
    protected void onStop() {
        LogUtil.d("AHG@ debug MainActivity -> onStop()");
        super.onStop();

        if (this.bgmController != null) {
            this.bgmController.stop();
        }

        GoogleAnalyticsManager.reportActivityStop(this);
        GoogleAnalyticsManager.setScreenName(null);
    }

    @Override
    protected void onRestart() {
        LogUtil.d("AHG@ debug MainActivity -> onRestart()");
        super.onRestart();
    }

    /**
     * Clearing isActive first blocks new purchase-related requests and stops AppResumeReceiver
     * from restarting BGM while the activity is in the background.
     */
    @Override
    protected void onPause() {
        LogUtil.d("AHG@ debug MainActivity -> onPause()");
        MainActivity.isActive = false;

        if (this.bgmController != null) {
            this.bgmController.pause();
        }

        super.onPause();
    }

    /**
     * Releases resources in this order: purchase data, the volume manager, the snapshot image, the
     * GC timer, the receiver, the SE manager, the view tree, and finally the WebView. The fields
     * are nulled so that late callbacks, which check for null, do nothing.
     */
    @Override
    protected void onDestroy() {
        LogUtil.d("AHG@ debug MainActivity -> onDestroy()");
        super.onDestroy();

        /** コイン購入システム関連のデータ解放. */
        GamePurchase.destroy();

        /* Bgm制御マネージャの解放 */
        BgmVolumeManager.destroy();

        currentWebImg.setImageDrawable(null);

        destroyGCHandler();

        if (this.mResumeReceiver != null) {
            unregisterReceiver(mResumeReceiver);
        }
        this.seMgr.destroy();
        cleanView(findViewById(R.id.mainlayout));

        // The clients are removed first so no callbacks arrive during teardown. The view is then
        // detached, cleared, pointed at about:blank and only then destroyed, the same sequence
        // refreshWebView uses.
        if (this.webView != null) {
            this.webView.setPictureListener(null);
            this.webView.setWebChromeClient(null);
            this.webView.setWebViewClient(null);

            final RelativeLayout layout = (RelativeLayout) findViewById(R.id.webViewContainer);
            layout.removeView(this.webView);

            this.webView.removeAllViews();
            this.webView.clearHistory();
            this.webView.clearCache(true);
            this.webView.loadUrl("about:blank");
            this.webView.destroy();
            this.webView = null;
        }

        if (this.sideBar != null) {
            this.sideBar.destroy();
            this.sideBar = null;
        }

        this.maskView = null;
        this.scrollView = null;
        this.blinderView = null;
        this.footerBtns = null;
        this.footerImgBtns = null;
        this.sidebarBtn = null;
    }

    /**
     * クッキーの受け入れを有効にし、期限切れのクッキーを削除する.
     */
    private void initCookie() {
        // createInstance has to run before getInstance. Expired cookies are dropped at each
        // launch.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();
    }

    /**
     * Reads the AS id from preferences. saveOAuthData stores it there after a session lookup.
     */
    protected final String getAsId() {
        return PreferenceUtil.getAsId(this);
    }

    /**
     * アイメみんログイン処理を実行し、その後の動作を指定します.<br>
     * 動作するメソッドは、<br>
     * 成功時：{@link MainActivity#successMelvozaEasyLogin()},<br>
     * 失敗時：{@link MainActivity#failureMelvozaEasyLogin()}.<br>
     */
    private void showMelvozaEasyLogin() {

        // The start URL is captured now and loaded only after the login check succeeds.
        final String startUrl = getStartUrl();

        // Does nothing while a login dialog is already showing, or when easy login is disabled in
        // the settings.
        if (this.showEasyLogin == false && GameSetting.DISABLE_EASY_LOGIN == false) {

            clearOAuthId();

            LogUtil.d("showMelvozaEasyLogin");
            this.showEasyLogin = true;

            final Map<String, String> paraMap = new HashMap<String, String>();
            // The frm id from the subclass is sent as an extra login parameter.
            paraMap.put(GamePlatformSetting.PARAM_NAME_FRM_ID, this.getFrmId());

            Solvoria.oAuth()
                    .addParameter(paraMap).login (
                    getSupportFragmentManager(), new Solvoria.Callback<Result>() {
                @Override
                public void onSuccess(Result result) {
                    LogUtil.d("AHG@ debug MainActivity showMelvozaEasyLogin() Solvoria.oAuth().login() : onSuccess() : USER : "
                            + Solvoria.oAuth().getLoginUserId());
                    // After the SDK login succeeds, UserUtil.checkLogin confirms the user before
                    // the game is loaded.
                    UserUtil.checkLogin(MainActivity.this.getApplicationContext(),
                            new UserUtil.LoginCheckCallBack() {
                        @Override
                        public void alreadyLogin(MelvozaUserData user) {
                            LogUtil.d("AHG@ debug MainActivity showMelvozaEasyLogin() Solvoria.oAuth().login() : onSuccess() : alreadyLogin() : USER : "
                                    + user.getId() + " : " + user.getName());
                            if (MainActivity.this.webView != null) {
                                // History is cleared after loading, so Back does not return to the
                                // login page.
                                MainActivity.this.webView.loadUrl(startUrl);
                                MainActivity.this.webView.clearHistory();
                            }

                            MainActivity.this.showEasyLogin = false;
                            MainActivity.this.successSDKLogin = true;
                            if (sideBar != null) {
                                sideBar.reloadUserCell();
                            }

                            // Runs push setup again, so the push service now gets the logged-in
                            // user's id.
                            setupGpNoti();

                            successMelvozaEasyLogin();
                        }

                        @Override
                        public void checkLoginFail(HttpRequestException e) {
                            // If the check fails, the user is logged out. Both logout outcomes
                            // then call the outer onFailure with null, so the user ends up in
                            // postLogout. A null argument fails the instanceof test there.
                            UserUtil.logout(
                                    MainActivity.this.getApplicationContext(),
                                    getSupportFragmentManager(),
                                    new UserUtil.LogoutCallback() {

                                        @Override
                                        public void logoutSuccess() {
                                            /*
                                             * 失敗時処理と同じ動きをさせるため、
                                             * コールバックの処理を呼び出す.
                                             */
                                            onFailure(null);
                                        }

                                        @Override
                                        public void logoutFail(SolvoriaException e) {
                                            /*
                                             * 失敗時処理と同じ動きをさせるため、
                                             * コールバックの処理を呼び出す.
                                             */
                                            onFailure(null);
                                        }
                                    });
                        }
                    });
                }

                @Override
                public void onFailure(SolvoriaException e) {
                    LogUtil.w("AHG@ debug MainActivity showMelvozaEasyLogin() Solvoria.oAuth().login() : onFailure() :", e);
                    // Only an unsupported Chrome version shows a message. Every failure then
                    // resets to the logged-out state through postLogout, which reloads the start
                    // URL.
                    if (e instanceof UnsupportedChromeVersionException) {
                        LogUtil.e("AHG@ error MainActivity showMelvozaEasyLogin() UnsupportedChromeVersionException.");
                        showLoginChromeError();
                    }
                    postLogout();
                }
            });
        }
    }

    /**
     * クッキー削除.
     */
    private void deleteCookie() {
        // createInstance runs first so that the cookie manager is ready before every cookie is
        // removed.
        CookieSyncManager.createInstance(this);
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    /**
     * ゲーム画面を読み込み.
     */
    private void startGameScreen() {
        LogUtil.d("buildmodel " + Build.MODEL);
        // The window's hardware acceleration flag is set only when the device check made at
        // construction allows it. Debug builds also show a toast with the result.
        if (this._isHardwareAccelerated) {
            if (Config.IS_DEBUG) {
                LogUtil.d("AHG@ debug MainActivity startGameScreen() : ############ GPU\u30ec\u30f3\u30c0\u30ea\u30f3\u30b0 ON ############");
                Toast.makeText(this, "GPU \u30ec\u30f3\u30c0\u30ea\u30f3\u30b0 ON", Toast.LENGTH_LONG)
                        .show();
            }
            // The flag is set on the window, so it covers every view in the activity, including
            // the WebView.
            getWindow()
                    .setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        } else if (Config.IS_DEBUG) {
            LogUtil.d("AHG@ debug MainActivity startGameScreen() : ############ GPU\u30ec\u30f3\u30c0\u30ea\u30f3\u30b0 OFF ############");
            Toast.makeText(this, "GPU \u30ec\u30f3\u30c0\u30ea\u30f3\u30b0 OFF", Toast.LENGTH_LONG)
                    .show();
        }

        /*
         * ヘッダービューの設定
         */
        this.layoutHeader = getHeaderLayout();

        // The header is added only when the subclass provides one. The side bar button is looked
        // up by R.id.sidebarButton and is used only if it is an ImageButton.
        if (this.layoutHeader != null) {
            final LinearLayout layout = (LinearLayout) findViewById(R.id._headerLayoutContainer);
            layout.addView(this.layoutHeader,
                    new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

            // setEnableSidebarButton later enables or disables this button. If it is missing it
            // stays null and is skipped.
            final View view = this.layoutHeader.findViewById(R.id.sidebarButton);
            if (view != null && view instanceof ImageButton) {
                this.sidebarBtn = (ImageButton) view;
            }
        }

        /*
         * デバッグ用ヘッダービューの設定
         */
        if (Util.isProduction() == false) {
            // The debug header is inflated only outside production. Its visibility comes from the
            // saved debug URL preference, which the side bar's switchDebugUrl writes.
            this.debugHeaderLinearLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.header_debug, null);
            final LinearLayout layout = (LinearLayout) findViewById(R.id._headerDebugLayoutContainer);
            layout.addView(this.debugHeaderLinearLayout,
                    new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

            this.debugHeaderText = (TextView) this.debugHeaderLinearLayout.findViewById((R.id.headerDebugText));

            if (DebugEnableUtil.getEnable(this, DebugEnableUtil.KEY_DEBUG_URL)) {
                this.debugHeaderLinearLayout.setVisibility(View.VISIBLE);
            } else {
                this.debugHeaderLinearLayout.setVisibility(View.GONE);
            }
        }

        /*
         * フッタービューの設定
         */
        this.layoutFooter = getFooterLayout();
        // The footer is added only when the subclass returns one. Without it, both button arrays
        // stay null and the footer toggling methods do nothing.
        if (layoutFooter != null) {
            final LinearLayout layout = (LinearLayout) findViewById(R.id._footerLayoutContainer);
            layout.addView(this.layoutFooter, new LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

            final int[] ids = {R.id.footerLinkButton1, R.id.footerLinkButton2,
                    R.id.footerLinkButton3, R.id.footerLinkButton4,
                    R.id.footerLinkButton5};

            // BUTTON_TEXT decides which of the two arrays is allocated. Only one is ever non-null,
            // and setEnableFooterButton relies on that.
            boolean bButtonText = GameSetting.BUTTON_TEXT;
            if (bButtonText) {
                this.footerBtns = new Button[MainActivity.FOOTER_BUTTON_NUM];
            } else {
                this.footerImgBtns = new ImageButton[MainActivity.FOOTER_BUTTON_NUM];
            }

            // A slot whose view is missing, or of the other button type, stays null.
            // setButtonEnable and setImageButtonEnable skip null slots.
            for (int i = 0; i < MainActivity.FOOTER_BUTTON_NUM; i++) {
                final View view = this.layoutFooter.findViewById(ids[i]);
                if (view != null) {
                    if (bButtonText && view instanceof Button) {
                        this.footerBtns[i] = (Button) view;
                    } else if (!bButtonText && view instanceof ImageButton) {
                        this.footerImgBtns[i] = (ImageButton) view;
                    }
                }
            }
        }

        // The footer is hidden while the soft keyboard is up and restored once the keyboard is
        // hidden.
        final DetectableKeyboardLinearLayout layout = (DetectableKeyboardLinearLayout) findViewById(R.id.mainlayout);
        layout.setListener(new DetectableKeyboardLinearLayout.OnKeyboardShownListener() {
            @Override
            public void onKeyboardShown() {
                hideLayoutFooter();
            }

            @Override
            public void onKeyboardHidden() {
                showLayoutFooter();
            }
        });

        /*
         * WebViewの設定
         */
        setWebViewInit(false);

        // Touches on the mask pass through (the listener returns false) while the side bar is
        // closed. While it is open, a touch closes the bar and is consumed.
        this.maskView = findViewById(R.id.maskView);
        this.maskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;
                // The side bar is closed with an empty URL, so nothing loads after the animation.
                if (MainActivity.this.isOpenSideBar) {
                    openSideBar(false, "", null);
                    consumed = true;
                }
                return consumed;
            }
        });

        /**
         * イメみんログイン前はゲーム画面を隠す
         */
        if (!MelvozaUserData.getInstance(this.getApplicationContext()).getIsLogin()) {
            // The game stays hidden until a finished page shows the user as logged in, or one of
            // the other unblind cases in onPageFinished applies.
            setBlindView(true);
        }

        // With basic auth configured, the authorize URL load is issued first, followed at once by
        // the load below.
        if (isUseBasicAuth()) {
            webView.loadUrl(Config.AUTHORIZE_URL);
        }

        // ノーティフィケーション
        if (!openUrlFromNoti(this.getIntent())) {
            // A URL carried by a notification intent is loaded in place of the start URL.
            webView.loadUrl(this.getStartUrl());
        }
    }

    /**
     * ノーティフィケーションのマネージャによって管理されたノーティフィケーションの URL
     * を開きます。
     *
     * @param i
     *            起動時のインテント
     * @return 開いたか否か
     */
    private boolean openUrlFromNoti(Intent i) {
        // Returns true whenever the intent carries a non-blank URL, even when the WebView is null
        // and nothing loads. The caller then skips loading the start URL.
        boolean result = false;
        final String url = GCMIntentService.getUrlExtra(i);
        LogUtil.d("AHG@ debug MainActivity openUrlFromNoti() : " + url);
        if (StringUtil.isNotBlank(url)) {
            if (webView != null) {
                webView.loadUrl(url);
            }
            result = true;
            return result;
        }
        return result;
    }

    /**
     * 指定したIDのViewの状態を設定する.
     *
     * @param id ViewのＩＤ.
     * @param enable 設定する状態.
     */
    private void setViewEnableById(final int id, final boolean enable) {
        final View v = findViewById(id);
        if (v != null) {
            v.setEnabled(enable);
        }
    }

    /**
     * Ｂａｓｉｃ認証を使用すべきかを返却する.
     *
     * @return 使うべきならtrue.
     */
    private boolean isUseBasicAuth() {
        // Basic auth counts as enabled exactly when a username is configured; the password is not
        // checked.
        return !TextUtils.isEmpty(GameSetting.BASICAUTH_USERNAME);
    }

    /*
     * フッターを非表示にする
     */
    protected void hideLayoutFooter() {
        LogUtil.d("AHG@ debug MainActivity hideLayoutFooter()");
        if (layoutFooter != null) {
            layoutFooter.setVisibility(View.GONE);
        }
    }

    /*
     * キーボードが隠れたときの処理
     */
    private void showLayoutFooter() {
        LogUtil.d("AHG@ debug MainActivity showLayoutFooter()");
        if (layoutFooter != null) {
            // A footer with no children stays hidden instead of showing as an empty bar.
            if (layoutFooter.getChildCount() == 0) {
                hideLayoutFooter();
            } else {
                layoutFooter.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * WebView の初期化
     *
     * @param bRefresh
     *            初回以外（WebView再生成時）に呼ぶ場合。
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setWebViewInit(boolean bRefresh) {
        // Runs at first setup and again for each WebView that refreshWebView creates. With
        // bRefresh true, the progress view is not recreated, because the one added the first time
        // is still in the header container.
        String databasePath = getApplicationContext().getDir("localstorage", Context.MODE_PRIVATE).getPath();

        final WebSettings ws = this.webView.getSettings();

        if (isUseBasicAuth()) {
            // The credentials are registered for GAME_DOMAIN both in the WebView's store and in
            // the SDK's login, on port 80 with any realm.
            this.webView.setHttpAuthUsernamePassword(GameSetting.GAME_DOMAIN, "*",
                    GameSetting.BASICAUTH_USERNAME, GameSetting.BASICAUTH_PASS);
            Solvoria.oAuth().setBasicAuthorize(GameSetting.GAME_DOMAIN, 80, "*", GameSetting.BASICAUTH_USERNAME, GameSetting.BASICAUTH_PASS);
        }
        ws.setJavaScriptEnabled(true);
        ws.setPluginState(WebSettings.PluginState.ON);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setDatabasePath(databasePath);
        ws.setAppCacheEnabled(true);
        // The app cache limit is 8 * 1024 * 1024 = 8388608 bytes.
        ws.setAppCacheMaxSize(8 * 1024 * 1024);
        ws.setUserAgentString(userAgent);
        ws.setSaveFormData(true);
        ws.setSavePassword(true);
        ws.setAllowFileAccess(false);
        // Media may autoplay without a user gesture only above JELLY_BEAN (API 16), that is from
        // API 17 on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            ws.setMediaPlaybackRequiresUserGesture(false);
        }

        // 4.4以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // アプリがデバッグ可能な場合のみ切り替える
            boolean isAppDebug = ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)));
            // Remote debugging of the WebView is turned on only when the installed app is marked
            // debuggable.
            if (isAppDebug) {
                // WebViewのリモートデバッグを有効にする
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        // An initial scale of 1 percent, combined with the wide viewport and overview mode, lets
        // the WebView fit the page to the screen width.
        this.webView.setInitialScale(1);
        this.webView.setVerticalScrollbarOverlay(true);

        this.webView.setWebViewClient(createWebViewClient());

        if (bRefresh == false) {
            initWebProgress();
        }

        // Each progress update refreshes the snapshot while an animation is pending, then redraws
        // the progress bar.
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView v, int progress) {

                // The snapshot is retaken on every progress tick, so it shows the old page until
                // the new one's first picture arrives.
                if (MainActivity.this.webView != null && MainActivity.this.webView.isAnimate()) {
                    setCurrentImg();
                }

                updateWebViewProgress(progress);

            }

            @Override
            public void onExceededDatabaseQuota(
                    String url,
                    String databaseIdentifier,
                    long currentQuota,
                    long estimatedSize,
                    long totalUsedQuota,
                    WebStorage.QuotaUpdater quotaUpdater) {
                // Every database quota request is granted 8388608 bytes, whatever the estimated
                // size.
                quotaUpdater.updateQuota(8 * 1024 * 1024);

            }
        });

        // When a new picture arrives and an animation is pending, the snapshot goes to the front
        // and slides forward or back depending on pushForward. resetAnimate clears the pending
        // state, so only the first picture of a load animates.
        this.webView.setPictureListener(new WebView.PictureListener() {

            @Override
            public void onNewPicture(WebView view, Picture picture) {
                if (MainActivity.this.webView != null && MainActivity.this.webView.isAnimate()) {
                    MainActivity.this.currentWebImg.bringToFront();
                    WebViewAnimation anim = new WebViewAnimation(MainActivity.this.webView);
                    anim.startAnimation(
                            MainActivity.this.webView.pushForward ? WebViewAnimation.AnimationType.ANIM_TRANSRATE_FOWARD
                                    : WebViewAnimation.AnimationType.ANIM_TRANSRATE_BACK,
                                    MainActivity.this.currentWebImg);
                    MainActivity.this.webView.resetAnimate();
                }
            }
        });

    }

    /**
     * The bar is created only when it is enabled, its color is non-zero and its height is
     * positive. Otherwise progressBarView stays null and progress updates are ignored. A color
     * value of 0 therefore counts as no bar.
     */
    protected void initWebProgress() {
        if (isWebProgressBarEnable() == false) {
            this.progressBarView = null;
        } else {
            final int color = getWebProgressBarColor();
            final int height = getWebProgressBarHeight();
            LogUtil.d("AHG@ debug MainActivity initWebProgress() Start!! : color = " + color + ", height = " + height);
            // Both the color and the height come from the subclass getters, read once here.
            if (color != 0 && height > 0) {
                this.progressBarView = new View(this);
                this.progressBarView.setVisibility(View.INVISIBLE);
                this.progressBarView.setBackgroundColor(color);

                this.progressBarHeight = height;

                final LinearLayout layout = (LinearLayout) findViewById(R.id._headerLayoutContainer);
                // The bar is added with height 0. updateWebViewProgress then positions it directly
                // with layout() on every update.
                layout.addView(this.progressBarView, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0));
            }
        }
    }

    /** WebView読み込み状況度view. */
    private View progressBarView;
    /** WebView読み込み状況度viewの高さ. */
    private int progressBarHeight = 5;
    /** WebView読み込み状況度viewアニメ時間. */
    private final long ANIM_DURATION_MILLS = 400;

    /**
     * Web進捗状況バーの表示状態を更新.
     *
     * @param progress 進捗状況
     */
    private void updateWebViewProgress(final int progress) {
        // Does nothing when initWebProgress created no bar.
        if (this.progressBarView != null) {
            // progressでバーの長さを求める
            int width = Util.getAppWidth(this);
            // Width scales linearly with progress. For an app width of 1080 and progress 40, the
            // bar is (1080 / 100.0) * 40 = 432 pixels wide.
            int progressWidth = (int) ((width / 100.0f) * progress);
            this.progressBarView.layout(0, 0, progressWidth, this.progressBarHeight);
            this.progressBarView.setVisibility(View.VISIBLE);
            // At 100 percent the bar stays full for 100 ms and is then made invisible.
            if (progress >= 100) {
                // 読み込み完了後 非表示に戻す
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.progressBarView.setVisibility(View.INVISIBLE);
                    }
                }, 100);
            }
        }
    }

    /**
     * WebViewClient の初期化.
     *
     * @return WebViewClient の初期化.
     */
    private WebViewClient createWebViewClient() {
        // A fresh client is built on each setWebViewInit call, so a refreshed WebView gets the
        // same page handling.
        return new WebViewClient() {

            // Runs for every page start. It handles the progress bar, coin URL swapping, campaign
            // tracking, the bootstrap and tutorial hooks and BGM selection, and always ends by
            // calling the subclass's afterOnPageStarted.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LogUtil.d("AHG@ debug MainActivity createWebViewClient() -> onPageStarted() : URL : " + url);

                // クッキー名のみログ出力する
                String cookie = CookieManager.getInstance().getCookie(url);
                // Only the name part before '=' of each cookie is logged. For example, "a=1; b=2"
                // logs "a" and "b".
                if (!TextUtils.isEmpty(cookie)) {
                    String cookieList[] = cookie.split(";");
                    for (String string : cookieList) {
                        LogUtil.d("AHG@ debug MainActivity createWebViewClient() :  onPageStarted() : cookie name = "
                                + string.split("=", 2)[0].trim());
                    }
                }

                if (MainActivity.this.progressBar != null) {
                    MainActivity.this.progressBar.setVisibility(View.VISIBLE);
                }

                /*
                 * コイン購入ＵＲＬにアクセスしようとしたら、コインリスト画面を表示する.
                 */
                if (isBuyCoinUrl(url) && webView != null) {
                    // A coin purchase URL is replaced by the coin list page as soon as it starts
                    // loading.
                    webView.loadUrl(urlCoinList);
                }

                // The first CAMP_TRACKING_URL entry found anywhere in the URL selects the campaign
                // number at the same index. Numbers are stored as strings and parsed here, so a
                // non-numeric entry throws NumberFormatException.
                final int idx = getIndex(url, GameSetting.CAMP_TRACKING_URL);
                if (idx != -1) {
                    trackCamp(Integer.parseInt(GameSetting.CAMP_TRACKING_NUMBERS.get(idx)));
                }

                if (!TextUtils.isEmpty(GameSetting.BOOT_STRAP_URL)
                        && url.startsWith("http://" + GameSetting.GAME_DOMAIN + GameSetting.BOOT_STRAP_URL)) {
                    processInBootStrap();
                }
                if (!TextUtils.isEmpty(GameSetting.TUTORIAL_FINISH_URL)
                        && url.startsWith("http://" + GameSetting.GAME_DOMAIN + GameSetting.TUTORIAL_FINISH_URL)) {
                    processInTutorialFinished();
                }

                // With BGM sound off, only the subclass hook runs; no track is chosen and the
                // debug header is not updated.
                if (!SoundEnableUtil.getSoundEnable(MainActivity.this, SoundEnableUtil.KEY_BGM)) {
                    afterOnPageStarted(view, url, favicon);
                } else {
                    if (MainActivity.this.bgmJsonMgr.getBgmEnable()) {
                        MainActivity.this.bgmController = BgmController.getInstance(getApplicationContext());
                        try {
                            // getIdFromUrl returns -1 for an unmapped URL. In that case the
                            // default track is used when takeover is off, or when nothing is
                            // playing. With takeover on and a track already playing, -1 is passed
                            // to start unchanged.
                            int nextPlayId = MainActivity.this.bgmJsonMgr.getIdFromUrl(url);

                            // 該当するIDを設定ファイル内から得られなかった場合。かつ、再生中の状態でない場合
                            if (nextPlayId == -1
                                    && (MainActivity.this.bgmJsonMgr.isBGMTakeOver() == false || MainActivity.this.bgmController
                                    .getCurrentBgmJsonId() == -1
                                    && MainActivity.this.bgmJsonMgr.isBGMTakeOver())) {

                                nextPlayId = MainActivity.this.bgmJsonMgr.getDefaultId();
                            }

                            // The track id chosen above is started here, or -1 when takeover keeps
                            // the current track. A JSON error in the settings skips starting.
                            MainActivity.this.bgmController.start(nextPlayId);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (debugHeaderText != null) {
                        debugHeaderText.setText(url);
                        debugHeaderText.setSelected(true);
                    }
                    afterOnPageStarted(view, url, favicon);
                }

            }

            // Runs for every finished page. On the login page, before SDK login has succeeded, it
            // only starts the login dialog. On other pages it handles the blinder, OAuth id
            // capture, button state, scroll restore, the asset-page event, the purchase retry and
            // the GC timer.
            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                LogUtil.d("AHG@ debug MainActivity createWebViewClient() -> onPageFinished() : FINISH : URL : "
                        + url + ", isRedirect : " + isRedirect(view));

                // クッキー名のみログ出力する
                String cookie = CookieManager.getInstance().getCookie(url);
                // Only null is skipped here. An empty cookie string splits into one empty element,
                // so one empty name is logged.
                if (cookie != null) {
                    String cookieList[] = cookie.split(";");
                    for (String string : cookieList) {
                        LogUtil.d("AHG@ debug MainActivity createWebViewClient() :  onPageFinished() : cookie name = "
                                + string.split("=", 2)[0].trim());
                    }
                }

                if (MainActivity.this.progressBar != null) {
                    MainActivity.this.progressBar.setVisibility(View.INVISIBLE);
                }
                // Focus goes back to the WebView, so page inputs and keys reach it.
                if (MainActivity.this.webView != null) {
                    MainActivity.this.webView.requestFocus(View.FOCUS_DOWN);
                }

                /*
                 * アイメみんログインのURLに来た場合は、ログイン処理を開始する.
                 */
                if (isLoginPage(url) && !MainActivity.this.successSDKLogin && !MainActivity.this.successSDKLogin) {
                    // The stored id is cleared and the native login dialog starts. The rest of the
                    // finish handling (blinder, buttons, retry, GC) is skipped for this page.
                    clearOAuthId();
                    showMelvozaEasyLogin();

                    afterOnPageFinished(view, url);
                } else {
                    // Once the stored user data says the user is logged in, the blinder fades out.
                    if (MelvozaUserData.getInstance(getApplicationContext()).getIsLogin()) {
                        setBlindView(false);
                    }

                    // A blinded page is also revealed on the sorry page, or when a redirect (no
                    // hit-test target) lands on an http URL of the game domain.
                    if (isBlind() == true
                            && (url.startsWith(SORRY_PAGE_URL) || (isRedirect(view) && url
                            .startsWith("http://" + GameSetting.GAME_DOMAIN)))) {
                        setBlindView(false);
                    }

                    // The first game-site page that finishes without a stored OAuth id copies the
                    // session cookie from the auth URL. Passing true is what later lets logout()
                    // act.
                    if (UserUtil.isHaveOAuthId(getApplicationContext()) == false
                            && isGameSite(url)) {
                        final String oAuthId = CookieUtil.getCookie(
                                GameSetting.COOKIE_NAME_SESSION, getAuthUrl());

                        LogUtil.d("AHG@ debug MainActivity createWebViewClient() : onPageFinished() : OAuthId found: "
                                + !TextUtils.isEmpty(oAuthId));

                        saveOAuthData(oAuthId, true);
                    }

                    // ログイン処理が終わるまではボタンを無効化する.
                    if (isLoginPage(url) && !UserUtil.isHaveOAuthId(getApplicationContext())) {
                        // The buttons stay disabled on a login page until an OAuth id exists, and
                        // on any page in either disable list.
                        setEnableFooterButton(false);
                        setEnableSidebarButton(false);
                    } else if (isPageDisableMenu(url)) {
                        setEnableFooterButton(false);
                        setEnableSidebarButton(false);
                    } else {
                        setEnableFooterButton(true);
                        setEnableSidebarButton(true);
                    }

                    // 前回の画面表示位置を設定
                    if (MainActivity.this.scrollY > 0 && !needsOpenWithBrowser(url) && !isBuyCoinUrl(url)) {
                        if (MainActivity.this.webView != null) {
                            // A saved scroll position is applied once and then reset to 0. Pages
                            // that go to the browser and coin URLs skip it.
                            MainActivity.this.webView.scrollTo(0, MainActivity.this.scrollY);
                        }
                        MainActivity.this.scrollY = 0;
                    }

                    afterOnPageFinished(view, url);

                    // Asset pages are told that loading finished by calling
                    // window.eventFunc.onPageFinished().
                    if (isLocalHtmlScheme(url)) {
                        executeJSFunction("window.eventFunc.onPageFinished()");
                    }

                    // 自動決済リトライ処理
                    retryPurchaseProcess();
                    // Force GC 発行設定
                    resetGCHandler();
                }
            }

            // Returning true stops the WebView from loading the URL itself. The checks run in
            // order: subclass hook, bridge calls, asset pages (loaded normally), non-http schemes
            // (another app), blacklisted hosts outside redirects (browser), coin URLs (coin list),
            // the post-login redirect (start URL), and otherwise a normal load.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                LogUtil.d("AHG@ debug MainActivity createWebViewClient() -> shouldOverrideUrlLoading() : URL : " + url);
                boolean consumed = true;
                // When the subclass returns true, none of the checks below run and the URL is
                // treated as consumed.
                if (subclassShouldOverrideUrlLoading(view, url)) {
                    return consumed;
                }

                if (url.startsWith(MainActivity.this.JS_BRIDGE_STRING)) {// JavaScript呼び出し用のＩＦ名であるかどうかを判断
                    // only the game's own pages (its site, the app's local pages) may call the bridge
                    try {
                        // Whether the bridge answers depends on the page currently shown, read
                        // from view.getUrl(), not on the bridge URL itself. Calls made while
                        // another site is shown are consumed and do nothing. JSON errors are
                        // printed and the URL is still consumed.
                        if (isGamePage(view.getUrl())) {
                            nativeJsBridge(url);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (isLocalHtmlScheme(url)) {
                    // Asset URLs return false, so the WebView loads them itself.
                    consumed = false;
                } else if (!isHttpScheme(url)) {
                    /**
                     * http|https 以外の scheme は外部アプリで開く.
                     */
                    startOtherApp(url);
                } else if (!isRedirect(view) && needsOpenWithBrowser(url)) {
                    /*
                     * リダイレクト時を除き、ブラックリストのドメインはブラウザで開く.
                     */
                    LogUtil.d("AHG@ debug MainActivity createWebViewClient() : shouldOverrideUrlLoading() : Start Browser URL : " + url);
                    // ブラウザで開く
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // The URL is opened in an external browser and the WebView stays on the
                    // current page.
                    startActivity(intent);
                } else if (isBuyCoinUrl(url)) {
                    // コイン購入ＵＲＬの場合はコインリスト画面を表示する.
                    if (webView != null) {
                        webView.loadUrl(urlCoinList);
                    }
                } else if (isRedirectUrlAfterLogin(url)) {
                    // ログイン後リダイレクト先の場合は開始ＵＲＬを表示する.
                    if (webView != null) {
                        webView.loadUrl(getStartUrl());
                    }
                } else {
                    consumed = false;
                }
                return consumed;
            }

            @Override
            public void onReceivedHttpAuthRequest(final WebView view,
                                                  final HttpAuthHandler handler, final String host, final String realm) {
                LogUtil.d("AHG@ debug MainActivity createWebViewClient() -> onReceivedHttpAuthRequest()");
                // Basic auth challenges are answered only when a username is configured. Otherwise
                // the handler is not called.
                if (isUseBasicAuth()) {
                    handler.proceed(GameSetting.BASICAUTH_USERNAME, GameSetting.BASICAUTH_PASS);
                }
            }

            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                LogUtil.d("AHG@ debug MainActivity createWebViewClient() -> onFormResubmission()");
                // Form resubmission always goes ahead: the resend message is sent and dontResend
                // is ignored.
                resend.sendToTarget();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                LogUtil.e("AHG@ debug MainActivity createWebViewClient() -> onReceivedError()");
            }

            @Override
            public void onLoadResource(final WebView view, final String url) {
                super.onLoadResource(view, url);
            }
        };
    }

    /**
     * フッターボタンの有効/無効を設定する。<br>
     *
     * @param enable 有効/無効.
     */
    private void setEnableFooterButton(final boolean enable) {
        // startGameScreen allocates at most one of the two arrays. Without a footer both are null
        // and this does nothing.
        if (this.footerBtns != null) {
            for (int i = 0; i < MainActivity.FOOTER_BUTTON_NUM; i++) {
                setButtonEnable(this.footerBtns[i], enable);
            }
        } else if (this.footerImgBtns != null) {
            for (int i = 0; i < MainActivity.FOOTER_BUTTON_NUM; i++) {
                setImageButtonEnable(this.footerImgBtns[i], enable);
            }
        }
    }

    /**
     * サイドバーボタンの有効/無効を設定する。<br>
     *
     * @param enable 有効/無効.
     */
    private void setEnableSidebarButton(final boolean enable) {
        // A null side bar button is skipped inside setImageButtonEnable.
        setImageButtonEnable(this.sidebarBtn, enable);
    }

    /**
     * ボタンの有効/無効を、テキストの色もあわせて設定する.
     *
     * @param btn ボタン.
     * @param enable 有効/無効.
     */
    private void setButtonEnable(final Button btn, final boolean enable) {
        // Besides enabling the button, the text color changes: white when enabled, gray when
        // disabled.
        if (btn != null) {
            btn.setEnabled(enable);
            if (enable) {
                btn.setTextColor(Color.WHITE);
            } else {
                btn.setTextColor(Color.GRAY);
            }
        }
    }

    /**
     * イメージボタンの有効/無効を、クリック可否もあわせて設定する.
     *
     * @param btn ボタン.
     * @param enable 有効/無効.
     */
    private void setImageButtonEnable(final ImageButton btn, final boolean enable) {
        // Clickability is set together with enabled, so a disabled image button also stops taking
        // clicks.
        if (btn != null) {
            btn.setEnabled(enable);
            btn.setClickable(enable);
        }
    }

    /**
     * ログインが終わるまでの間、ゲームの表示をを隠すための真っ白（デフォルト）View
     * を設定します。<br>
     * <br>
     * ログイン状態を確認してから表示しないとゲーム部分の表示がちらついてしまうため、<br>
     * ログインのチェック前は必ず呼び出すようにコーディングする必要があります。<br>
     *
     * @param shouldSet Viewの表示・非表示可否.
     */
    protected final void setBlindView(final boolean shouldSet) {

        // With isHideWebviewLogin on, showing is immediate. Hiding fades alpha from 1 to 0 over
        // 500 ms and sets GONE at the end. Calls that match the current state do nothing. With the
        // setting off, the blinder is hidden at once and never shown.
        if (this.blinderView != null) {
            if (isHideWebviewLogin) {
                if (shouldSet == true && this.blinderView.getVisibility() != View.VISIBLE) {
                    this.blinderView.setVisibility(View.VISIBLE);
            } else if (shouldSet == false && this.blinderView.getVisibility() == View.VISIBLE) {
                final AlphaAnimation anim = new AlphaAnimation(1, 0);
                anim.setDuration(500);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        // 何もしない

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        // 何もしない
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // GONE is set only when the fade ends, so during those 500 ms the view
                        // still counts as visible.
                        MainActivity.this.blinderView.setVisibility(View.GONE);
                    }
                });
                this.blinderView.startAnimation(anim);
                }
            } else {
                if (!isHideWebviewLogin && this.blinderView.getVisibility() == View.VISIBLE) {
                    this.blinderView.setVisibility(View.GONE);
                }
            }
        }
    }

    private boolean isBlind() {
        // True while the blinder is visible, including during its fade-out, because GONE is only
        // set when the animation ends.
        return this.blinderView.getVisibility() == View.VISIBLE;
    }

    /**
     * ログイン後リダイレクト指定先のＵｒｌかどうかを判断.
     *
     * @param url ＵＲＬ.
     * @return ＵＲＬがログイン後リダイレクト先ならtrueを返す.
     */
    private boolean isRedirectUrlAfterLogin(final String url) {
        // A prefix match against the SDK's configured redirect URL.
        return url.startsWith(Config.REDIRECT_URL);
    }

    /**
     * ゲームサイトのＵＲＬかどうかを判断.
     *
     * @param url ＵＲＬ.
     * @return ゲームサイトＵｒｌならtrueを返す.
     */
    private boolean isGameSite(final String url) {
        // A substring test anywhere in the URL, so the domain appearing in a query string also
        // counts.
        return url.indexOf(GameSetting.GAME_DOMAIN) >= 0;
    }

    /**
     * ゲームサイト（GAME_DOMAIN のホストとポート）または端末内HTMLのページかどうかを判断.
     *
     * @param url ページのＵＲＬ.
     * @return ゲームのページならtrueを返す.
     */
    private boolean isGamePage(final String url) {
        // A null URL, such as a WebView with nothing loaded yet, is not a game page. When the page
        // URL has an explicit port, host and port are joined as host:port before comparing, so
        // GAME_DOMAIN must include the port exactly when page URLs do.
        if (url == null) {
            return false;
        }
        final Uri page = Uri.parse(url);
        final String site = page.getPort() < 0 ? page.getHost() : page.getHost() + ":" + page.getPort();
        return isLocalHtmlScheme(url) || (isHttpScheme(url) && GameSetting.GAME_DOMAIN.equals(site));
    }

    /**
     * WebView の再読み込みを行う
     */
    protected final void reloadWebView() {
        if (this.webView != null) {
            this.webView.reload();
        }
    }

    /**
     * コイン購入処理ＵＲＬかどうかを判断.
     *
     * @param url 判断ＵＲＬ.
     * @return コイン購入ｕｒｌかどうかを判断.
     */
    private boolean isBuyCoinUrl(final String url) {
        // A URL starting with any DEKA_BUY_COIN_URL_LIST entry counts as a buy URL unless it
        // carries a non-empty code parameter, in which case the result is false. The first
        // matching prefix decides. Any other URL counts only if it contains URL_BUY_COIN anywhere.
        boolean result = true;

        final int size = GamePlatformSetting.DEKA_BUY_COIN_URL_LIST.size();

        for (int i = 0; i < size; i++) {
            final String coinUrl = GamePlatformSetting.DEKA_BUY_COIN_URL_LIST.get(i);

            if (url.startsWith(coinUrl)) {
                LogUtil.d("AHG@ debug MainActivity isBuyCoinUrl() : url.startsWith(GamePlatformSetting.DEKA_BUY_COIN_URL) : true "
                        + "url: "
                        + url
                        + " deka_buy..url: "
                        + coinUrl);
                // A non-empty code parameter turns a prefix match into false, so that URL loads
                // normally instead of being redirected to the coin list.
                final String paramCode = Util.getParamFromUrl(url, "code");
                if (!TextUtils.isEmpty(paramCode)) {
                    result = false;
                }

                return result;
            }
        }
        LogUtil.d("AHG@ debug MainActivity isBuyCoinUrl() : url.indexOf(GamePlatformSetting.URL_BUY_COIN) >= 0 : "
                + (url.indexOf(GamePlatformSetting.URL_BUY_COIN) >= 0));

        // Reached only when no prefix matched. The result then depends only on the substring test.
        if (url.indexOf(GamePlatformSetting.URL_BUY_COIN) < 0) {
            result = false;
        }

        return result;
    }

    private boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    /**
     * OAuthIDを破棄します。
     */
    private void clearOAuthId() {
        // Saves an empty id with the loaded flag false, so logout() stays disabled until a real id
        // is captured.
        saveOAuthData("", false);
    }

    private void refreshAccessToken() {
        // Keeps the session cookie value only when an OAuth id is already stored; otherwise an
        // empty id is saved.
        final String oAuthId = CookieUtil.getCookie(GameSetting.COOKIE_NAME_SESSION, getAuthUrl());
        LogUtil.d("AHG@ debug MainActivity refreshAccessToken() : oAuthId found: " + !TextUtils.isEmpty(oAuthId));
        String id = "";
        if (UserUtil.isHaveOAuthId(this)) {
            id = oAuthId;
        }
        saveOAuthData(id, false);
    }

    /**
     * Asks the session API for the data tied to the id and stores the id, access token, expiry and
     * AS ids in preferences. On failure it stores an empty id together with the values of a new
     * GetSessionApiResult. Both paths copy the flag into mbLoadedOAuthId, and only success
     * initializes the AGP window.
     */
    private void saveOAuthData(final String oAuthId, final boolean bLoadedOAuthId) {
        /** ローカルデータのＯＡｕｔｈＩＤを保持. */
        LogUtil.d("AHG@ debug MainActivity saveOAuthData() OAuthID set : " + !TextUtils.isEmpty(oAuthId));
        GameCommonApi.getSessionData(oAuthId, new GameCommonApi.GameCommonApiCallback() {

            @Override
            public void onSuccess(GetSessionApiResult result) {
                // The numeric AS user id is stored as a decimal string.
                PreferenceUtil.setOAuthInfo(oAuthId, result.getAccessToken(),
                        result.getExpireDate(), result.getAsId(),Long.toString(result.getAsUserId()),
                        MainActivity.this.getApplicationContext());
                LogUtil.d("AHG@ debug MainActivity saveOAuthData() GameCommonApi.getSessionData() : onSuccess() : OAuthID set : "
                        + !TextUtils.isEmpty(oAuthId));
                LogUtil.d("AccessToken saved : " +
                        !TextUtils.isEmpty(PreferenceUtil.getAccessToken(MainActivity.this.getApplicationContext())));
                LogUtil.d("asId : " +
                        result.getAsId() + " : " +
                        PreferenceUtil.getAsId(MainActivity.this.getApplicationContext()));

                MainActivity.this.mbLoadedOAuthId = bLoadedOAuthId;

                AGPWindowManager.initAgpWindow(MainActivity.this);
            }

            @Override
            public void onFailure() {
                GetSessionApiResult result = new GetSessionApiResult();
                // The failure path also blanks the AS user id, whatever id was passed in.
                PreferenceUtil.setOAuthInfo("", result.getAccessToken(),
                        result.getExpireDate(), result.getAsId(), "",
                        MainActivity.this.getApplicationContext());
                LogUtil.d("AHG@ debug MainActivity saveOAuthData() GameCommonApi.getSessionData() : onFailure() : OAuthID set : "
                        + !TextUtils.isEmpty(oAuthId));
                MainActivity.this.mbLoadedOAuthId = bLoadedOAuthId;
            }
        });
    }

    /**
     * ログインエラーメッセージ.
     */
    private void showLoginErr() {
        Toast.makeText(this, R.string.messageFailedGetToken, Toast.LENGTH_LONG).show();
    }

    /**
     * ログインエラーメッセージ.
     */
    private void showLoginChromeError() {
        Toast.makeText(this, R.string.messageFailedChromeNotFound, Toast.LENGTH_LONG).show();
    }

    /**
     * 自動決済リトライ処理.<br>
     * （※何回も実行されても大丈夫な設計/実装にすること）
     */
    private void retryPurchaseProcess() {
        LogUtil.d("retryPurchaseProcess()");
        // retriedPurchase is set before the access token check. If the first page with an id has
        // no access token, the retry is not attempted on later pages.
        if (!this.retriedPurchase && UserUtil.isHaveOAuthId(this)) {
            this.retriedPurchase = true;
            LogUtil.d("exec retryProcess");
            if (UserUtil.isHaveAccessToken(this)) {
                retryPurchase();
            }
        }
    }

    /**
     * 現在使用中の AccessToken の有効期限を返却.
     * @return 有効期限.
     */
    private long getAccessTokenExpire() {
        return PreferenceUtil.getExpireDate(this);
    }

    /**
     * メニューの使用可否を決める処理.<br>
     * 例：一部ページで使用不可にする
     *
     * @param url
     *            URL
     * @return 使用不可→true,使用可→false
     */
    private boolean isPageDisableMenu(final String url) {
        // A page disables the menus if it appears in the game's disable list or in the platform's.
        return Util.isInclude(url, GameSetting.FOOTER_LINK_DISABLE_LIST)
                || Util.isInclude(url, GamePlatformSetting.FOOTER_LINK_DISABLE_LIST);
    }

    /**
     * アイメみんログインのURLかどうかを判定します。<br>
     *
     * @param url URL.
     * @return true:アイメみんログインのURLの場合
     */
    protected final boolean isLoginPage(final String url) {
        return Util.isInclude(url, GamePlatformSetting.LOGIN_DOMAIN_LIST);
    }

    /**
     * http|https のスキーマかどうかを判定します。<br>
     *
     * @param url URL.
     * @return true:http|httpsのスキーマの場合
     */
    private boolean isHttpScheme(final String url) {
        // A case-sensitive prefix test. Any scheme other than http: and https: goes to
        // startOtherApp in shouldOverrideUrlLoading.
        return url.startsWith("http:") || url.startsWith("https:");
    }

    /**
     * ローカル端末内のHTMLファイルを指しているか判定します。<br>
     *
     * @param url URL.
     * @return true:ローカル端末内HTMLが対象の場合
     */
    protected final boolean isLocalHtmlScheme(final String url) {
        return url.startsWith("file:///android_asset/");
    }

    /**
     * リンク先へ遷移したかリダイレクトかを判断する。<br>
     *
     * @param view WebView
     * @return true:リダイレクト .false:リンク先へ遷移
     */
    private boolean isRedirect(final WebView view) {
        // Counts as a redirect when there is no view, no hit-test result, or a result type of
        // UNKNOWN_TYPE (0) or below, meaning the navigation did not start from a tapped element.
        return view == null || view.getHitTestResult() == null
                || view.getHitTestResult().getType() <= WebView.HitTestResult.UNKNOWN_TYPE;
    }

    /**
     * Androidの標準ブラウザで開くかどうかを判定します。<br>
     *
     * @param url URL.
     * @return true:ブラウザーで開かせたい場合
     */
    protected final boolean needsOpenWithBrowser(final String url) {
        // Only the host part is compared with NativeApi's blacklist. A URL without a host gives
        // null here.
        final String domain = Uri.parse(url).getHost();
        return Util.isInclude(domain, NativeApi.getBlackList());
    }

    /**
     * 新規登録システムのブートストラップを通過した後に呼ばれるメソッド. <br>
     * GoogleAnalytics へのレポートやゲーム内での処理を行います。
     */
    protected void processInBootStrap() {
        // Reports a new registration to Google Analytics. A subclass that overrides this keeps
        // that report only by calling super.
        LogUtil.d("AHG@ debug MainActivity processInBootStrap() START.");
        GoogleAnalyticsManager.gaTrackingNewRegist();
    }

    /**
     * チュートリアル完了時に呼ばれる処理.
     */
    protected void processInTutorialFinished() {
        LogUtil.d("AHG@ debug MainActivity processInTutorialFinished() START.");
    }

    /**
     * Back closes an open side bar first. Otherwise it goes back in the WebView history, or asks
     * whether to close the app when there is no history. Back keys are consumed, and every other
     * key goes to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = true;
        if (this.isOpenSideBar && keyCode == KeyEvent.KEYCODE_BACK) {
            openSideBar(false, "", null);
            return consumed;
        } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.webView != null && this.webView.canGoBack() == false) {
                showCloseAlert();// 終了処理ダイアログ表示
            } else {
                if (this.webView != null && enableBackKeyAnimation()) {
                    // pushBack is set before goBack only when the subclass enables back-key
                    // animation.
                    this.webView.pushBack = true;
                }
                if (this.webView != null) {
                    this.webView.goBack();
                }// 戻る
            }
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }

    /**
     * 「アプリを閉じますか?」ダイアログを出す
     *
     */
    public void showCloseAlert() {
        // The positive button finishes the activity. The negative button and cancelling only
        // dismiss the dialog.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alertDialogCloseConfirmTitle);
        builder.setMessage(R.string.alertDialogCloseConfirmMessage);
        builder.setPositiveButton(R.string.alertDialogCloseConfirmButtonTextPositive,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        builder.setNegativeButton(R.string.alertDialogCloseConfirmButtonTextNegative,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 何もしない
                    }
                });

        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        /* アプリ情報メニューの生成 */
        menu.add(Menu.NONE, MENU_ID_RULES, Menu.NONE, R.string.optionMenuRules);

        // The debug-only items are added only in debug builds, and their handlers check the same
        // flag again.
        if (Config.IS_DEBUG) {
            menu.add(Menu.NONE, MENU_ID_LOGOUT, Menu.NONE,
                    "\u30ed\u30b0\u30a2\u30a6\u30c8");
            menu.add(Menu.NONE, MENU_ID_TOKEN_DELETE, Menu.NONE,
                    "\u30c8\u30fc\u30af\u30f3\u524a\u9664");
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every item ID this class adds returns true. Unknown IDs go to super.
        switch (item.getItemId()) {
            /* ガイドライン表示のシステムブラウザ起動処理 */
            case MENU_ID_RULES:
                // The rules page opens outside the WebView, through startOtherApp.
                startOtherApp(GamePlatformSetting.RULES_URL);
                return true;
            case MENU_ID_LOGOUT:
                if (Config.IS_DEBUG) {
                    UserUtil.logout(this.getApplicationContext(),
                            getSupportFragmentManager(),
                            new UserUtil.LogoutCallback() {

                                @Override
                                public void logoutSuccess() {
                                    Toast.makeText(MainActivity.this.getApplicationContext(),
                                            getResources().getText(R.string.forDebugLogoutSuccess),
                                            Toast.LENGTH_LONG).show();
                                    MainActivity.this.finish();
                                }

                                @Override
                                public void logoutFail(SolvoriaException e) {
                                    Toast.makeText(MainActivity.this.getApplicationContext(),
                                            getResources().getText(R.string.forDebugLogoutFailure),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                }
                return true;
            case MENU_ID_TOKEN_DELETE:
                // Keeps all stored OAuth info except the access token, which is blanked and then
                // handed to AHGPurchase, for testing.
                if (Config.IS_DEBUG) {
                    // アクセストークン削除（テスト用）
                    final String oAuthId = PreferenceUtil.getOAuthId(this.getApplicationContext());
                    final String accessToken = "";
                    final String asId = PreferenceUtil.getAsId(this.getApplicationContext());
                    final String asUserId = PreferenceUtil.getAsUserId(this.getApplicationContext());
                    final long time = PreferenceUtil.getExpireDate(this.getApplicationContext());
                    PreferenceUtil.setOAuthInfo(oAuthId, accessToken, time, asId, asUserId,
                            this.getApplicationContext());
                    AHGPurchase.setAuthInfo(new AHGPurchaseAuthInfo(Solvoria.oAuth().getClientId(),
                            PreferenceUtil.getAccessToken(this),
                            PreferenceUtil.getAsId(this), PreferenceUtil.getAsUserId(this),
                            this.getPackageName()));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * WebViewからJavascriptの指定した関数を実行する.
     *
     * @param functionName
     *            JavascriptFunction名
     */
    protected void executeJSFunction(final String functionName) {
        if (!TextUtils.isEmpty(functionName)) {
            if (this.webView != null) {
                // The name is wrapped into a javascript: URL. For example, "foo()" loads
                // "javascript:foo();".
                final String url = "javascript:" + functionName + ";";
                LogUtil.d("AHG@ debug MainActivity executeJSFunction() CALL!! URL : " + url);
                this.webView.loadUrl(url);
            }
        }
    }

    /**
     * javascript からのネイティブ呼び出しを処理します。<br>
     * 指定したJSON文字列で呼び出します。<br>
     * <br>
     * - Json文字列フォーマット - { "method":"メソッド名",<br>
     * "params" : { "parameter1" : "boolean",<br>
     * "callbackId" : "int" } }<br>
     *
     */
    private void nativeJsBridge(final String url) throws JSONException {
        LogUtil.d("AHG@ debug MainActivity nativeJsBridge() CALL!! URL : " + url);
        String decodedUrl;
        try {
            decodedUrl = URLDecoder.decode(url, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            e.printStackTrace();
            // The fallback JSON has an empty method, which matches no branch and ends in the
            // unsupported callback unless the subclass handles it.
            decodedUrl = "{'method':''}";
        }
        LogUtil.d("AHG@ debug MainActivity nativeJsBridge() Decode URL : " + decodedUrl);

        // replaceAll removes every occurrence of the prefix, not only the leading one.
        String jsonStr = decodedUrl.replaceAll(this.JS_BRIDGE_STRING, "");

        if (jsonStr.indexOf('?') == 0) {
            jsonStr = jsonStr.substring(1);
        }
        // Malformed JSON or a missing method throws JSONException up to shouldOverrideUrlLoading,
        // which prints it.
        final JSONObject object = new JSONObject(jsonStr);
        final String method = object.getString("method");
        JSONObject params = null;
        try {
            // When params is missing or is not an object, an empty object is used, so has() checks
            // below simply fail.
            params = object.getJSONObject("params");
        } catch (final JSONException e) {
            params = new JSONObject();
        }

        // Without a callbackId, -1 is sent back as the callback id in every reply.
        int callBackId = -1;
        if (params.has("callbackId")) {
            callBackId = params.getInt("callbackId");
        }
        // seId is required. toVolume is read as a string and defaults to 1.0 when it is absent or
        // not a number.
        if (method.equals("playSoundEffect")) {
            final String SeFileName = params.getString("seId");

            float volume = 1.0f;

            // Any other JSON error on toVolume still propagates; only NumberFormatException is
            // caught.
            if (params.has("toVolume")) {
                try {
                    volume = Float.parseFloat(params.getString("toVolume"));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    volume = 1.0f;
                }
            }
            playSe(SeFileName, volume);

        } else if (method.equals("fadeBackgroundMusic")) {
            // フェード完了時（またはBGM無効時は即時）にコールバックをjsに返却する。
            final String callback = String.format("javascript:nativeBridge.executeCallback(null,%d)",
                    callBackId);
            // The callback fires at once when BGM sound is off or no controller exists. Otherwise
            // it fires when the fade finishes.
            if (SoundEnableUtil.getSoundEnable(MainActivity.this, SoundEnableUtil.KEY_BGM) == false
                    || this.bgmController == null) {
                if (this.webView != null) {
                    this.webView.loadUrl(callback);
                }
            } else {
                // toVolume and fadeTime are required here, as strings. Unlike playSoundEffect, an
                // unparsable value is not caught.
                final float toVolume = Float.parseFloat(params.getString("toVolume"));
                final float time = Float.parseFloat(params.getString("fadeTime"));
                // fadeTime is in seconds. For example, 1.5 becomes a duration of 1500 ms.
                final long duration = (long) (time * 1000);
                boolean saveFadeVolume = false;
                if (params.has("saveVolume")) {
                    saveFadeVolume = params.getBoolean("saveVolume");
                }
                // The final copy lets the anonymous callback read the flag.
                final boolean fSaveFadeVolume = saveFadeVolume;
                this.bgmController.fade(duration, toVolume, new BgmController.BGMCallback() {

                    @Override
                    public void onFinish(Object... objects) {
                        if (fSaveFadeVolume) {
                            setBgmVolume(toVolume);
                        }

                        if (MainActivity.this.webView != null) {
                            webView.loadUrl(callback);
                        }
                    }
                });
            }
        } else if (method.equals("playBackgroundMusic")) {
            final String soundFileName = params.getString("bgmId");
            // The volume is applied before start, either to the controller or to the volume
            // manager when no controller exists yet.
            if (params.has("volume")) {
                try {
                    setBgmVolume(Float.parseFloat(params.getString("volume")));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // playBackgroundMusic starts the named file even when BGM sound is turned off in the
            // options.
            this.bgmController = BgmController.getInstance(this.getApplicationContext());
            this.bgmController.start(soundFileName);

        } else if (method.equals("stopBackgroundMusic") || method.equals("stopBGM")) {
            // stopBGM gets the shared controller if needed, so these calls work even before any
            // BGM has played.
            stopBGM();
        } else if (method.equals("stopAllSound")) {
            stopBGM();
            stopSE();
        } else if (method.equals("stopSE")) {
            stopSE();
        } else if (method.equals("switchUnitSoundState") && params.has("state")) {
            // Without a state parameter, the branch condition fails and the call falls through to
            // the subclass hook.
            final boolean enable = params.getBoolean("state");

            switchBgmSeEnable(enable);

            if (this.webView != null) {
                this.webView.loadUrl(String.format(
                        "javascript:nativeBridge.executeCallback({status:'success'},%d)", callBackId));
            }

        } else if (method.equals("setLocalNotification")) {
            // All four parameters are required. A missing one throws before anything is scheduled.
            final int messageId = params.getInt("messageId");
            final String message = params.getString("message");
            final long notificationTime = params.getLong("notificationTime");
            final String soundId = params.getString("soundId");
            LocalNotificationManager.setLocalNotification(messageId, message, notificationTime,
                    soundId, this);

        } else if (method.equals("cancelLocalNotification")) {
            final int messageId = params.getInt("messageId");
            LocalNotificationManager.cancelLocalNotification(messageId, this);

        } else if (method.equals("sendResultPoint")) {

            // With resultPoint, only the named hooks run. Without it, the params go to the push
            // tag and event sender.
            if (params.has("resultPoint")) {
                final String message = params.getString("resultPoint");
                if (!processResultPoint(message)) {
                    LogUtil.w("AHG@ debug MainActivity nativeJsBridge() : sendResultPoint() : resultPoint isn't Defined!! ");
                }
            } else {
                // ルートがGrowthPush.
                sendGrowthPush(params);
            }
        } else if (method.equals("refreshWebView")) {
            // An absent or empty url makes refreshWebView reload the current page.
            String tmpUrl = null;
            if (params.has("url")) {
                tmpUrl = params.getString("url");
            }

            refreshWebView(tmpUrl);
        }
        else if (method.equals("memInfo")) {
            if (this.webView != null) {
                // Total PSS is reported by the platform in kilobytes and summed over the returned
                // entries. It goes back to the page as a string field named mem.
                ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                Debug.MemoryInfo[] memoryInfos = am.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });
                long mem = 0;
                for (Debug.MemoryInfo memoryInfo : memoryInfos) {
                    mem += memoryInfo.getTotalPss();
                }
                this.webView.loadUrl(String.format("javascript:nativeBridge.executeCallback({mem:'%d'},%d)",
                        mem, callBackId));
            }
        }
        else if (method.equals("getBalanceData")) {
            LogUtil.d("########## getBalanceData");
            // The callback id is forwarded; the reply arrives asynchronously from getBalance's
            // success path.
            getBalance(callBackId);

        }
        else if (method.equals("getProductData")) {
            LogUtil.d("########## getProductData");
            getCoinPageInfo(callBackId);
            // Cleared after the call, so the bypass set by purchaseCoin's reload does not outlast
            // the next page request.
            MainActivity.isReloadingCoinPageInfo = false;

        }
        else if (method.equals("purchaseProduct")) {
            LogUtil.d("########## purchaseProduct");

            // A missing productId is sent as an empty string.
            String productId = "";
            if (params.has("productId")) {
                productId = params.getString("productId");
            }
            purchaseCoin(callBackId, productId);
        }
        else if (method.equals("popupReview")) {
            // The review dialog uses the subclass's custom dialog interface, which is null by
            // default.
            ReviewDialogManager.popupReviewDialog(this, getCustomDlgIF());
        }
        else if (!subclassNativeJsBridge(method, params, callBackId)) {
            if (this.webView != null) {
                // Unknown methods get status 'unsupported' so the page's callback still runs.
                this.webView.loadUrl(String.format(
                        "javascript:nativeBridge.executeCallback({status:'unsupported'},%d)", callBackId));
            }
            LogUtil.w("AHG@ debug MainActivity nativeJsBridge() : Method isn't Defined!! JSON String = " + jsonStr);
        }
    }

    /**
     * サブクラス用のnativeJsBridge.
     * ベースクラスで処理されなかったメソッドについて呼ばれる。
     *
     * @param method メソッド名
     * @param params パラメータ部JSON
     * @param callbackId JS側コールバックID
     * @return 拡張クラス側で一致するメソッド処理が無ければfalseを返すこと.
     */
    protected boolean subclassNativeJsBridge(String method, JSONObject params, int callbackId) {
        // The default handles nothing, so every method the base class does not know is reported as
        // unsupported.
        return false;
    }

    /**
     * WebageのキャプチャをImageViewにセットする。<br>
     *
     */
    private void setCurrentImg() {
        if (this.webView != null) {
            // Turning the drawing cache off and on again discards the old capture, so
            // getDrawingCache renders the current content.
            this.webView.setDrawingCacheEnabled(false);
            this.webView.setDrawingCacheEnabled(true);
            try {
                // When no cache can be produced, or producing it throws, the previous snapshot is
                // left as it is.
                if (this.webView.getDrawingCache() == null) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // The cache bitmap is copied before destroyDrawingCache releases it, and the image
            // view keeps the copy.
            final Bitmap currentWebBitmap = ImageUtil
                    .createBitmap(this.webView.getDrawingCache());
            this.currentWebImg.setImageBitmap(currentWebBitmap);
            this.webView.destroyDrawingCache();
        }
    }


    /**
     * BGMの有効/無効を切り替え
     *
     * @param enable
     *            有効/無効
     */
    protected void switchBgmSeEnable(final boolean enable) {
        LogUtil.d("AHG@ debug MainActivity setBgmSeSwitch() : enable : " + enable);

        // Only the BGM preference is stored; the SE setting is not touched.
        SoundEnableUtil.setSoundEnable(getApplicationContext(), enable, SoundEnableUtil.KEY_BGM);

        // The side bar's switch is kept in step by setting its selected state.
        if (this.sideBar != null && this.sideBar.getSwitchCell() != null) {
            final View switchItemView = this.sideBar.getSwitchCell().findViewById(R.id.sidebarBgmSwitch);
            switchItemView.setSelected(enable);
        }

        if (enable) {
            enableBGM();
        } else {
            disableBGM();
        }

    }

    /**
     * BGM再設定
     */
    public final void enableBGM() {

        // Starts the track mapped to the current URL when the BGM settings enable BGM and a
        // WebView exists. Otherwise any controller is stopped.
        if (this.bgmJsonMgr.getBgmEnable() && this.webView != null) {
            this.bgmController = BgmController.getInstance(this.getApplicationContext());
            try {
                // An unmapped URL gives -1, which is passed to start unchanged. A JSON error stops
                // playback instead.
                final int bgmJsonId = this.bgmJsonMgr.getIdFromUrl(this.webView.getUrl());
                this.bgmController.start(bgmJsonId);
            } catch (JSONException e) {

                this.bgmController.stop();
                e.printStackTrace();
            }
        } else {
            // A null controller means nothing is playing, so there is nothing to stop.
            if (this.bgmController != null) {
                this.bgmController.stop();
            }
        }
    }

    /**
     * BGM消音にして破棄
     */
    public final void disableBGM() {
        // Only when the BGM settings enable BGM is the controller stopped and released. resumeBgm
        // and other callers get a new instance later.
        if (this.bgmJsonMgr.getBgmEnable()) {
            if (this.bgmController != null) {
                this.bgmController.stop();
                this.bgmController = null;
            }
        }
    }

    /** サイドバーのアニメーション中かどうか */
    private boolean sideBarAnimating = false;

    /**
     * サイドバーの開閉. アニメーションも含む.
     *
     * @param open 開くならtrue.
     * @param url クリックしたところのurl
     * @param triggerWebUrl サイドバーを開いたときのurl
     */
    protected final void openSideBar(final boolean open, final String url, final String triggerWebUrl) {
        // Ignored when the requested state already holds, an animation is running, or the side
        // bar, mask or scroll view is missing.
        if (this.sideBar == null || open == this.isOpenSideBar
                || this.sideBarAnimating || this.maskView == null
                || this.scrollView == null) {
            return;
        }

        LogUtil.d("AHG@ debug MainActivity openSideBar() sidebar: " + (open ? "OPEN" : "CLOSE"));

        // State and the animating flag are set before the animation starts, so a second tap during
        // the 400 ms is ignored.
        this.isOpenSideBar = open;

        if (this.isOpenSideBar) {
            this.sideBar.setTriggerWebUrl(triggerWebUrl);
        }

        // Cleared only in onAnimationEnd. Until then, every openSideBar call returns early.
        this.sideBarAnimating = true;

        TranslateAnimation anim;
        AlphaAnimation maskAnim;
        if (open) {
            // Before opening, the side bar is laid out just off the left edge, from -width to 0,
            // and is then slid right by its width.
            this.scrollView.layout(-this.scrollView.getWidth(), this.scrollView.getTop(), 0,
                    this.scrollView.getBottom());
            this.scrollView.setVisibility(View.VISIBLE);
            // With a width of 600, the bar moves visually from x = -600 to 0. Closing slides it
            // left by the same 600.
            anim = new TranslateAnimation(0, this.scrollView.getWidth(), 0, 0);
            maskAnim = new AlphaAnimation(0.0f, 1.0f);

        } else {
            anim = new TranslateAnimation(0, -this.scrollView.getWidth(), 0, 0);
            maskAnim = new AlphaAnimation(1.0f, 0.0f);
        }
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (open) {
                    beginOpenSideBar();
                } else {
                    beginCloseSideBar();
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // onDestroy nulls these views, so an animation that ends after teardown does
                // nothing.
                if (MainActivity.this.maskView == null || MainActivity.this.scrollView == null) {
                    return;
                }
                if (open) {
                    // The final position is set with layout() because the animation only moves the
                    // drawing, not the view's bounds.
                    MainActivity.this.scrollView.layout(0, MainActivity.this.scrollView.getTop(),
                            MainActivity.this.scrollView.getWidth(),
                            MainActivity.this.scrollView.getBottom());
                } else {
                    MainActivity.this.scrollView.layout(-MainActivity.this.scrollView.getWidth(),
                            MainActivity.this.scrollView.getTop(), 0,
                            MainActivity.this.scrollView.getBottom());
                    MainActivity.this.scrollView.setVisibility(View.INVISIBLE);

                    MainActivity.this.maskView.setAnimation(null);
                }
                MainActivity.this.scrollView.setAnimation(null);

                MainActivity.this.isOpenSideBar = open;
                // The URL loads only after the animation ends. Blank URLs are skipped, which is
                // why callers that only want to close pass "".
                if (webView != null && StringUtil.isNotBlank(url)) {
                    webView.loadUrl(url);
                }
                if (open) {
                    finishOpenSideBar();
                } else {
                    finishCloseSideBar();
                }

                MainActivity.this.sideBarAnimating = false;
            }
        });
        anim.setDuration(400);
        // fillAfter keeps the last frame on screen until the layout change above takes over.
        anim.setFillAfter(true);
        maskAnim.setDuration(400);
        maskAnim.setFillAfter(true);
        this.scrollView.startAnimation(anim);
        this.maskView.startAnimation(maskAnim);
    }

    /**
     * データ中に指定した文字列が含まれるかをindex値で返す.
     *
     * @param text -- 判定用
     * @param arry -- 比較対象配列
     * @return 一致したindex値, 無ければ-1
     */
    private int getIndex(final String text, final List<String> arry) {
        // Returns the first entry contained anywhere in the text. For example, with the list
        // ["/a", "/b"], a URL containing "/b/x" gives 1.
        for (int i = 0; i < arry.size(); i++) {
            final String elm = arry.get(i);
            if (text.indexOf(elm) != -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * URLがGame側定義ＵＲＬのドメイン外かを判定.
     *
     * @param url -- 判定用URL
     * @return true : 判定ＵＲＬ中にゲームドメインが含まれない時
     */
    protected boolean isExternalDomain(final String url) {
        String sUrl = url;
        String domain;
        boolean isExternal = false;

        // The query string is stripped first, so the game domain appearing only in a query still
        // counts as external.
        if (sUrl.indexOf("?") != -1) {
            final String[] outer = sUrl.split("\\?", 0);
            sUrl = outer[0];
        }

        domain = "://" + GameSetting.GAME_DOMAIN;
        // The domain is also accepted in its basic-auth form, with the user and password before
        // '@'.
        final String domainWithUser = "://" + GameSetting.BASICAUTH_USERNAME + ":"
                + GameSetting.BASICAUTH_PASS + "@" + GameSetting.GAME_DOMAIN;

        // External only when neither form appears in the URL before the query.
        if (sUrl.indexOf(domain) == -1 && sUrl.indexOf(domainWithUser) == -1) {
            isExternal = true;
        }

        return isExternal;
    }

    /**
     * Campトラッキングコードの発行対応. 各ゲーム側で override.
     *
     * @param cv
     *            イベントのキャンペーンコード
     */
    protected void trackCamp(final int cv) {
        // 何もしない.
    }

    /**
     * BGMのVolumeを保存＆設定する.
     *
     * @param volume
     *            BGMのVolume ( 0.0 ～ 1.0 )
     */
    public void setBgmVolume(final float volume) {
        // Without a controller, the volume goes to BgmVolumeManager so the next controller starts
        // at that level.
        if (this.bgmController != null) {
            this.bgmController.setBgmVolume(volume);
        } else {
            // BGMControllerがまだ無い場合は、音量マネージャに設定する.
            BgmVolumeManager.getInstance().setVolume(volume);
        }
    }

    /**
     * サイドバーを開き始めた時に発生.
     */
    protected void beginOpenSideBar() {
        // 派生クラスで処理を実装.
    }

    /**
     * サイドバーを閉じ始めた時に発生.
     */
    protected void beginCloseSideBar() {
        // 派生クラスで処理を実装.
    }

    /**
     * サイドバーを開き終わった時に発生.
     */
    protected void finishOpenSideBar() {
        // 派生クラスで、必要に応じて処理を実装.
    }

    /**
     * サイドバーを閉じ終わった時に発生.
     */
    protected void finishCloseSideBar() {
        // 派生クラスで、必要に応じて処理を実装.
    }

    /**
     * ログアウト処理実施. OAuthIDを読み込み済みならログアウト処理を行います。
     */
    public void logout() {
        // Does nothing until a session id has been captured from a game page with the loaded flag
        // set.
        if (this.mbLoadedOAuthId) {
            UserUtil.logout(this.getApplicationContext(),
                    getSupportFragmentManager(),
                    new UserUtil.LogoutCallback() {

                        @Override
                        public void logoutSuccess() {
                            postLogout();
                        }

                        @Override
                        public void logoutFail(SolvoriaException e) {
                            // A failed logout shows a message and finishes the activity anyway.
                            Toast.makeText(
                                            MainActivity.this.getApplicationContext(),
                                            getResources().getText(R.string.messageFailedAgpAuthorization),
                                            Toast.LENGTH_LONG).show();
                            // 問答無用で閉じる.
                            MainActivity.this.finish();
                        }
                    });
        }
    }

    /**
     * ログアウト後処理.
     */
    private void postLogout() {
        // Resets the login flags so the next login page shows the dialog again, notifies the
        // subclass, then loads the start URL.
        if (this.webView != null) {
            // ログアウト状態に変更
            this.showEasyLogin = false;
            this.successSDKLogin = false;
            failureMelvozaEasyLogin();

            // ログアウト後の接続URLへにいく。
            if (this.webView != null) {
                this.webView.loadUrl(getStartUrl());
            }
        }
    }

    protected void openAgpWindow() {
        AGPWindowManager.openAgpWindow(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Called on every focus change, when the layout has sizes, so the subclass can fill the
        // space behind the side bar.
        super.onWindowFocusChanged(hasFocus);
        if (this.sideBar != null)
            setFillSidebarSpace(this.sideBar);
    }

    /**
     * サイドバー後ろのすき間を埋めるViewを設定する.<br>
     * 各拡張クラスで実装、不要なら実装しない.<br>
     *
     * @param view 設定するView.
     */
    protected void setFillSidebarSpace(SideBarView view) {
        // サブクラスで必要に応じて実装
    }

    /**
     * ステータスバーの高さを返す.
     */
    public int getStatusBarHeight() {
        // The top of the window's visible frame is the height taken by the status bar.
        Rect rect = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);

        return rect.top;
    }

    /**
     * GrowthPush情報を送信します。
     *
     * @param params jsbridgeからのparams.
     * @throws JSONException JSONパースエラー.
     */
    private void sendGrowthPush(final JSONObject params) throws JSONException {
        // タグの設定
        if (params.has("tag")) {
            // A tag given as an object sends its first key and that key's value. Any other tag
            // value is sent as a string with an empty argument. For example, {"tag":{"level":"5"}}
            // sends ("level", "5"), and {"tag":7} sends ("7", "").
            Object tagValue = params.get("tag");
            if (tagValue == null) {
                return;
            }
            String tag = "";
            String arg = "";
            JSONObject tagObject = null;

            try {
                // getJSONObject throws for non-object tags. That exception is caught here and
                // selects the scalar path below.
                tagObject = params.getJSONObject("tag");
            } catch (JSONException e) {
                // 何もしない.
            }

            if (tagObject != null) {
                // JSONObjectの場合のタグの設定
                final Iterator<String> ite = tagObject.keys();
                // An empty tag object returns from the whole method, so an event in the same call
                // is not sent.
                if (ite == null || !ite.hasNext()) {
                    return;
                }
                // Only the first key returned by the iterator is used; any other keys are ignored.
                tag = ite.next();
                arg = tagObject.getString(tag);
            } else {
                // String、int、boolean、long、doubleの場合のタグの設定
                tag = params.getString("tag");
            }
            // Scalar tags arrive here with arg still set to the empty string.
            GpNotiSendEvent.sendTag(tag, arg);
        }

        // イベントの送信
        if (params.has("event")) {
            final String event = params.getString("event");
            // Events also go through processResultPoint, so "newRegist" and "tutorialFinish"
            // events trigger the same hooks as result points.
            processResultPoint(event);
            if (!TextUtils.isEmpty(event)) {
                GpNotiSendEvent.sendEvent(event);
            }
        }
    }

    /**
     * result pointで送信された際の処理を行う。
     *
     * @param message Result Point名.
     * @return 処理したか.
     */
    private boolean processResultPoint(final String message) {
        // Returns false for any other name, which makes the caller log a warning.
        boolean handled = true;
        if ("newRegist".equals(message)) {
            processInBootStrap();
        } else if ("tutorialFinish".equals(message)) {
            processInTutorialFinished();
        } else {
            handled = false;
        }
        return handled;
    }

    /**
     * WebViewのリロード.<br>
     * 破棄→生成を行う.<br>
     *
     * @param url リロードするURL.（空ならカレントページ）
     */
    private void refreshWebView(String url) {
        // Replaces the WebView with a new one. The state is saved to a bundle and the old view
        // torn down as in onDestroy. The new GameWebView gets the same id and a black background,
        // the purchase URLs, the subclass notification and settings with bRefresh true. Finally
        // the state is restored and the URL loaded.
        if (this.webView == null) {
            LogUtil.d("AHG@ debug MainActivity refreshWebView webView is null");
            return;
        }

        if (currentWebImg != null) {
            currentWebImg.setImageDrawable(null);
        }

        if (TextUtils.isEmpty(url)) {
            // カレントページをリロード
            url = this.webView.getUrl();
        }

        LogUtil.d("AHG@ debug MainActivity refreshWebView URL " + url);

        // 破棄する前に、stateをbundleに保存しておく
        final Bundle bundle = new Bundle();
        // The state is saved before teardown, because clearHistory and destroy below would
        // otherwise lose the back stack.
        this.webView.saveState(bundle);

        // Clients are removed first so the dying view sends no page or progress callbacks.
        this.webView.setPictureListener(null);
        this.webView.setWebChromeClient(null);
        this.webView.setWebViewClient(null);
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.webViewContainer);
        layout.removeView(this.webView);

        // 明示的に全子Viewを削除してから、WebViewを破棄する.
        this.webView.removeAllViews();
        this.webView.clearHistory();
        this.webView.clearCache(true);
        this.webView.loadUrl("about:blank");
        this.webView.destroy();
        this.webView = null;

        // WebViewを再生成する
        this.webView = new GameWebView(this);
        // The black background shows while the new view has nothing drawn yet.
        this.webView.setBackgroundColor(Color.BLACK);
        // The same id keeps findViewById(R.id.webView1) and the layout rules that refer to it
        // working.
        this.webView.setId(R.id.webView1);

        // The new WebView needs the coin URLs pushed again.
        syncPurchaseUrl();

        layout.addView(this.webView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The subclass gets the new view before setWebViewInit runs, so it sees the view before
        // its settings and clients are installed.
        refreshedWebView(this.webView);
        setWebViewInit(true);
        // History is restored before the URL loads, so Back still works after a refresh.
        this.webView.restoreState(bundle);
        this.webView.loadUrl(url);
    }

    /**
     * WebViewリロード後、派生クラスにWebViewの参照を渡すためのコールバック。<br>
     *
     * @param webView MainActivityで新規作成されたWebViewの参照.
     */
    protected void refreshedWebView(GameWebView webView) {
        // 拡張先で必要があれば実装.
    }

    /**
     * BGM停止のみ
     */
    protected void stopBGM() {
        // Gets the shared controller even when none was kept, so stopping works before any BGM has
        // played.
        this.bgmController = BgmController.getInstance(this.getApplicationContext());
        this.bgmController.stop();
    }

    /**
     * SE停止のみ
     */
    protected void stopSE() {
        if (this.seMgr != null) {
            // Destroying the manager is what stops all effects; a new manager replaces it at once.
            this.seMgr.destroy();
        }
        // A new manager is created even when none existed, so playSe keeps working after a stop.
        this.seMgr = new SoundEffectManager(getApplicationContext());
    }


    /**
     * 効果音を再生する。
     *
     * @param SeFileName
     *            SE効果音のファイル名
     */
    protected void playSe(final String SeFileName) {
        // Plays at full volume, 1.0.
        playSe(SeFileName, 1.0f);
    }

    /**
     * 効果音を再生する。
     *
     * @param SeFileName
     *            SE効果音のファイル名
     * @param volume
     *            効果音の音量（0.0f 〜 1.0f）
     */
    protected void playSe(final String SeFileName, final float volume) {
        // Does nothing when there is no SE manager.
        if (this.seMgr != null) {
            this.seMgr.playSe(SeFileName, volume);
        }
    }


    //------------------------------------------------------------------------------------------------------------------------------
    // デカ決済用メソッド
    // -----------------------------------------------------------------------------------------------------------------------------

    /**
     * アイテムリスト情報を取得し、JSで受け取れる形でコールバックにて返却する.<br>
     *
     * @param callBackId JS側から指定されたCallbackId.
     */
    protected void getCoinPageInfo(final int callBackId) {
        // Coin list fetches run one at a time and only in the foreground. The reload set by
        // purchaseCoin bypasses both checks.
        LogUtil.d("#### getCoinPageInfo started.");
        synchronized (MainActivity.lockObject) {
            // Blocked when a fetch is running or the activity is inactive, unless
            // isReloadingCoinPageInfo is set. For example, after a purchase succeeds the list is
            // reloaded even though the activity has since gone to the background.
            if ((MainActivity.isGettingCoinPageInfo || !MainActivity.isActive) && !MainActivity.isReloadingCoinPageInfo) {
                LogUtil.d("#### isGettingCoinPageInfo blocked. : isGettingCoinPageInfo = " + MainActivity.isGettingCoinPageInfo + ", isActive = " + MainActivity.isActive + ", isReloading = " + MainActivity.isReloadingCoinPageInfo);
                return;
            }
            MainActivity.isGettingCoinPageInfo = true;
        }

        // Setup runs before the request, as for every purchase call.
        GamePurchase.callStartSetupApi(this, this.mEnvironment, this.userAgent);

        GamePurchase.getCoinPageInfo(new GamePurchase.Callback() {

            @Override
            public void onSuccess(Object object) {
                LogUtil.d("AHG getCoinPageInfo onSuccess");
                // The JSON result is inlined as the first argument of executeCallback, followed by
                // the callback id.
                final JSONObject json = (JSONObject) object;
                final StringBuilder sb = new StringBuilder();
                final Formatter formatter = new Formatter(sb);
                LogUtil.d("@AHG getCoinPageInfo response : " + json.toString());
                MainActivity.isGettingCoinPageInfo = false;
                if (MainActivity.this.webView != null) {
                    LogUtil.d("#### getCoinPageInfo onSuccess.");
                    // The formatter writes into sb and returns itself, so toString yields the
                    // finished javascript: URL.
                    MainActivity.this.webView
                            .loadUrl(formatter.format("javascript:nativeBridge.executeCallback(%s,%d)", json.toString(), callBackId).toString());
                }
            }

            @Override
            public void onFailure(Exception e) {
                LogUtil.d("#### getCoinPageInfo onFailure.");
                LogUtil.e("AHG@ debug MainActivity getCoinPageInfo():" + e.getMessage());

                MainActivity.isGettingCoinPageInfo = false;
            }

            @Override
            public void onCancel() {
                LogUtil.d("#### getCoinPageInfo onCancel.");
                MainActivity.isGettingCoinPageInfo = false;
            }
        }, getApplicationContext());
    }

    /**
     * 残コイン情報を取得する.
     *
     * @param callBackId　JS側から指定されたCallbackId.
     */
    protected void getBalance(final int callBackId) {
        // Balance fetches are serialized by their own flag and allowed only in the foreground,
        // with no bypass.
        LogUtil.d("#### getBalance started.");
        synchronized (MainActivity.lockObject) {
            // A blocked call returns without any JS callback, so the page receives no reply for
            // that request.
            if (MainActivity.isGettingCoinBalance || !MainActivity.isActive) {
                LogUtil.d("#### isGettingCoinBalance blocked. isGettingCoinBalance = " + MainActivity.isGettingCoinBalance + ", isActive = " + MainActivity.isActive);
                return;
            }
            MainActivity.isGettingCoinBalance = true;
        }

        GamePurchase.callStartSetupApi(this, this.mEnvironment, this.userAgent);

        GamePurchase.getCoinBalance(new GamePurchase.Callback() {

            @Override
            public void onSuccess(final Object object) {
                final JSONObject json = (JSONObject) object;
                final StringBuilder sb = new StringBuilder();
                final Formatter formatter = new Formatter(sb);
                // The flag is cleared before the reply is sent, so the page may request again from
                // within its callback.
                MainActivity.isGettingCoinBalance = false;
                if (MainActivity.this.webView != null) {
                    LogUtil.d("#### getCoinBalance onSuccess.");
                    MainActivity.this.webView
                            .loadUrl(formatter.format("javascript:nativeBridge.executeCallback(%s,%d)", json.toString(), callBackId).toString());
                }
            }

            @Override
            public void onFailure(Exception e) {
                LogUtil.d("#### getCoinBalance onFailure.");
                LogUtil.e("AHG@ debug MainActivity getBalance():" + e.getMessage());

                MainActivity.isGettingCoinBalance = false;
            }

            @Override
            public void onCancel() {
                LogUtil.d("#### getCoinBalance onCancel.");
                MainActivity.isGettingCoinBalance = false;
            }
        }, getApplicationContext());
    }

    /**
     * 選択したアイテムを購入し、完了後、アイテムリスト情報を再取得する.
     *
     * @param callBackId JS側から指定されたCallbackId.
     */
    protected void purchaseCoin(final int callBackId, final String productId) {
        // On success, the reload flag is set and the coin list is fetched again with the same
        // callback id. The page's purchase callback therefore receives the refreshed list, not the
        // purchase result.
        LogUtil.d("#### purchaseCoin started.");
        synchronized (MainActivity.lockObject) {
            // Purchases run one at a time and only in the foreground. A blocked call returns
            // without any JS callback.
            if (MainActivity.isPurchasing || !MainActivity.isActive) {
                LogUtil.d("#### isPurchasing blocked. isPurchasing = " + MainActivity.isPurchasing + ", isActive = " + MainActivity.isActive);
                return;
            }
            MainActivity.isPurchasing = true;
        }

        GamePurchase.callStartSetupApi(this, this.mEnvironment, this.userAgent);

        GamePurchase.purchaseCoin(getApplicationContext(), productId,
                new GamePurchase.Callback<Map<String, PurchaseInfo>>() {

                    @Override
                    public void onSuccess(final Map<String, PurchaseInfo> purchaseMap) {
                        LogUtil.d("#### purchaseCoin onSuccess.");
                        // Set before getCoinPageInfo so the reload bypasses its busy and
                        // foreground checks.
                        MainActivity.isReloadingCoinPageInfo = true;
                        // The same callback id is reused, so the page's purchase callback receives
                        // the coin list JSON.
                        getCoinPageInfo(callBackId);

                        // isPurchasing is cleared only after the list reload has been started.
                        MainActivity.isPurchasing = false;
                    }

                    @Override
                    public void onFailure(Exception e) {
                        LogUtil.d("#### purchaseCoin onFailure.");
                        LogUtil.e("AHG@ debug MainActivity purchaseCoin():" + e.getMessage());

                        MainActivity.isPurchasing = false;
                    }

                    @Override
                    public void onCancel() {
                        LogUtil.d("#### purchaseCoin onCancel.");
                        MainActivity.isPurchasing = false;
                    }
                });
    }

    /**
     * Called on both branches of onPageFinished, including the login page where the rest of the
     * handling is skipped.
     */
    protected abstract void afterOnPageFinished(WebView view, String url);
    /**
     * Called after BGM selection on both branches of onPageStarted.
     */
    protected abstract void afterOnPageStarted(WebView view, String url, Bitmap favicon);

    /**
     * サイドバーとして表示するViewを取得する.<br>
     *
     * @return サイドバーのView.
     */
    protected abstract View getSideBarView();

	/**
	 * 拡張先でフッターのViewを返却する.
	 *
	 * @return フッターのView。null ならフッターが無い.
	 */
	protected abstract LinearLayout getFooterLayout();

	/**
	 * 拡張先でヘッダーのViewを返却する.
	 *
	 * @return ヘッダーのView。null ならヘッダーが無い.
	 */
	protected abstract LinearLayout getHeaderLayout();

	/**
	 * 制限されているメニューを受け取るコールバック.
	 *
	 * @param restrictionList 制限リスト.
	 */
	protected abstract void restrictedList(List<String> restrictionList);

	/**
	 * 制限リスト取得失敗時のコールバック.
	 *
	 * @param status HTTP status code.
	 */
	protected abstract void restrictFailed(int status);

	/**
	 * WebViewClient#shouldOverrideUrlLoading()の呼び出しで先に行われる判定処理.<br />
	 * trueを返すと親側のshouldOverrideUrlLoadingでの処理は中断されるため注意。
	 *
	 * @param view WebView#shouldOverrideUrlLoading()に渡されるもの.
	 * @param url WebView#shouldOverrideUrlLoading()に渡されるもの.
	 * @return 処理済みならtrue
	 */
	protected abstract boolean subclassShouldOverrideUrlLoading(WebView view, String url);

	/**
	 * アイメみんログイン成功時のコールバック.
	 */
	protected abstract void successMelvozaEasyLogin();

	/**
	 * アイメみんログイン失敗時・ログアウト後のコールバック.
	 */
	protected abstract void failureMelvozaEasyLogin();

	/**
	 * Android戻るキーアニメーションの機能実装可否の返却.
	 * ※子クラスで返却の実装.
	 *
	 * @return true : アニメーション機能を使う, false : 使わない.
	 */
	protected abstract boolean enableBackKeyAnimation();

	/**
	 * Web進捗状況バーを使用するか否かを返す。
	 * @return trueなら使う
	 */
	protected abstract boolean isWebProgressBarEnable();

	/**
	 * Web進捗状況バーの色指定.
	 * @return 色の値
	 */
	protected abstract int getWebProgressBarColor();

	/**
	 * Web進捗状況バーの高さ指定.
	 * @return 高さ
	 */
	protected abstract int getWebProgressBarHeight();

	/**
	 * レビューダイアログ表示用のカスタムダイアログIFを返す.<br/>
	 * 必要に応じて継承先クラスで実装する.<br/>
	 * @return カスタムダイアログIF.
	 */
	protected ReviewDialogManager.OnCreateCustomDlg getCustomDlgIF() {
		// The default of null is passed to the boot check and to popupReview.
		return null;
	}

	/** AppResumeReceiver レシーバー. */
	private class AppResumeReceiver extends BroadcastReceiver {
        /**
         * Unlock broadcasts restart BGM only while the activity is in the foreground, which covers
         * the case where onResume ran under the lock screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d("AHG@ debug MainActivity AppResumeReceiver onReceive() CALLED!!");

            // ロックが解除されたときはBGMを再開する（画面が前面にある場合のみ）.
            if (MainActivity.isActive) {
                // resumeBgm still checks the BGM option, so a disabled BGM stays off after unlock.
                resumeBgm();
            }
        }
    }


}
