/*
 * Opens the reauthorization web dialog and asks the server whether the current reauth session is
 * still valid. showAuthorizationDialog shows the dialog on the UI thread. When canOpenDialog
 * refuses, it instead fails the callback registered under callbackId with a
 * ConflictAuthorizationException. checkReauth turns the asynchronous status response into a
 * Boolean for the caller's callback.
 */
package com.solvoria.android.sdk.common;

import android.support.v4.app.FragmentManager;

import com.solvoria.android.sdk.common.dto.ReauthSessionStatus;
import com.solvoria.android.sdk.common.exception.SolvoriaException;
import com.solvoria.android.sdk.common.exception.ConflictAuthorizationException;
import com.solvoria.android.sdk.common.http.AsyncResponseListener;
import com.solvoria.android.sdk.common.http.HttpRequestException;
import com.solvoria.android.sdk.common.http.Response;
import com.solvoria.android.sdk.common.util.AmLog;

final class ReauthDialogLogic extends AbstractDialogLogic {

    private static final String TAG = ReauthDialogLogic.class.getSimpleName();

    void showAuthorizationDialog(final FragmentManager fragmentManager, final long callbackId) {
        // canOpenDialog comes from the base class; when it returns false, the pending callback
        // fails at once instead of another dialog being shown.
        if (this.canOpenDialog()) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OAuthWebDialogFragment fragment = OAuthWebDialogFragment.newInstance(callbackId);
                    // Creating and showing the fragment inside the runnable keeps the
                    // FragmentManager transaction on the UI thread.
                    fragment.show(fragmentManager, "dialog_tag");
                }
            });
        } else {
            Solvoria.getInstance().notifyCallbackFailure(callbackId, new ConflictAuthorizationException("Authorization dialog conflicts."));
        }
    }

    /**
     * callback may be null; the request is still sent and its outcome is then dropped.
     */
    void checkReauth(final Solvoria.Callback<Boolean> callback) {
        Solvoria.internalApi().checkReauth(
                new AsyncResponseListener() {
                    @Override
                    public void onSuccess(Object result, Response response) {
                        onReauthStatus((ReauthSessionStatus) result, response);
                    }

                    public void onReauthStatus(ReauthSessionStatus result, Response response) {
                        Boolean boolResult;
                        // A null status counts as not valid, so callers receive false rather than
                        // null.
                        if (result == null) {
                            boolResult = false;
                        } else {
                            boolResult = result.isValid.booleanValue();
                        }
                        if (callback != null) {
                            callback.onSuccess(boolResult);
                        }
                    }

                    @Override
                    public void onFailure(HttpRequestException e) {
                        // HTTP errors are logged and passed on wrapped in SolvoriaException, never
                        // as HttpRequestException.
                        AmLog.d(TAG, e);
                        if (callback != null) {
                            callback.onFailure(new SolvoriaException(e));
                        }
                    }
                });
    }
}
