package com.solvoria.android.sdk.common;

import com.solvoria.android.sdk.common.util.NetworkChecks;

/**
 * The name the sign-in classes use for util.NetworkChecks (isNetworkAvailable, isConnected,
 * isSsoAppAvailable).
 */
final class NetworkChecker extends NetworkChecks {

    private NetworkChecker() {
    }
}
