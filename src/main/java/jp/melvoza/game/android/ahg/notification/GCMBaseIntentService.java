package jp.melvoza.game.android.ahg.notification;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Receives what the push service delivers (the GCM receiver hands each c2dm RECEIVE intent to this
 * service) and passes it on by message type: a message to onMessage, deleted messages to
 * onDeleted, a send error to onSendError.
 */
public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String senderId) {
		super("GCMIntentService-" + senderId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
			onSendError(this);
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
			onDeleted(this, intent.getStringExtra("registration_id"));
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
			onMessage(this, intent);
		}
	}

	protected abstract void onDeleted(Context context, String registrationId);

	public abstract void onSendError(Context context);

	protected abstract void onMessage(Context context, Intent intent);
}
