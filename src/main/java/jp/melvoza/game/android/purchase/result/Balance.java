package jp.melvoza.game.android.purchase.result;

/**
 * A user's coin account as the purchase server reports it: the balance, its purchased and earned
 * parts, and whether the account is closed or disabled.
 */
public class Balance {

    private final int balance;
    private final int purchasedBalance;
    private final int earnedBalance;
    private final boolean closed;
    private final boolean disabled;

    public Balance(int balance, int purchasedBalance, int earnedBalance, boolean closed, boolean disabled) {
        this.balance = balance;
        this.purchasedBalance = purchasedBalance;
        this.earnedBalance = earnedBalance;
        this.closed = closed;
        this.disabled = disabled;
    }

    public int getBalance() {
        return balance;
    }

    public int getPurchasedBalance() {
        return purchasedBalance;
    }

    public int getEarnedBalance() {
        return earnedBalance;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isDisabled() {
        return disabled;
    }
}
