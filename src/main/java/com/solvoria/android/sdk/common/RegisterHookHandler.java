/*
 * Routes registration URLs and intents for an AbstractOAuthDialogFragment. Entry URLs are
 * redirected to built start URLs, completion URLs finish the RegisterSession, deep-link intents
 * are checked and loaded, and account e-mail addresses are filled into the registration page. Two
 * flags record whether the registration or the accounts-registration flow was started here. They
 * survive recreation through saveState and the constructor's Bundle, and handleNewIntent loads a
 * returned URL only when one of them is set. Analytics events are tracked at entry, confirmation
 * and completion.
 */
package com.solvoria.android.sdk.common;

import android.accounts.Account;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.solvoria.android.sdk.common.Analytics.Event;
import com.solvoria.android.sdk.common.messages.Messages;
import com.solvoria.android.sdk.common.util.AmLog;
import com.solvoria.android.sdk.common.util.NetworkChecks;

/**
 * Handle a register intent hooking delegate for {@link AbstractOAuthDialogFragment}
 * 
 */
class RegisterHookHandler {

	private static final String TAG = RegisterHookHandler.class.getSimpleName();

	/**
	 * These flags are only ever set to true in this class: by startRegister, hookRegisterUrl or
	 * hookAccountsRegisterUrl.
	 */
	private boolean isAmerokuLoaded;
	private boolean isAccountsLoaded;
	
	private final AbstractOAuthDialogFragment fragment;

	RegisterHookHandler(AbstractOAuthDialogFragment fragment, Bundle savedInstanceState) {
		this.fragment = fragment;
		// A null Bundle means first creation and leaves both flags false; the keys must match the
		// ones written by saveState.
		if (savedInstanceState != null) {
			isAmerokuLoaded = savedInstanceState.getBoolean("is_loaded_melvoza_register", false);
			isAccountsLoaded = savedInstanceState.getBoolean("is_loaded_melvoza_accounts_register", false);
		}
	}

	/**
	 * Returns true and shows the error toast only for the fixed registration host with path
	 * /register; a null intent, null data or any other URI returns false with no side effect.
	 */
	static boolean isErrorIntent(Intent intent) {
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				String host = uri.getHost();
				String path = uri.getPath();
				AmLog.d(TAG, "onErorrIntent host = %s , path = %s", host, path);
				// only handle /register
				if ("user.melvoza.jp".equals(host) && "/register".equals(path)) {
					AmLog.d(TAG, "onErorrIntent in /register ");
					Solvoria.showToast(Messages.getRegistrationErrorMessage());
					return true;
				}
			}
		}
		return false;
	}
	
	public static void onRegisterPageFinished(WebView webView, String url) {
		AmLog.d(TAG, "hookMelvozaRegisterPageFinished()");
		// Needs a registration page URL and permission to read accounts; nothing is injected
		// unless at least one account exists.
		if (url != null
				&& (url.startsWith(Constants.MELVOZA_REGISTER_URL)
							|| url.startsWith(Constants.MELVOZA_ACCOUNTS_REGISTER_URL))
				&& NetworkChecks.canGetAccounts(webView.getContext())) {
			Account[] accounts = NetworkChecks.getAccounts(webView.getContext().getApplicationContext());
			if (accounts != null && accounts.length != 0) {
				String[] stockMails = new String[accounts.length];
				for(int i = 0; i < accounts.length; i++) {
					// Account names are used as the candidate mail addresses.
					stockMails[i] = accounts[i].name;
				}
				injectMailAddresses(webView, stockMails);
			}
		}
	}
	
	private static void injectMailAddresses(WebView webView, String[] stockMails) {
		StringBuilder builder = new StringBuilder(200);
		builder.append("(function(){try{setMailAddress([");
		char quote = '\'';
		// Backslashes are escaped before quotes so that the backslash added for a quote is not
		// doubled: o'n becomes o\'n.
		for (int i = 0; i < stockMails.length; i++) {
			// The first entry opens with a quote and later ones with a comma and a quote, so two
			// names give ['a','b'].
			builder.append(i > 0 ? ",'" : String.valueOf(quote));
			// escape for a single-quoted JavaScript string
			builder.append(stockMails[i].replace("\\", "\\\\").replace("'", "\\'")).append(quote);
		}
		builder.append("])}catch(e){}})();");
		// The javascript: prefix is added last; loading the result runs the script in the current
		// page, and the try/catch swallows errors such as a missing setMailAddress.
		builder.insert(0, "javascript:");
		webView.loadUrl(builder.toString());
	}

	public static void launchMailer(String url) {
		// Only tracks an analytics event for the registration mailto URL; it does not open
		// anything.
		if (UrlBuilder.isRegistSpMailto(url)) {
			Analytics.track(Event.AMEROKU_MAILER);
		}
	}

	void saveState(Bundle outState) {
		outState.putBoolean("is_loaded_melvoza_register", isAmerokuLoaded);
		outState.putBoolean("is_loaded_melvoza_accounts_register", isAccountsLoaded);
	}

	/**
	 * Load the url passed by intent.
	 * 
	 * @param intent
	 * @return true if the intent was handled
	 */
	boolean handleNewIntent(Intent intent) {
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				String host = uri.getHost();
				String path = uri.getPath();
				AmLog.d(TAG, "onNewIntent host = %s , path = %s", host, path);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					String receivedUri = uri.getScheme() + "://" + uri.getHost();
					AmLog.d(TAG, "onNewIntent : receivedUri = %s", receivedUri);
					if (Config.DAUTH_REDIRECT_URL.contains(receivedUri)) {
						String startUrl = Solvoria.oAuth().getOAuthLogic().replaceCookiesAndGetLocation(
								fragment.getActivity(), intent.getData(), Constants.DAUTH_SERVER_URL);

						fragment.loadUrl(startUrl);
						return true;
					}
				}

				// && binds tighter than ||, so this matches either the fixed host with /register
				// or the accounts host with the launch path.
				if ("user.melvoza.jp".equals(host) && "/register".equals(path)
						|| Constants.MELVOZA_ACCOUNTS_DOMAIN.equals(host)
								&& "/accounts/registration/app/launch".equals(path)) {

					String initialUrl = uri.getQueryParameter("url");
					AmLog.d(TAG, "onNewIntent url = %s ", initialUrl);

					// The url parameter must be an http or https page on one of the configured
					// domains; otherwise only the error toast is shown.
					if (TextUtils.isEmpty(initialUrl) || !isRegistrationSite(Uri.parse(initialUrl))) {
						Solvoria.showToast(Messages.getRegistrationErrorMessage());
					} else {
						AmLog.d(TAG, "AmeRoku onNewIntent is loaded = %s" , isAmerokuLoaded);
						AmLog.d(TAG, "Accounts onNewIntent is loaded = %s" , isAccountsLoaded);
						// The URL is loaded only if a registration flow was started earlier in
						// this fragment, including one saved before recreation.
						if (isAmerokuLoaded || isAccountsLoaded) {
							fragment.loadUrl(initialUrl);
							if ("user.melvoza.jp".equals(host)) {
								Analytics.track(Event.AMEROKU_CONFIRM);
							}
						} else {
							Solvoria.showToast(Messages.getRegistrationErrorMessage());
						}
					}
					// Any matching registration link counts as handled, even when it only showed
					// an error.
					return true;
				}
			}
		}
		return false;
	}

	/** A web page of the registration's own sites (the domains that solvoria.properties names). */
	private static boolean isRegistrationSite(Uri page) {
		String host = page.getHost();
		// Hosts are compared exactly, so a subdomain of a listed domain is rejected, and so is any
		// scheme other than http or https.
		return ("http".equals(page.getScheme()) || "https".equals(page.getScheme())) && host != null
				&& (host.equals(Constants.MELVOZA_ACCOUNTS_DOMAIN) || host.equals(Constants.USER_MELVOZA_DOMAIN)
						|| host.equals(Constants.MELVOZA_DOMAIN) || host.equals(Constants.DAUTH_SERVER_DOMAIN));
	}

	boolean hookRegisterUrl(String url) {
		AmLog.d(TAG, "hookMelvozaRegisterUrl url = %s", url);
		if (UrlBuilder.isMelvozaRegisterUrl(url)) {
			String startUrl = UrlBuilder.buildRegisterUrl();
			// If the URL already equals the start URL, redirecting would load the same page again,
			// so the error is shown instead; both branches return true.
			if (startUrl.equals(url)) {
				Solvoria.showToast(Messages.getRegistrationErrorMessage());
			} else {
				fragment.loadUrl(startUrl);
				isAmerokuLoaded = true;
				Analytics.track(Event.AMEROKU_ENTRY);
			}
			return true;
		}
		return false;
	}

	boolean hookAccountsRegisterUrl(String url) {
		AmLog.d(TAG, "hookMelvozaAccountsRegisterUrl url = %s", url);
		if (UrlBuilder.isAccountsRegisterUrl(url)) {
			// Unlike the registration case, the start URL here is built from the requested URL.
			String startUrl = UrlBuilder.buildAccountsRegisterUrl(url);
			if (startUrl.equals(url)) {
				Solvoria.showToast(Messages.getRegistrationErrorMessage());
			} else {
				fragment.loadUrl(startUrl);
				isAccountsLoaded = true;
				Analytics.track(Event.ACCOUNTS_ENTRY);
			}
			return true;
		}
		return false;
	}

	boolean hookRegisterCompleteUrl(RegisterSession session, String url) {
		AmLog.d(TAG, "hookMelvozaRegisterCompleteUrl url = %s", url);
		if (UrlBuilder.isRegisterCompleteUrl(url)) {
			// The session is finished and the event tracked; returning true tells the caller the
			// URL was handled.
			session.finish();
			Analytics.track(Event.AMEROKU_COMPLETED);
			return true;
		}
		return false;
	}

	boolean hookAccountsRegisterCompleteUrl(RegisterSession session, String url) {
		AmLog.d(TAG, "hookMelvozaAccountsRegisterCompleteUrl url = %s", url);
		if (UrlBuilder.isAccountsRegisterCompleteUrl(url)) {
			session.finish();
			Analytics.track(Event.ACCOUNTS_COMPLETED);
			return true;
		}
		return false;
	}

	public void startRegister() {
		// Starts the registration flow directly and sets the flag that later lets handleNewIntent
		// load a returned URL.
		fragment.loadUrl(UrlBuilder.buildRegisterUrl());
		isAmerokuLoaded = true;
		Analytics.track(Event.AMEROKU_ENTRY);
	}
}
