package jp.melvoza.game.android.purchase;

/**
 * R を再定義する.
 */
public final class R {
  /**
   * 汎用ID.
   */
  public static final class id {

    /** ビューのID */
    public static final int none = 2131427333;
    /** ビューのID */
    public static final int icon = 2131427330;
  }
}
