package com.solvoria.android.sdk.common.dto;

/**
 * The re-auth status: whether the user has re-entered credentials recently enough.
 */
public class ReauthSessionStatus {

    public Boolean isValid;
}
