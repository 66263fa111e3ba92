package jp.melvoza.game.android.ahg.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The game screen's WebView (layout id webView1). Back and forward through the header or the back
 * key mark the move, so that the game screen plays the page slide when the new page draws
 * (isAnimate, then resetAnimate). It also keeps the coin pages the game screen set.
 */
public class GameWebView extends WebView {

	/** The next page comes from a move forward (slides in from the right). */
	public boolean pushForward = false;
	/** The next page comes from a move back (slides in from the left). */
	public boolean pushBack = false;

	/** コインリスト画面表示用ＵＲＬ */
	private String urlCoinList;
	/** コイン残高取得用ＵＲＬ */
	private String urlCoinBalance;

	public GameWebView(Context context) {
		super(context);
	}

	public GameWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUrlCoinList(String url) {
		this.urlCoinList = url;
	}

	public void setUrlCoinBalance(String url) {
		this.urlCoinBalance = url;
	}

	/** Goes back a page, with the page slide, if there is one. */
	public void goBackWithAnimate() {
		if (canGoBack()) {
			pushBack = true;
			goBack();
		}
	}

	/** Goes forward a page, with the page slide, if there is one. */
	public void goForwardWithAnimate() {
		if (canGoForward()) {
			pushForward = true;
			goForward();
		}
	}

	/** Whether the page being loaded came from a move back or forward. */
	public boolean isAnimate() {
		return pushForward || pushBack;
	}

	public void resetAnimate() {
		pushForward = false;
		pushBack = false;
	}
}
