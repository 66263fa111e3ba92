package jp.melvoza.game.android.ahg.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import jp.melvoza.game.android.ahg.R;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;

/**
 * The AGP window: the platform's cross-promotion page (GameSetting.AGP_WINDOW_URL) in a
 * full-screen window over the game screen (layout agp_webview_activity), with a loading bar and a
 * tool bar (back, reload, close). It slides up when opened and down when closed.
 * initAgpWindow prepares it once the user's session is stored (the page then loads with the
 * session's cookies); openAgpWindow shows it, preparing it first if needed.
 */
public class AGPWindowManager {

	/** The window, for the activity that owns it. */
	private static Dialog agpWindow = null;

	private AGPWindowManager() {
	}

	/** Builds the window for the activity and starts loading the page. */
	public static void initAgpWindow(Activity activity) {
		if (agpWindow != null && agpWindow.isShowing()) {
			return; // the open window stays as it is
		}
		agpWindow = buildWindow(activity);
	}

	/** Shows the window, sliding up. */
	public static void openAgpWindow(Activity activity) {
		if (agpWindow == null || agpWindow.getOwnerActivity() != activity) {
			initAgpWindow(activity);
		}
		if (agpWindow != null && !agpWindow.isShowing()) {
			agpWindow.show();
			content(agpWindow).startAnimation(AnimationUtils.loadAnimation(activity, R.anim.agp_activity_slide_in));
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private static Dialog buildWindow(final Activity activity) {
		final Dialog window = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
		window.setOwnerActivity(activity);
		window.setContentView(R.layout.agp_webview_activity);

		final WebView webView = (WebView) window.findViewById(R.id.agp_webView);
		final ProgressBar progressBar = (ProgressBar) window.findViewById(R.id.agp_progress_bar);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				progressBar.setProgress(progress);
				progressBar.setVisibility(progress >= 100 ? View.INVISIBLE : View.VISIBLE);
			}
		});

		window.findViewById(R.id.agp_back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				} else {
					closeWindow(window);
				}
			}
		});
		window.findViewById(R.id.agp_reload_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webView.stopLoading();
				webView.reload();
			}
		});
		window.findViewById(R.id.agp_close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeWindow(window);
			}
		});

		LogUtil.d("AHG@ debug AGPWindowManager load : " + GameSetting.AGP_WINDOW_URL);
		webView.loadUrl(GameSetting.AGP_WINDOW_URL);
		return window;
	}

	/** The layout's root. */
	private static View content(Dialog window) {
		return (View) window.findViewById(R.id.agp_webView).getParent();
	}

	/** Slides the window down, then dismisses it (the page stays for the next open). */
	private static void closeWindow(final Dialog window) {
		final Animation out = AnimationUtils.loadAnimation(window.getContext(), R.anim.agp_activity_slide_out);
		out.setFillAfter(true);
		final View content = content(window);
		content.startAnimation(out);
		content.postDelayed(new Runnable() {
			@Override
			public void run() {
				content.clearAnimation();
				window.dismiss();
			}
		}, out.getDuration());
	}
}
