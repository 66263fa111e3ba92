/*
 * Carries the values PurchaseApi turns into one request, copied from an AHGPurchaseAuthInfo. The
 * client id and access token become headers, and the account ids and package name go into the
 * body. The body also takes either a single productId or a list of PurchaseData entries; when the
 * list is non-null it wins and productId is not sent. The auth getters are package-private, so
 * only code in the api package reads them.
 */
package jp.melvoza.game.android.purchase.api;

import java.util.List;

import jp.melvoza.game.android.purchase.AHGPurchaseAuthInfo;

public class PurchaseApiRequest {

    private String clientId;
    private String accessToken;
    private String asId;
    private String asUserId;
    private String packageName;
    private String productId;
    private List<PurchaseData> purchaseDataList;

    /**
     * Leaves every auth field null, so a request built this way has no values for the headers.
     */
    public PurchaseApiRequest() {
    }

    /**
     * Reads the five auth values once; assignments made later on auth do not reach this request.
     */
    public PurchaseApiRequest(AHGPurchaseAuthInfo auth) {
        this.clientId = auth.getClientId();
        this.accessToken = auth.getAccessToken();
        this.asId = auth.getAsId();
        this.asUserId = auth.getAsUserId();
        this.packageName = auth.getPackageName();
    }

    String getClientId() {
        return clientId;
    }

    String getAccessToken() {
        return accessToken;
    }

    String getAsId() {
        return asId;
    }

    String getAsUserId() {
        return asUserId;
    }

    String getPackageName() {
        return packageName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public List<PurchaseData> getPurchaseDataList() {
        return purchaseDataList;
    }

    /**
     * Stores the caller's list reference, so later edits to that list change what is sent.
     */
    public void setPurchaseDataList(List<PurchaseData> purchaseDataList) {
        this.purchaseDataList = purchaseDataList;
    }

    /**
     * PurchaseData is an inner, non-static class and needs an enclosing instance; this method
     * supplies this request.
     */
    public PurchaseData newPurchaseData() {
        return new PurchaseData();
    }

    @Override
    public String toString() {
        // Every field is appended with a leading comma, which gives for example
        // "PurchaseApiRequest [, clientId=null, ..." where a null field prints as null.
        StringBuilder sb = new StringBuilder();
        sb.append("PurchaseApiRequest [");
        sb.append(", clientId=").append(this.clientId);
        sb.append(", accessToken=").append(this.accessToken);
        sb.append(", asId=").append(this.asId);
        sb.append(", asUserId=").append(this.asUserId);
        sb.append(", packageName=").append(this.packageName);
        sb.append(", productId=").append(this.productId);
        if(purchaseDataList != null) {
            for (PurchaseData data : purchaseDataList) {
                sb.append(", purchaseData=").append(data.toString());
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * One store purchase. createBodyJSON writes its four fields under the keys productId,
     * inappDataSignature, inappPurchaseData and securityKey.
     */
    public class PurchaseData {
        private String productId;
        private String inappPurchaseData;
        private String inappDataSignature;
        private String securityKey;

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getInappPurchaseData() {
            return inappPurchaseData;
        }

        public void setInappPurchaseData(String inappPurchaseData) {
            this.inappPurchaseData = inappPurchaseData;
        }

        public String getInappDataSignature() {
            return inappDataSignature;
        }

        public void setInappDataSignature(String inAppDataSignature) {
            this.inappDataSignature = inAppDataSignature;
        }

        public String getSecurityKey() {
            return securityKey;
        }

        public void setSecurityKey(String securityKey) {
            this.securityKey = securityKey;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("PurchaseData [");
            sb.append(", productId=").append(this.productId);
            sb.append(", inappPurchaseData=").append(this.inappPurchaseData);
            sb.append(", inappDataSignature=").append(this.inappDataSignature);
            sb.append(", securityKey=").append(this.securityKey);
            sb.append("]");
            return sb.toString();
        }
    }
}
