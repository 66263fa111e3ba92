package jp.melvoza.game.android.ahg.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The game screen's WebView (layout id webView1).
 */
public class GameWebView extends WebView {

	public GameWebView(Context context) {
		super(context);
	}

	public GameWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
