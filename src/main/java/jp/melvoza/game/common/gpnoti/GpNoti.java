package jp.melvoza.game.common.gpnoti;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import jp.melvoza.game.common.gpnoti.handler.DefaultReceiveHandler;
import jp.melvoza.game.common.gpnoti.handler.ReceiveHandler;
import jp.melvoza.game.common.gpnoti.model.Client;
import jp.melvoza.game.common.gpnoti.model.DeviceTag;
import jp.melvoza.game.common.gpnoti.model.Environment;
import jp.melvoza.game.common.gpnoti.model.Event;
import jp.melvoza.game.common.gpnoti.model.Tag;
import jp.melvoza.game.common.gpnoti.utils.DeviceUtils;

/**
 * GPNotiのクラスファイル
 *    GPNotiのイニシャライズを行う。
 *
 */
public class GpNoti {
	
	/**
	 * インスタンス生成
	 */
	private static final GpNoti instance = new GpNoti();

	/**
	 * ログ出力用
	 */
	private Logger logger = new Logger();
	
	/**
	 * コンテキスト
	 */
	private Context context;
	/**
	 * client 情報
	 */
	private Client client = null;
	/**
	 * セマフォ
	 */
	private Semaphore semaphore = new Semaphore(1);
	/**
	 * 同期制御用
	 */
	private CountDownLatch latch = new CountDownLatch(1);
	/**
	 * 登録完了を待つ最長時間（秒）
	 */
	private static final long REGISTRATION_WAIT_SECONDS = 60;
	/**
	 * ゲームコード
	 */
	private String gameCode;
	/**
	 * ゲーム識別キー
	 */
	private String gameKey;
	/**
	 * ゲームシークレットキー
	 */
	private String gameSecret;
	/**
	 * アプリユーザID
	 */
	private String userId;
	/**
	 * API URL
	 */
	private String apiUrl;
	/**
	 *　環境情報
	 */
	private Environment environment;
	/**
	 * 受信ハンドラ.
	 */
	private ReceiveHandler receiveHandler;
	/**
	 * デバイスタグを送信済みの判定値
	 */
	private static boolean isSendDeviceTag = false;
	/**
	 * user agent
	 */
	private String userAgent;
	
	/**
	 * インスタンス取得
	 */
	public static GpNoti getInstance() {
		// There is one instance for the whole process. All state, including the latch and the
		// semaphore, is shared by every caller.
		return instance;
	}
	
	/**
	 * コンストラクタ
	 *    フィールドの初期値を設定する。
	 */
	private GpNoti() {
		context = null;
		client = null;
		// A default handler is present until setReceiveHandler replaces it.
		receiveHandler = new DefaultReceiveHandler();
		environment = null;
		userAgent = "";
	}

	/**
	 * 初期化を行う。
	 *
	 * @param context
	 * @param apiUrl
	 * @param gameCode
	 * @param gameKey
	 * @param gameSecret
	 */
	public GpNoti initialize(Context context, String apiUrl, String gameCode, String gameKey, String gameSecret) {
		return initialize(context, apiUrl, gameCode, gameKey, gameSecret, Environment.production, false);
	}

	/**
	 * 初期化を行う。
	 *
	 * @param context
	 * @param apiUrl
	 * @param gameCode
	 * @param gameKey
	 * @param gameSecret
	 * @param environment
	 */
	public GpNoti initialize(Context context, String apiUrl, String gameCode, String gameKey, String gameSecret, Environment environment) {
		return initialize(context, apiUrl, gameCode, gameKey, gameSecret, environment, false);
	}
	
	/**
	 * 初期化を行う。
	 *    初期化済みの場合は何もしない。
	 *
	 * @param context
	 * @param apiUrl
	 * @param gameCode
	 * @param gameKey
	 * @param gameSecret
	 * @param environment
	 * @param debug
	 */
	public GpNoti initialize(Context context, String apiUrl, String gameCode, String gameKey, String gameSecret, Environment environment, boolean debug) {
		// Only the first call takes effect. Later calls return the same instance and ignore their
		// arguments, unless context has been reset to null.
		if (this.context == null) {
			this.context = context;
			this.apiUrl = apiUrl;
			this.gameCode = gameCode;
			this.gameKey = gameKey;
			this.gameSecret = gameSecret;
			this.environment = environment;
			logger.setDebug(debug);
			// 初期化
			Preference.getInstance().setContext(context);
		}
		return this;
	}
	
	/**
	 * GCM デバイス登録
	 * senderID を用いて、GCMにデバイスを登録する。
	 * 
	 * @param senderId
	 * @return
	 */
	public GpNoti register(final String senderId) {
		// GCM 端末登録
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This check runs on the worker thread, so the exception is not seen by the caller
				// of register.
				if (context == null) {
					throw new IllegalStateException("GpNoti is not initialized.");
				}
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
				try {
					// GCM に端末登録
					String registrationId = gcm.register(senderId);
					if (registrationId == null) {
						// Clearing context lets a later initialize apply new values. Until then,
						// calls that check context throw "not initialized".
						context = null;
					} else {
						// GpNoti に端末登録
						registerClient(registrationId);
					}
				} catch (IOException e) {
					logger.error(String.format("Registering device fail. %s", e.getMessage()));
				}
			}
		}).start();
		return this;
	}

	/**
	 * GpNotiを利用のため 端末の登録実行
	 * ユーザーId取得後、GpNotiにデバイスを再度登録する。
	 *
	 * @param registrationId
	 */
	public void registerClient(final String registrationId) {
		
		// Checked on the caller's thread, unlike the checks inside the worker threads.
		if (registrationId == null) {
			throw new IllegalStateException("registerClient() registrationId is null.");
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The single-permit semaphore makes the fetch, check and save steps run for one
				// registerClient at a time.
				try {
					// セマフォ取得
					semaphore.acquire();
					// プリファレンスからクライアントを取得
					client = Preference.getInstance().fetchClient();
					// Every path that finishes without error counts the latch down. After a
					// GpNotiException in createClient or updateUserId the latch stays up, so
					// waiters in trackEvent and setTag keep waiting until a later registerClient
					// succeeds, for REGISTRATION_WAIT_SECONDS at most.
					if (! isRegistedDevice(registrationId)) {
						// デバイス登録
						createClient(registrationId);
					} else if (! TextUtils.isEmpty(userId) && ! isSetUserId(userId)) {
						// ユーザーID更新
						updateUserId(registrationId);
					} else {
						// カウントを下げる
						latch.countDown();
					}
				} catch (InterruptedException e) {
				} finally {
					semaphore.release();
				}
			}
		}).start();
	}
	
	/**
	 * デバイス登録
	 * @param registrationId
	 */
	private void createClient(String registrationId) {
		// client is replaced by the registration result and saved only when registDevice returns
		// without throwing.
		try {
			logger.info(String.format("Registering client... (gameCode: %s, environment: %s)", this.gameCode, this.environment));
			// デバイス登録
			client = new Client(userId, registrationId, this.environment).registDevice(this);
			logger.info(String.format("Registering client success (registrationId: %s)", this.client.getRegistrationId()));
			
			// プリファレンスに保存
			Preference.getInstance().saveClient(client);
			if (!isSendDeviceTag) {
				sendDeviceTag(registrationId);
			}
			
			// カウント減少
			latch.countDown();
		} catch (GpNotiException e) {
			logger.error(String.format("Registering client fail. %s", e.getMessage()));
		}
	}
	
	/**
	 * ユーザID更新
	 */
	private void updateUserId(String registrationId) {
		try {
			logger.info(String.format("Updating userId... (gameCode: %s, environment: %s)", this.gameCode, this.environment));
			logger.debug(String.format("Updating userId... (userId: %s)", this.userId));
			// client is null when nothing was stored yet. In that case a new Client is built from
			// the current userId and registrationId.
			if (client == null) {
				client = new Client(userId, registrationId, this.environment);
			} else {
				client.setRegistrationId(registrationId);
				client.setUserId(userId);
			}
			// The returned client, not the edited one, is kept and saved.
			client = client.updateUserId(this);
			logger.info(String.format("Update userId success (userId: %s)", this.client.getUserId()));
			
			// プリファレンスに保存
			Preference.getInstance().saveClient(client);
			
			// カウント減少
			latch.countDown();
		} catch (GpNotiException e) {
			logger.error(String.format("Updating userId fail. %s", e.getMessage()));
		}
	}
	
	/**
	 * イベント登録
	 * ユーザーIDが登録後に実行可能
	 *
	 * @param name
	 */
	public void trackEvent(final String name) {
		trackEvent(name, "");
	}

	/**
	 * イベント登録
	 * ユーザーIDが登録後に実行可能
	 *
	 * @param name
	 * @param value
	 */
	public void trackEvent(final String name, final String value) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Waits for registration before checking userId, so an empty userId fails only
				// after the latch is released.
				if (context == null) {
					throw new IllegalStateException("GpNoti is not initialized.");
				}
				// クライアント登録完了まで待機
				waitClientRegistration();
				
				// ユーザーIDの入力チェック
				if (TextUtils.isEmpty(userId)) {
					throw new IllegalArgumentException("GpNoti trackEvent is required userId. Event name : " + name);
				}
				
				logger.info(String.format("Sending event ... (name: %s)", name));
				try {
					// イベント送信
					Event event = new Event(userId, name, value).save(GpNoti.this);
					logger.info(String.format("Sending event success. (value: %s)", event.getEventValue()));
				} catch (GpNotiException e) {
					logger.error(String.format("Sending event fail. %s", e.getMessage()));
				}
			}
		}).start();
	}
	
	/**
	 * タグ登録
	 * ユーザーIDが登録後に実行可能
	 *
	 * @param name
	 */
	public void setTag(String name) {
		setTag(name, "");
	}
	
	/**
	 * タグ登録
	 * ユーザーIDが登録後に実行可能
	 *
	 * @param name
	 * @param value
	 */
	public void setTag(final String name, final String value) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (context == null) {
					throw new IllegalStateException("GpNoti is not initialized.");
				}
				// ユーザーIDの入力チェック
				if (TextUtils.isEmpty(userId)) {
					throw new IllegalArgumentException("GpNoti setTag is required userId. Tag name : " + name);
				}
				
				Tag tag = Preference.getInstance().fetchTag(name);
				// value must not be null. A stored tag with the same value, compared ignoring
				// case, is not resent; for example "ON" after "on" sends nothing.
				if (tag == null 
						|| ! value.equalsIgnoreCase(tag.getTagValue())) {
					// クライアント登録完了まで待機
					waitClientRegistration();
					logger.info(String.format("Sending tag... (key: %s, value: %s)", name, value));
					try {
						// タグ設定
						Tag createdTag = new Tag(userId, name, value).save(GpNoti.this);
						logger.info(String.format("Sending tag success"));
						// プリファレンスにタグを保存
						Preference.getInstance().saveTag(createdTag);
					} catch (GpNotiException e) {
						logger.error(String.format("Sending tag fail. %s", e.getMessage()));
					}
				}
			}
		}).start();
	}
	
	/**
	 * デバイスタグ登録
	 * 下記を送信する
	 * ・デバイス
	 * ・OSバージョン
	 * ・言語設定
	 * ・タイムゾーン
	 * ・アプリバージョン
	 * ・ビルド番号
	 * 
	 * @param registrationId
	 */
	private void sendDeviceTag(String registrationId) {
		// 送信処理
		logger.info("Sending DeviceTag... ");
		// Sends only when the stored client matches this registrationId. isSendDeviceTag is set
		// only after a successful save.
		if (isRegistedDevice(registrationId)) {
			try {
				new DeviceTag(registrationId, DeviceUtils.getDevice()
						, DeviceUtils.getOs(), DeviceUtils.getLanguage()
						, DeviceUtils.getTimeZone(), DeviceUtils.getVersion(context), DeviceUtils.getBuild(context))
						.save(this);
				logger.info(String.format("Sending DeviceTag success"));
				isSendDeviceTag = true;
			} catch (GpNotiException e) {
				logger.error(String.format("Sending DeviceTag fail. %s", e.getMessage()));
			}
		} else {
			logger.error("Sending DeviceTag is Failed. Because RegistrationID is not Registered.");
		}
	}
	
	/**
	 * ReceiveHandlerの設定
	 *    Push Notificationを受信した時の動作を設定する。
	 * @param receiveHandler
	 */
	public void setReceiveHandler(ReceiveHandler receiveHandler) {
		this.receiveHandler = receiveHandler;
	}
	
	/**
	 * ReceiveHandlerの取得
	 *    Push Notificationを受信した時の動作を取得する。
	 * @return
	 */
	public ReceiveHandler getReceiveHandler() {
		return this.receiveHandler;
	}
	
	/**
	 * ログ取得
	 * 
	 * @return
	 */
	public Logger getLogger() {
		return this.logger;
	}
	
	/**
	 * クライアント情報取得
	 * @return
	 */
	public Client getClient() {
		return this.client;
	}
	
	/**
	 * Client登録完了（ユーザーID更新完了）まで待機
	 */
	private void waitClientRegistration() {
		// 既にユーザーID更新完了している場合は処理しない
		if (isSetUserId(userId)) {
			return;
		}
		
		try {
			// The latch has a count of one. After the first countDown, every later await returns
			// at once, even if the user id changes afterwards. A registration that failed or never
			// ran releases the waiter after REGISTRATION_WAIT_SECONDS, and the send goes on.
			latch.await(REGISTRATION_WAIT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
		}
	}

	// -----------------------------------------
	// properties
	// -----------------------------------------
	public String getGameCode() {
		return gameCode;
	}
	public void setGameCode(String gameCode) {
		this.gameCode = gameCode;
	}
	public String getGameKey() {
		return gameKey;
	}
	public void setGameKey(String gameKey) {
		this.gameKey = gameKey;
	}
	public String getGameSecret() {
		return gameSecret;
	}
	public void setGameSecret(String gameSecret) {
		this.gameSecret = gameSecret;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getApiUrl() {
		return apiUrl;
	}

	/**
	 * デバイス登録済み判定
	 * @param registrationId
	 * @return
	 */
	public boolean isRegistedDevice(String registrationId) {
		// Reads the stored client, not the field. gameCode and gameKey must already be set by
		// initialize. A stored client for a different game code or key counts as unregistered, so
		// createClient runs again.
		Client client = Preference.getInstance().fetchClient();
		return (client != null
				&& "200".equals(client.getStatusCode()) 
				 && gameCode.equals(client.getGameCode())
				 && gameKey.equals(client.getGameKey()) 
				 && client.getRegistrationId() != null
				 && !TextUtils.isEmpty(client.getRegistrationId()) 
				 && client.getRegistrationId().equals(registrationId)
			);
	}

	/**
	 * ユーザID保存済み判定
	 * @param userId
	 * @return
	 */
	public boolean isSetUserId(String userId) {
		// Compares against the stored client only. The in-memory client field is not consulted.
		Client client = Preference.getInstance().fetchClient();
		return (client != null
				&& "200".equals(client.getStatusCode()) 
				 && !TextUtils.isEmpty(client.getUserId()) 
				 && client.getUserId().equals(userId)
			);
	}
	
	/**
	 * user agentをセットする
	 * @param userAgent
	 */
	public void setUserAgent(String userAgent) {
		logger.debug("GpNoti setUserAgent() userAgent=" + userAgent);
		// Null or empty values are ignored, keeping the previous user agent ("" until first set).
		if (!TextUtils.isEmpty(userAgent)) {
			this.userAgent = userAgent;
		}
	}
	
	/**
	 * user agentを取得する
	 * @return user agent
	 */
	public String getUserAgent() {
		return this.userAgent;
	}
	
}
