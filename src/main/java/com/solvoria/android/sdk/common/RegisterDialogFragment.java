package com.solvoria.android.sdk.common;

import android.os.Bundle;

import com.solvoria.android.sdk.common.dialog.WebDialog;

/**
 * The member registration dialog: opens on the registration form (RegisterHookHandler
 * .startRegister) and succeeds when the registration is complete.
 */
public class RegisterDialogFragment extends AbstractOAuthDialogFragment {

    static RegisterDialogFragment newInstance(boolean isResident, long callbackId) {
        RegisterDialogFragment fragment = new RegisterDialogFragment();
        Bundle args = new Bundle();
        args.putLong("callback_id", callbackId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public WebDialog onCreateWebDialog(Bundle savedInstanceState) {
        return createWebDialog(null, savedInstanceState);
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
