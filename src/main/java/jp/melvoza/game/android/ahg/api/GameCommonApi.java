/*
 * Fetches OAuth session data from the common session API. getSessionData adds a gameId query
 * parameter to the configured URL and sends an asynchronous GET with the session id in the
 * X-SessionId header. A 200 JSON reply becomes a GetSessionApiResult. getSessionJsonData adapts
 * BaseApi's string callback to a JSON one and passes null JSON on a non-200 status or an
 * unparseable body. Each call ends in onSuccess or onFailure, normally on the main thread after
 * the request. For an empty session id or a blank URL, the call ends synchronously on the caller's
 * thread.
 */
package jp.melvoza.game.android.ahg.api;

import android.text.TextUtils;

import com.solvoria.android.sdk.common.Solvoria;

import jp.melvoza.game.android.ahg.setting.GamePlatformSetting;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NV API処理クラス
 */
public class GameCommonApi extends BaseApi {

	public interface GameCommonApiCallback {
		void onSuccess(GetSessionApiResult getSessionResult);
		void onFailure();
	}
	
	private static final String SESSION_ID_NAME = "X-SessionId"; // セッションIDを渡すヘッダ名

	/**
	 * OAuth認証用セッションデータの取得通信
	 * 
	 * <pre>
	 * GETメソッド
	 * リクエストHeader
	 *   X-SessionId : セッションID(OAuthID)
	 * リクエストパラメータ
	 *   gameId : GameSetting.GAME_CODE
	 * レスポンスBody(JSON、存在する項目のみ格納)
	 *   accessToken, asId, asUserId, expireDate
	 * ステータス200以外、またはJSON解析失敗時は失敗として扱う。
	 * </pre>
	 * 
	 * @param sessionId OAuth認証用セッションID
	 * @param callback 成功・失敗結果を返す
	 */
	public static void getSessionData(final String sessionId, final GameCommonApiCallback callback) {
			

		// 認証トークンが無い場合ログ表示
		if (TextUtils.isEmpty(sessionId)) {
			// callback is used without a null check, so it must be non-null; an empty or null
			// sessionId fails at once, and no request is sent.
			LogUtil.w("AHG@ debug GameCommonApi getSessionData() : sessionId(OAuthID) is blank!!");
			callback.onFailure();
		} else {
			// 定数取得			
			String url = GamePlatformSetting.GAME_COMMON_API_USER_SESSION_API_URL;
			String gameId = GameSetting.GAME_CODE;

			url = addParamToUrl(url, "gameId", gameId);
			final String fUrl = url;

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					getSessionJsonData(fUrl, SESSION_ID_NAME, sessionId, new BaseApiCallbackJSON() {
						@Override
						public void onFinish(int statusCode, JSONObject responseJson) {
							// Status -1 (no response), any code other than 200, and a 200 whose
							// body did not parse all reach the else branch.
							if (statusCode == 200 && responseJson != null) {
								GetSessionApiResult result = new GetSessionApiResult();
								try {
									// JSONに存在する項目のみ独自クラスへ格納し、コールバック。
									
									if (responseJson.has("accessToken")) {
										// A key absent from the JSON leaves the matching field of
										// the result at its default.
										result.setAccessToken(responseJson.getString("accessToken"));
									}
									
									if (responseJson.has("asId")) {
										result.setAsId(responseJson.getString("asId"));
									}
									
									if (responseJson.has("asUserId")) {
										// getLong throws JSONException when the value cannot be
										// read as a long, and that path ends in onFailure instead
										// of a partly filled success.
										result.setAsUserId(responseJson.getLong("asUserId"));
									}
									
									if (responseJson.has("expireDate")) {
										result.setExpireDate(responseJson.getLong("expireDate"));
									}									
									// onSuccess is reached only after every present field has been
									// read without error.
									callback.onSuccess(result);
								} catch (JSONException e) {
									e.printStackTrace();
									LogUtil.e("AHG@ debug GameCommonApi getSessionData() getSessionJsonData() : onFinish() : JSON parse Error.");
									callback.onFailure();
								}
							}
							else {
								// 失敗コールバック。
								LogUtil.e("AHG@ debug GameCommonApi getSessionData() getSessionJsonData() : onFinish() : http retry: StatusCode: " + statusCode);
								callback.onFailure();
							}
						}
					});
				}
			};
			// The Runnable is run directly on this thread, not posted, so it only groups the call;
			// the network work is asynchronous inside getHttpGETResponse.
			runnable.run();
		}
	}

	/**
	 * セッションJSON取得処理。
	 * 
	 * @param url
	 * @param headerKey
	 * @param headerValue
	 * @param callback
	 */
	private static void getSessionJsonData(String url, String headerKey, String headerValue, final BaseApiCallbackJSON callback) {
		// Internetへhttpリクエストを投げ、レスポンスをJSONに変換して返す（成否含め）。
		// ステータス200以外、またはJSON変換失敗時は null を返却する。
		BaseApi.getHttpGETResponse(Solvoria.getUserAgent(), url, headerKey, headerValue, new BaseApiCallbackString() {
			@Override
			public void onFinish(int statusCode, String responseStr) {
				if (statusCode == 200) {
					// 送信成功時処理。
					JSONObject responseJson = null;
					try {
						// Any body that is not a JSON object, such as an array or plain text,
						// throws JSONException and is passed on as status 200 with null JSON,
						// which getSessionData treats as a failure.
						responseJson = new JSONObject(responseStr);
						callback.onFinish(statusCode, responseJson);
					} catch (JSONException e) {
						e.printStackTrace();
						callback.onFinish(statusCode, null);
					}
				}
				else {
					// 送信失敗時処理。
					callback.onFinish(statusCode, null);
				}
			}
		});
	}
}
