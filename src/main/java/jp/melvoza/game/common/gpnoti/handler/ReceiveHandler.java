package jp.melvoza.game.common.gpnoti.handler;

import android.content.Context;
import android.content.Intent;

/**
 * What the app does with a received push message.
 */
public interface ReceiveHandler {

	void showAlert(Context context, Intent intent);

	void addNotification(Context context, Intent intent);
}
