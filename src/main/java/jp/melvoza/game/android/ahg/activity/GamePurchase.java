package jp.melvoza.game.android.ahg.activity;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.solvoria.android.sdk.common.Solvoria;

import java.util.Map;

import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.PreferenceUtil;
import jp.melvoza.game.android.purchase.AHGPurchase;
import jp.melvoza.game.android.purchase.AHGPurchaseAuthInfo;
import jp.melvoza.game.android.purchase.StatusCode;
import jp.melvoza.game.android.purchase.exception.AHGPurchaseException;
import jp.melvoza.game.android.purchase.result.Balance;
import jp.melvoza.game.android.purchase.result.Product;
import jp.melvoza.game.android.purchase.result.ProductInfo;
import jp.melvoza.game.android.purchase.result.PurchaseInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's side of coin purchase, over AHGPurchase: the library is made with the game's
 * settings and the OAuth data the session API stored (PreferenceUtil); the coin pages get the
 * products and the balance as JSON. Each granted purchase, and a refused access token (status
 * 40100) on any call, reach the game through purchaseCallback.
 */
public class GamePurchase {

	/** The result of a call. */
	public interface Callback<T> {
		void onSuccess(T object);

		void onFailure(Exception e);

		void onCancel();
	}

	/** What the game does after a purchase, and when the purchase server refuses the token. */
	public interface PurchaseCallback {
		void onSuccessPurchase(PurchaseInfo purchaseInfo);

		void onErrorAccessToken();
	}

	/** Set by the game screen. */
	public static PurchaseCallback purchaseCallback = null;

	private GamePurchase() {
	}

	/**
	 * Makes the purchase library for this activity, hands it the stored OAuth data and, outside
	 * production, the test key of the settings (RSA_PUBLIC_KEY), then sets Play billing up.
	 */
	public static void create(FragmentActivity activity, AHGPurchase.Environment environment, String userAgent) {
		AHGPurchase.create(activity, environment, userAgent, GameSetting.USE_TEST_PRODUCT_ID);
		setAuthInfo(activity);
		if (environment != AHGPurchase.Environment.PRODUCTION) {
			AHGPurchase.setRsaPublicKeyForTEST(GameSetting.RSA_PUBLIC_KEY);
		}
		AHGPurchase.startSetup();
	}

	/**
	 * Before each purchase call: makes the library if there is none, otherwise hands it the OAuth
	 * data stored now (the session API may have stored new data since create).
	 */
	public static void callStartSetupApi(FragmentActivity activity, AHGPurchase.Environment environment,
			String userAgent) {
		if (!AHGPurchase.isCreated()) {
			create(activity, environment, userAgent);
		} else {
			setAuthInfo(activity);
		}
	}

	private static void setAuthInfo(Context context) {
		AHGPurchase.setAuthInfo(new AHGPurchaseAuthInfo(Solvoria.oAuth().getClientId(),
				PreferenceUtil.getAccessToken(context), PreferenceUtil.getAsId(context),
				PreferenceUtil.getAsUserId(context), context.getPackageName()));
	}

	public static void destroy() {
		AHGPurchase.destroy();
	}

	/**
	 * The products on sale, as {"products":[{"productId","amount","price"}],"campaign":{…}|null}.
	 */
	public static void getCoinPageInfo(final Callback callback, Context context) {
		AHGPurchase.getProductList(new Forward<ProductInfo>(callback) {
			@Override
			public void onSuccess(ProductInfo productInfo) {
				try {
					final JSONArray products = new JSONArray();
					if (productInfo.getProducts() != null) {
						for (Product p : productInfo.getProducts()) {
							products.put(new JSONObject().put("productId", p.getProductId())
									.put("amount", p.getAmount()).put("price", p.getPriceJPY()));
						}
					}
					callback.onSuccess(new JSONObject().put("products", products)
							.put("campaign", productInfo.getCampaignInfo() == null ? JSONObject.NULL
									: productInfo.getCampaignInfo()));
				} catch (JSONException e) {
					callback.onFailure(e);
				}
			}
		});
	}

	/** The user's coins, as {"balance","purchasedBalance","earnedBalance","closed","disabled"}. */
	public static void getCoinBalance(final Callback callback, Context context) {
		AHGPurchase.getAccountStatus(new Forward<Balance>(callback) {
			@Override
			public void onSuccess(Balance balance) {
				try {
					callback.onSuccess(new JSONObject().put("balance", balance.getBalance())
							.put("purchasedBalance", balance.getPurchasedBalance())
							.put("earnedBalance", balance.getEarnedBalance())
							.put("closed", balance.isClosed()).put("disabled", balance.isDisabled()));
				} catch (JSONException e) {
					callback.onFailure(e);
				}
			}
		});
	}

	/** Buys the product; the granted purchase goes to purchaseCallback, then to the callback. */
	public static void purchaseCoin(Context context, String productId,
			final Callback<Map<String, PurchaseInfo>> callback) {
		AHGPurchase.purchaseCoinFlow(productId, new Granted(callback));
	}

	/** Grants the purchases that Play holds unconsumed (paid, but never granted). */
	public static void retryPurchaseSilently(final Callback callback, boolean silently) {
		AHGPurchase.retryGrantFlow(new Granted(callback), silently);
	}

	/** Hands failures and cancels on; a refused token also goes to purchaseCallback. */
	private abstract static class Forward<T> implements AHGPurchase.Callback<T> {
		final Callback callback;

		Forward(Callback callback) {
			this.callback = callback;
		}

		@Override
		public void onFailure(AHGPurchaseException error) {
			LogUtil.e("AHG@ GamePurchase onFailure : " + error.getStatus() + " " + error.getMessage());
			if (error.getStatus() == StatusCode.API_UNAUTHORIZED_ERROR && purchaseCallback != null) {
				purchaseCallback.onErrorAccessToken();
			}
			callback.onFailure(error);
		}

		@Override
		public void onCancel() {
			callback.onCancel();
		}
	}

	/** Tells purchaseCallback of each granted purchase. */
	private static class Granted extends Forward<Map<String, PurchaseInfo>> {
		Granted(Callback callback) {
			super(callback);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onSuccess(Map<String, PurchaseInfo> granted) {
			if (purchaseCallback != null && granted != null) {
				for (PurchaseInfo info : granted.values()) {
					purchaseCallback.onSuccessPurchase(info);
				}
			}
			callback.onSuccess(granted);
		}
	}
}
