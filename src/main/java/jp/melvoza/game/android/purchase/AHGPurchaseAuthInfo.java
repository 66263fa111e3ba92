package jp.melvoza.game.android.purchase;

/**
 * The credentials that every purchase server call carries: the sign-in client id and access token,
 * the user's ids and the app's package name. Set through {@link AHGPurchase#setAuthInfo}.
 */
public class AHGPurchaseAuthInfo {

    private final String clientId;
    private final String accessToken;
    private final String asId;
    private final String asUserId;
    private final String packageName;

    public AHGPurchaseAuthInfo(String clientId, String accessToken, String asId, String asUserId, String packageName) {
        this.clientId = clientId;
        this.accessToken = accessToken;
        this.asId = asId;
        this.asUserId = asUserId;
        this.packageName = packageName;
    }

    public String getClientId() {
        return clientId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAsId() {
        return asId;
    }

    public String getAsUserId() {
        return asUserId;
    }

    public String getPackageName() {
        return packageName;
    }
}
