/*
 * Customizes the shared game activity for this app around one GameWebView. The header (home, back,
 * forward, reload, AGP, sidebar) and a footer of five site links are built lazily, and each click
 * logs a Google Analytics event before navigating. Purchase results arrive through the static
 * GamePurchase callback set in onCreate, which sends conversion and payment events and then nudges
 * the WebView scroll to refresh the coin display. When a coin page finishes loading, the page's
 * nativeBridge is asked for product or balance data, and back/forward enabled states follow
 * WebView history. The results of the restriction check decide whether the AGP button and the
 * sidebar incentive cell are shown.
 */
package jp.melvoza.mogg.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solvoria.android.sdk.common.exception.SolvoriaException;

import java.util.HashMap;
import java.util.List;

import jp.melvoza.game.android.ahg.activity.GameImageButton;
import jp.melvoza.game.android.ahg.activity.GamePurchase;
import jp.melvoza.game.android.ahg.activity.GameWebView;
import jp.melvoza.game.android.ahg.activity.SideBarView;
import jp.melvoza.game.android.ahg.analytics.FoxAnalyticsManager;
import jp.melvoza.game.android.ahg.analytics.GoogleAnalyticsManager;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.UserUtil;
import jp.melvoza.game.android.ahg.util.Util;
import jp.melvoza.game.android.purchase.result.PurchaseInfo;
import jp.melvoza.mogg.R;

public class MainActivity extends jp.melvoza.game.android.ahg.activity.MainActivity {
	
    /**
     * Site-relative paths of the two coin pages. getCoinUrl turns them into full URLs, which
     * initWebView registers as purchase URLs and afterOnPageFinished matches against loaded pages.
     */
    private static final String COIN_LIST_URL = "/native/android/coin_list.html";
    private static final String COIN_BALANCE_URL = "/native/android/coin_balance.html";

    /**
     * Site-relative targets of the footer buttons, in footerLinkButton1 to footerLinkButton5
     * order.
     */
    private static final String FOOTER_LINK_URL_MYPAGE = "/my/index";
    private static final String FOOTER_LINK_URL_KITCHEN = "/kitchen/index";
    private static final String FOOTER_LINK_URL_MENU = "/menus/index";
    private static final String FOOTER_LINK_URL_ITEMBOX = "/itemBox/index";
    private static final String FOOTER_LINK_URL_GACHA = "/gacha/latest";
    
	//*************************************************
	//Fox Conversion ID ↓↓↓↓↓
	//*************************************************
	private static final int FOX_CONVERSION_ID_REGISTRATION = 6461;//会員登録完了
	private static final int FOX_CONVERSION_ID_TUTORIAL_END = 6462;//チュートリアル完了
	/**
	 * Sent together with the SKU and price after each purchase that carries a non-empty price.
	 */
	private static final int FOX_CONVERSION_ID_PURCHASE = 6463;//コイン購入
	//*************************************************
	//Fox Conversion ID ↑↑↑↑↑
	//*************************************************
    
    private GameWebView	webView = null;
    /**
     * Header and footer are built on first request and cached here, then reset to null by
     * onDestroy.
     */
    private LinearLayout headerLayout = null;
    private LinearLayout footerLayout = null;
    /**
     * Kept so setHeaderMenuState can match their enabled state to WebView history.
     */
    private View backBtn;
    private View fwdBtn;
    /**
     * Set when getSideBarView builds the sidebar; shown or hidden by the result of the restriction
     * check.
     */
    private View incentiveCell = null;

    /**
     * Bound to the looper of the thread creating the activity, the main thread; it runs the
     * delayed scroll nudges after a purchase.
     */
    private Handler handler = new Handler();

    /**
     * The two offsets are applied in turn and sum to zero, so the final scroll position is
     * unchanged.
     */
    private static final int SCROLL_Y_MINUS_FOR_REFRESH = -1;
    private static final int SCROLL_Y_PLUS_FOR_REFRESH = 1;
    /**
     * Category and action labels passed to GoogleAnalyticsManager.gaTracking by the click
     * listeners, with the current page path as the third argument.
     */
    private static final String GA_CATEGORY_HEADER = "ヘッダー";
    private static final String GA_CATEGORY_FOOTER= "フッター";
    private static final String GA_ACTION_TOP = "TOPボタン押下";
    private static final String GA_ACTION_BACK = "戻るボタン押下";
    private static final String GA_ACTION_FORWARD = "進むボタン押下";
    private static final String GA_ACTION_RELOAD = "リロードボタン押下";
    private static final String GA_ACTION_AGP = "回遊ウィンドウボタン押下";
    private static final String GA_ACTION_SIDEBAR = "サイドバーボタン押下";

    private static final String GA_ACTION_MYPAGE = "マイキッチンボタン押下";
    private static final String GA_ACTION_KITCHIN = "食べにいくボタン押下";
    private static final String GA_ACTION_MENU = "並べるボタン押下";
    private static final String GA_ACTION_ITEMBOX = "アイテムボタン押下";
    private static final String GA_ACTION_GACHA = "ガチャボタン押下";

    /**
     * サイトURLにパスを付けたコイン画面のURLを返す
     */
    protected String getCoinUrl(String url) {
    	LogUtil.d("MOGG@ debug MainActivity getCoinUrl START");
    	String retUrl = getSiteUrl(url);
    	LogUtil.d("MOGG@ debug MainActivity retUrl is:"+retUrl);
		return retUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        //購入完了後の共通的な処理
        GamePurchase.purchaseCallback = new GamePurchase.PurchaseCallback() {

			// The callback lives in a static field, so each onCreate makes the newest activity its
			// receiver. Analytics are sent before the balance refresh is scheduled.
			@Override
            public void onSuccessPurchase(PurchaseInfo purchaseInfo) {
            	//購入が成功した時のゲーム固有処理をココに書く
            	processAfterPurchaseLogic(purchaseInfo);

                //所有コインの再表示
                purchasedCoinBalanceRefresh();

			}

			@Override
			public void onErrorAccessToken() {
	            // The user sees the message first, then the parent's logout runs.
	            Toast.makeText(getApplicationContext(), R.string.messageOnErrorAccessToken, Toast.LENGTH_LONG).show();
	            logout();
			}
        };
  
        // Runs last, once the parent's onCreate has finished and the purchase callback is in
        // place.
        initWebView();
    }
    
    protected void onDestroy(){
    	super.onDestroy();
    	// the delayed scrolls after a purchase need the WebView
    	handler.removeCallbacksAndMessages(null);
    	// After these are cleared, afterOnPageStarted and setHeaderMenuState see null and skip
    	// their work for late page callbacks.
    	webView = null;
        headerLayout = null;
        footerLayout = null;
        backBtn = null;
        fwdBtn = null;
        incentiveCell = null;
    }

    /**
     * Foxセッション開始
     */
    protected void onResume() {
    	super.onResume();
    	LogUtil.d("MOGG@ debug MainActivity -> onResume()");

    	// Starts an analytics session on every resume, not only the first.
    	FoxAnalyticsManager.foxSendStartSession(this);
    }

    /**
     * 購入されたコインに応じて終了の処理
     */
	protected void processAfterPurchaseLogic(PurchaseInfo purchaseInfo){
    	LogUtil.d("MOGG@ debug MainActivity processAfterPurchaseLogic START. purchaseInfo="+purchaseInfo);

    	// With null purchase info or an empty price, no conversion or payment event is sent.
    	if (purchaseInfo != null) {
            String price = purchaseInfo.getPrice();
            if(!TextUtils.isEmpty(price)){
                //Fox ユーザLTV計測
        		HashMap<String ,String> param = new HashMap<String, String>();
        		// Keys _sku and _price go into the LTV conversion under the purchase conversion
        		// ID.
        		param.put("_sku", purchaseInfo.getSku());
        		param.put("_price", price);
        		FoxAnalyticsManager.foxSendLtvConversion(this, FOX_CONVERSION_ID_PURCHASE, param);
            	
             	// The payment event reuses the order ID and SKU, parses the price string as a
             	// double and reports a quantity of 1. The other optional arguments are null.
             	String orderId = purchaseInfo.getOrderId();

             	//コイン購入イベント
             	FoxAnalyticsManager.foxSendPaymentEvent(this, "コイン購入", null, null, orderId,
                        purchaseInfo.getSku(), purchaseInfo.getTitle(), Double.valueOf(price), 1, null);
            }
        }
    }

    /**
     * ブートストラップ(ログイン直後)処理
     * 　会員登録完了
     */
    @Override
    protected void processInBootStrap() {
    	LogUtil.d("MOGG@ debug MainActivity processInBootStrap START.");
    	// The parent bootstrap runs first, then the registration conversion is sent with no
    	// parameters.
    	super.processInBootStrap();

		FoxAnalyticsManager.foxSendLtvConversion(this, FOX_CONVERSION_ID_REGISTRATION, null);
    }

    /**
     * チュートリアル完了時処理
     * 　チュートリアル完了
     */
    @Override
    protected void processInTutorialFinished() {
    	LogUtil.d("MOGG@ debug MainActivity processInTutorialFinished START.");

		// The parent is not called here; only the tutorial-end conversion is sent.
		FoxAnalyticsManager.foxSendLtvConversion(this, FOX_CONVERSION_ID_TUTORIAL_END, null);
    }

    /**
     * 所有コインに関する状態をアップデートする処理
     */
    private void purchasedCoinBalanceRefresh() {
    	//KitKatより新しい端末の場合だけ適用
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
	        // Both runnables have the same 500 ms delay, so the handler runs them in posting
	        // order: up one pixel, then back down one. On API 19 and below no nudge is scheduled.
	        handler.postDelayed(new Runnable() {
	            public void run() {
	                webView.scrollTo(webView.getScrollX(), webView.getScrollY() + SCROLL_Y_MINUS_FOR_REFRESH);
	            }
	        }, 500);
	        handler.postDelayed(new Runnable() {
	            public void run() {
	                webView.scrollTo(webView.getScrollX(), webView.getScrollY() + SCROLL_Y_PLUS_FOR_REFRESH);
	            }
	        }, 500);
	    }
    }

    @Override
    protected void restrictedList(List<String> list) {
    	// Each list entry names a restricted feature. If "agp-window" is absent the AGP button is
    	// enabled, and if "item-wall" is absent the incentive cell is. For example, ["item-wall"]
    	// shows the AGP button and leaves the cell hidden. Nothing here disables a control.
    	if (list != null) {
            if(!list.contains("agp-window")){
            	enabledAGPBtn(true);
            }

            if(!list.contains("item-wall")){
                enabledIncentiveCell(true);
            }
        }else{
            // A null list counts as no restrictions.
            enabledAGPBtn(true);
            enabledIncentiveCell(true);
        }
    }

    private void enabledAGPBtn(boolean enabled){
        // Does nothing until the header exists. INVISIBLE keeps the button's space in the header
        // row.
        if(headerLayout != null){//headerが生成されてからOK
            GameImageButton agp = (GameImageButton)headerLayout.findViewById(R.id.imageButtonAGP);
            if(agp != null){
	            agp.setEnabledWithGrayScale(enabled);
	            agp.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    private void enabledIncentiveCell(boolean enabled){
	        // GONE, unlike the AGP button's INVISIBLE, removes the cell's space from the sidebar.
	        if(incentiveCell != null){//サイドバーが生成されてからOK
	            incentiveCell.setEnabled(enabled);
        		incentiveCell.setVisibility(enabled?View.VISIBLE:View.GONE);
	        }
    }

    @Override
    protected void restrictFailed(int errorCode) {
    	// A failed restriction check enables both controls, the same outcome as a null list.
    	enabledAGPBtn(true);
        enabledIncentiveCell(true);
    }

    @Override
    protected View getSideBarView() {
    	// Captured so the anonymous sidebar and logout callbacks can reach the activity.
    	final MainActivity activity = this;
        SideBarView sideBarView = new SideBarView(this) {
            @Override
            protected int getSideBarWidth() {
                // 80% of the app width, truncated to int; for example, 1080 gives 864.
                return (int) (Util.getAppWidth(getApplicationContext()) * 0.80f);
            }
            @Override
            protected CellHighlightMode getMenuCellHighlightMode() {
                return CellHighlightMode.Dark;
            }
            @Override
            protected void logout() {
                // Logout runs only when Util.isProduction() is false. Otherwise a toast says
                // logging out is not possible.
                if (!Util.isProduction()) {
                    UserUtil.logout(activity, getSupportFragmentManager(), new UserUtil.LogoutCallback() {

                        @Override
                        public void logoutSuccess() {
                            Toast.makeText(activity, "ログアウトしました.", Toast.LENGTH_SHORT).show();
                            // On success the app returns to SplashActivity with CLEAR_TOP, and
                            // this activity finishes.
                            Intent intent = new Intent(activity, SplashActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                            MainActivity.this.finish();
                        }

                        @Override
                        public void logoutFail(SolvoriaException error) {
                            Toast.makeText(activity, "ログアウトに失敗しました.", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    Toast.makeText(activity, "ログアウトできません.", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Taken from the new sidebar so that restrictedList and restrictFailed can later reveal
        // it.
        incentiveCell = sideBarView.getIncentiveCell();
        enabledIncentiveCell(false);// hidden until the restriction check allows it, like the AGP button
        return sideBarView;
    }

	@Override
	protected boolean isWebProgressBarEnable() {
		// Page loads show a blue progress bar of height 5.
		return true;
	}

	@Override
	protected int getWebProgressBarColor() {
		return Color.BLUE;
	}

	@Override
	protected int getWebProgressBarHeight() {
		return 5;
	}
	
	@Override
	protected void successMelvozaEasyLogin() {
		// 親クラスで使うが、ここでは何もしない
	}

	@Override
	protected void failureMelvozaEasyLogin() {
		// 親クラスで使うが、ここでは何もしない
	}

	@Override
	protected boolean subclassShouldOverrideUrlLoading(WebView view, String url) {
		// 親クラスで使うが、ここでは何もしない
		return false;
	}
	
	@Override
	protected void afterOnPageFinished(WebView view, String url) {
    	LogUtil.d("MOGG@ debug MainActivity afterOnPageFinished START url is:"+url);

    	// Loaded URLs are compared case-insensitively with the full coin URLs. On a match, a
    	// javascript: URL asks the page's nativeBridge for product or balance data. Header state
    	// is refreshed after every finished page either way.
    	if(getCoinUrl(COIN_LIST_URL).equalsIgnoreCase(url)){
    		webView.loadUrl("javascript:nativeBridge.getProductData()");
    	}else if(getCoinUrl(COIN_BALANCE_URL).equalsIgnoreCase(url)){
    		webView.loadUrl("javascript:nativeBridge.getBalanceData()");
    	}
        setHeaderMenuState();
	}

	private void setHeaderMenuState() {
        // Needs both header and WebView. Back and forward are enabled only while WebView history
        // allows that move.
        if (headerLayout != null && webView != null) {
            if (backBtn != null) {
            	backBtn.setEnabled(webView.canGoBack());
            }
            if (fwdBtn != null) {
            	fwdBtn.setEnabled(webView.canGoForward());
            }
        }		
	}

	@Override
	protected void afterOnPageStarted(WebView webView, String url, Bitmap bitmap) {
		// 親クラスで使うが、ここでは上位クラスをコールしない
        if (this.webView != null) {
            // Updates back/forward before the new page finishes as well.
            setHeaderMenuState();
        }
	}

	@Override
	protected LinearLayout getHeaderLayout() {
		// Built once; later calls return the cached layout with its listeners already set.
		if (headerLayout == null) {
            // Inflate Header from res/layout/header.xml
            headerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.header, null);
            // The cached reference is the inner headerLayout view found by ID, not the inflated
            // root.
            headerLayout = (LinearLayout) headerLayout.findViewById(R.id.headerLayout);
            headerLayout.findViewById(R.id.imageButtonHome).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			        // Google Analyticsのイベント計測
			        GoogleAnalyticsManager.gaTracking(GA_CATEGORY_HEADER, GA_ACTION_TOP,
			                Util.getPath(webView));
					// Each listener reads the webView field at click time, so it follows the
					// WebView that refreshedWebView installs.
					webView.loadUrl(getSiteUrl());
				}
			});
            // Back and forward buttons are stored in fields for setHeaderMenuState.
            backBtn = headerLayout.findViewById(R.id.imageButtonBack);
            backBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			        // Google Analyticsのイベント計測
			        GoogleAnalyticsManager.gaTracking(GA_CATEGORY_HEADER, GA_ACTION_BACK,
			                Util.getPath(webView));
					webView.goBackWithAnimate();
				}
			});
            fwdBtn = headerLayout.findViewById(R.id.imageButtonFwd);
            fwdBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			        // Google Analyticsのイベント計測
			        GoogleAnalyticsManager.gaTracking(GA_CATEGORY_HEADER, GA_ACTION_FORWARD,
			                Util.getPath(webView));
					webView.goForwardWithAnimate();
				}
			});
            headerLayout.findViewById(R.id.imageButtonReload).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			        // Google Analyticsのイベント計測
			        GoogleAnalyticsManager.gaTracking(GA_CATEGORY_HEADER, GA_ACTION_RELOAD,
			                Util.getPath(webView));
					// The current load is stopped before the reload begins.
					webView.stopLoading();
					webView.reload();
				}
			});
            headerLayout.findViewById(R.id.imageButtonAGP).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			        // Google Analyticsのイベント計測
			        GoogleAnalyticsManager.gaTracking(GA_CATEGORY_HEADER, GA_ACTION_AGP,
			                Util.getPath(webView));

			        openAgpWindow();
				}
			});
            // If the sidebarButton ID field is missing at runtime, the NoSuchFieldError is caught
            // and printed, and the other header buttons stay wired.
            try {
	            headerLayout.findViewById(R.id.sidebarButton).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
				        // Google Analyticsのイベント計測
				        GoogleAnalyticsManager.gaTracking(GA_CATEGORY_HEADER, GA_ACTION_SIDEBAR,
				                Util.getPath(webView));

				        // Toggles the sidebar: opens it when isOpenSideBar is false and closes it
				        // otherwise.
				        openSideBar(!isOpenSideBar, "", Util.getPath(webView));
					}
				});
            }catch(NoSuchFieldError e) {
            	e.printStackTrace();
            }
        }
		return headerLayout;
	}

	@Override
	protected LinearLayout getFooterLayout() {
		// Built once like the header. Each footer button logs its action, then loads its site
		// path.
		if (footerLayout == null) {
            // Inflate Footer from res/layout/footer.xml
            footerLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.footer, null);
            // As with the header, the inner footerLayout view is what gets cached.
            footerLayout = (LinearLayout) footerLayout.findViewById(R.id.footerLayout);
            footerLayout.findViewById(R.id.footerLinkButton1).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			        // Google Analyticsのイベント計測
			        GoogleAnalyticsManager.gaTracking(GA_CATEGORY_FOOTER, GA_ACTION_MYPAGE,
			                Util.getPath(webView));

					webView.loadUrl(getSiteUrl(FOOTER_LINK_URL_MYPAGE));
				}
			});
            footerLayout.findViewById(R.id.footerLinkButton2).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			        // Google Analyticsのイベント計測
			        GoogleAnalyticsManager.gaTracking(GA_CATEGORY_FOOTER, GA_ACTION_KITCHIN,
			                Util.getPath(webView));

					webView.loadUrl(getSiteUrl(FOOTER_LINK_URL_KITCHEN));
				}
			});
            footerLayout.findViewById(R.id.footerLinkButton3).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			        // Google Analyticsのイベント計測
			        GoogleAnalyticsManager.gaTracking(GA_CATEGORY_FOOTER, GA_ACTION_MENU,
			                Util.getPath(webView));

					webView.loadUrl(getSiteUrl(FOOTER_LINK_URL_MENU));
				}
			});
            footerLayout.findViewById(R.id.footerLinkButton4).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			        // Google Analyticsのイベント計測
			        GoogleAnalyticsManager.gaTracking(GA_CATEGORY_FOOTER, GA_ACTION_ITEMBOX,
			                Util.getPath(webView));

					webView.loadUrl(getSiteUrl(FOOTER_LINK_URL_ITEMBOX));
				}
			});
            footerLayout.findViewById(R.id.footerLinkButton5).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
			        // Google Analyticsのイベント計測
			        GoogleAnalyticsManager.gaTracking(GA_CATEGORY_FOOTER, GA_ACTION_GACHA,
			                Util.getPath(webView));

					webView.loadUrl(getSiteUrl(FOOTER_LINK_URL_GACHA));
				}
			});
        }
        return footerLayout;
	}

	@Override
	protected boolean enableBackKeyAnimation() {
		return true;
	}
	
	@Override
	protected void refreshedWebView(GameWebView webView) {
		this.webView = webView;// the header, footer and page hooks drive the new WebView
	}

	private void initWebView() {
		// Caches the parent's WebView; refreshedWebView replaces it later.
		webView = getWebView();

        // Registers the full coin list and balance URLs with the parent as purchase URLs.
        setPurchaseUrl(getCoinUrl(COIN_LIST_URL), getCoinUrl(COIN_BALANCE_URL));
	}
}
