package com.solvoria.android.sdk.common;

import android.os.Bundle;

/**
 * The member registration dialog: opens on the registration form (RegisterHookHandler
 * .startRegister) and succeeds when the registration is complete.
 */
public class RegisterDialogFragment extends AbstractOAuthDialogFragment {

    static RegisterDialogFragment newInstance(boolean isResident, long callbackId) {
        return withArguments(new RegisterDialogFragment(), null, callbackId, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            startRegister();
        }
    }

    @Override
    public void finish() {
        notifySuccess();
    }
}
