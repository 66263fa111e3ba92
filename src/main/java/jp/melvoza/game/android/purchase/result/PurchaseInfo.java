/*
 * Holds one finished purchase as eight plain strings, filled either all at once by the full
 * constructor or left null by the empty one. Only orderId, sku, price and title have getters,
 * while toString prints all eight for logging.
 */
package jp.melvoza.game.android.purchase.result;

/**
 * A completed coin purchase as the app reports it: the order, the product and its price (digits
 * only, in yen) and title from Google Play.
 */
public class PurchaseInfo {

    private String itemType;
    private String orderId;
    private String sku;
    private String type;
    private String price;
    private String title;
    private String description;
    private String errorMessage;

    /**
     * Every field stays null.
     */
    public PurchaseInfo() {
    }

    public PurchaseInfo(String itemType, String orderId, String sku, String type, String price, String title,
            String description, String errorMessage) {
        this.itemType = itemType;
        this.orderId = orderId;
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.title = title;
        this.description = description;
        this.errorMessage = errorMessage;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        // Includes description, errorMessage, itemType and type, which have no getters, so logs
        // show the whole record.
        return "PurchaseInfo [itemType=" + itemType + ", orderId=" + orderId + ", sku=" + sku + ", type=" + type
                + ", price=" + price + ", title=" + title + ", description=" + description
                + ", errorMessage=" + errorMessage + "]";
    }
}
