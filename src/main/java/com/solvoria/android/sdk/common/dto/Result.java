package com.solvoria.android.sdk.common.dto;

/**
 * The result of a successful login.
 */
public class Result {
}
