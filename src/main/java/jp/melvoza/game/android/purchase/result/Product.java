package jp.melvoza.game.android.purchase.result;

import jp.melvoza.game.android.purchase.util.Purchase;

/**
 * A coin product that both the purchase server and Google Play offer at the same price: the number
 * of coins it grants, its price in yen, and the user's unconsumed purchase of it (null if none).
 */
public class Product {

    private final String productId;
    private final int amount;
    private final Integer priceJPY;
    private final Purchase purchase;

    public Product(String productId, int amount, Integer priceJPY, Purchase purchase) {
        this.productId = productId;
        this.amount = amount;
        this.priceJPY = priceJPY;
        this.purchase = purchase;
    }

    public String getProductId() {
        return productId;
    }

    public int getAmount() {
        return amount;
    }

    public Integer getPriceJPY() {
        return priceJPY;
    }

    public Purchase getPurchase() {
        return purchase;
    }
}
