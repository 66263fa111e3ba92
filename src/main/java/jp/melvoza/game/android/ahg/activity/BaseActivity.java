package jp.melvoza.game.android.ahg.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import jp.melvoza.game.android.ahg.R;
import jp.melvoza.game.android.ahg.notification.GpNotiApi;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.LogUtil;

/**
 * The base of the game's activities (splash and game screen): push registration, the update
 * dialogs, the game site's URLs, opening other apps and freeing views.
 */
public abstract class BaseActivity extends FragmentActivity {

    /** Tells the update check how its dialog was closed. */
    public interface DismissCallback {
        /** @param isContinue true when the app goes on (optional update put off) */
        void dismiss(boolean isContinue);
    }

    /**
     * Registers with the push service when this version has no registration id yet, otherwise hands
     * the stored id to the push server. The callback hears either case.
     */
    protected void checkGCMRegistrationId(int versionCode, GpNotiApi.RegistCallback callback) {
        final GpNotiApi api = GpNotiApi.getInstance();
        final String regId = api.getRegistrationId(versionCode);
        if (TextUtils.isEmpty(regId)) {
            api.registerInBackground(getApplicationContext(), versionCode, callback);
        } else {
            api.setRegisterClient(regId);
            if (callback != null) {
                callback.onRegistered();
            }
        }
    }

    /**
     * Forced update: the only button opens the store page; the app then ends (dismiss(false)).
     * The update check may ask from a worker thread, so the dialog is built on the UI thread.
     */
    protected void showFourceUpdateDialog(final String updateUrl, final DismissCallback callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BaseActivity.this)
                        .setTitle(R.string.alertDialogFourceUpdateTitle)
                        .setMessage(R.string.alertDialogFourceUpdateMessage)
                        .setPositiveButton(R.string.alertDialogFourceUpdateButtonText,
                                updateListener(updateUrl, callback, true, false))
                        .setCancelable(false)
                        .show();
            }
        });
    }

    /**
     * Optional update: "update" opens the store page and ends the app (dismiss(false)), "later"
     * goes on (dismiss(true)). Built on the UI thread like the forced one.
     */
    protected void showOptionUpdateDialog(final String updateUrl, final DismissCallback callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(BaseActivity.this)
                        .setTitle(R.string.alertDialogOptionUpdateTitle)
                        .setMessage(R.string.alertDialogOptionUpdateMessage)
                        .setPositiveButton(R.string.alertDialogOptionUpdateButtonTextPositive,
                                updateListener(updateUrl, callback, true, false))
                        .setNegativeButton(R.string.alertDialogOptionUpdateButtonTextNegative,
                                updateListener(updateUrl, callback, false, true))
                        .setCancelable(false)
                        .show();
            }
        });
    }

    private DialogInterface.OnClickListener updateListener(final String updateUrl, final DismissCallback callback,
            final boolean openStore, final boolean isContinue) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (openStore) {
                    startOtherApp(updateUrl);
                }
                if (callback != null) {
                    callback.dismiss(isContinue);
                }
            }
        };
    }

    /** Called when the update check finds this version current; nothing to do by default. */
    protected void setNewestVersionApp() {
        LogUtil.d("AHG@ debug BaseActivity setNewestVersionApp() : this version is current.");
    }

    /** Frees the drawables and listeners of a view and all its children (on destroy). */
    protected void cleanView(View view) {
        if (view == null) {
            return;
        }
        final Drawable background = view.getBackground();
        if (background != null) {
            background.setCallback(null);
            view.setBackground(null);
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                cleanView(group.getChildAt(i));
            }
        }
        if (!(view instanceof AdapterView)) {
            view.setOnClickListener(null);
        }
        view.setOnTouchListener(null);
    }

    /** The game site's top. */
    protected String getSiteUrl() {
        return "http://" + GameSetting.GAME_DOMAIN;
    }

    /** A page of the game site. */
    protected String getSiteUrl(String path) {
        return getSiteUrl() + path;
    }

    /** The game's first page (URL_HOME on the game site). */
    protected String getStartUrl() {
        return getSiteUrl(GameSetting.URL_HOME);
    }

    /** The site whose cookie carries the game's session (AUTH_DOMAIN). */
    protected String getAuthUrl() {
        return "http://" + GameSetting.AUTH_DOMAIN;
    }

    /** The login page's "from" parameter: this game (GAME_CODE). */
    protected String getFrmId() {
        return GameSetting.GAME_CODE;
    }

    /** Opens the URL in the app that handles it (browser, store); a toast when none can. */
    protected void startOtherApp(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            LogUtil.w("AHG@ debug BaseActivity startOtherApp() : no app for " + url, e);
            Toast.makeText(this, R.string.messageFailedStartOtherApp, Toast.LENGTH_LONG).show();
        }
    }
}
