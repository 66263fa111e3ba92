package com.solvoria.android.sdk.common;

/**
 * The signed-in user's token as the sign-in server issued it. Stored as JSON by LoginDialogLogic.
 */
public class OAuthToken {

    private String accessToken;

    private String refreshToken;

    /** Expiry in epoch milliseconds; 0 when the server gave none. */
    private long expireAt;

    private OAuthToken() {
    }

    public OAuthToken(String accessToken, String refreshToken, long expireAt) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expireAt = expireAt;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isExpired() {
        return expireAt > 0 && System.currentTimeMillis() >= expireAt;
    }

    /**
     * @param expiresIn seconds from now, as the server's expires_in
     * @return the epoch milliseconds of expiry, or 0 for a missing or unreadable value
     */
    public static long computeExpire(String expiresIn) {
        try {
            return System.currentTimeMillis() + Long.parseLong(expiresIn.trim()) * 1000L;
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }
}
