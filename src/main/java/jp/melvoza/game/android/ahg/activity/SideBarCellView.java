/*
 * Configures one side bar cell whose role is fixed by setCellType, which reveals the child views
 * for that role: icon and text for menu rows, user rows with a logout button outside production,
 * sound toggles, a volume seek bar or a debug checkbox. Every child is found by id on each call,
 * so the cell's layout must already contain these views before any setter runs. After the type is
 * set, callers fill the cell through the setters: icons, titles, the navigation URL, and listeners
 * for toggles, the checkbox and the seek bar. The cell type and URL are the only state kept
 * between calls.
 */
package jp.melvoza.game.android.ahg.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import jp.melvoza.game.android.ahg.R;
import jp.melvoza.game.android.ahg.manager.BgmVolumeManager;
import jp.melvoza.game.android.ahg.setting.GamePlatformSetting;
import jp.melvoza.game.android.ahg.setting.GameSetting;
import jp.melvoza.game.android.ahg.util.ImageUtil;
import jp.melvoza.game.android.ahg.util.LogUtil;
import jp.melvoza.game.android.ahg.util.SoundEnableUtil;
import jp.melvoza.game.android.ahg.util.Util;

/**
 * サイドバーのセル
 */
public class SideBarCellView extends RelativeLayout {
    /**
     * Holds the address used when the cell is touched, normally built by setUrl; it stays null
     * until set, and being public it can also be assigned directly without the domain prefix.
     */
    public String url = null;

    //初期化時に設定し、それ以外では変更しない
    private SideBarCellType cellType = SideBarCellType.CELL_TYPE_NOT_INITIALIZE;

    /**
     * Chooses which toggle setSwitchAndListener wires; USER_BGM is looked up on the whole cell,
     * the others inside the switch layout.
     */
    public enum SwitchType {
        USER_BGM,
        BGM,
        SE,
        NOTI_SE,
    }

    public enum CheckType {
        DEBUG_URL,
    }

    //セルのタイプ
    public enum SideBarCellType {
        /**
         * Default value, kept until setCellType runs; no case in setCellType changes any view for
         * it.
         */
        CELL_TYPE_NOT_INITIALIZE,
        CELL_TYPE_MENU,//メニュー
        CELL_TYPE_USER,//ユーザー
        CELL_TYPE_SOUND,//音量切り替え
        CELL_TYPE_SEEK,//背景音設定
        CELL_TYPE_DEBUG, //デバッグ用セル
    }

    public SideBarCellView(Context context) {
        super(context);
    }

    public SideBarCellView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBarCellView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * セルのViewの設定
     *
     * @param type セルのタイプ
     */
    public void setCellType(SideBarCellType type) {
        // Stored before the switch, so getCellType returns the type even when no case matches.
        cellType = type;
        switch (type) {
            case CELL_TYPE_MENU:
                findViewById(R.id.sidebarIcon).setVisibility(View.VISIBLE);
                findViewById(R.id.sidebarText).setVisibility(View.VISIBLE);
                break;
            case CELL_TYPE_USER:
                findViewById(R.id.sidebarIcon).setVisibility(View.VISIBLE);
                findViewById(R.id.sidebarText).setVisibility(View.VISIBLE);
                // Outside production the logout button is shown; in production its visibility is
                // left as the layout defines it.
                if (!Util.isProduction()) {
                    findViewById(R.id.sidebarLogoutButton).setVisibility(View.VISIBLE);
                }
                break;
            case CELL_TYPE_SOUND:
                findViewById(R.id.sidebarSwitchLayout).setVisibility(View.VISIBLE);
                // Sets the BGM and SE switches' selected state from the saved enable flags, so
                // they match stored settings when the cell first appears.
                setDefaultSwitchMode();
                break;
            case CELL_TYPE_SEEK:
                findViewById(R.id.sidebarSeekLayout).setVisibility(View.VISIBLE);
                break;
            case CELL_TYPE_DEBUG:
                findViewById(R.id.sidebarDebugLayout).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * セルタイプの取得
     *
     * @return セルタイプ
     */
    public SideBarCellType getCellType() {
        return cellType;
    }

    /**
     * Switchのデフォルトの切り替え
     */
    private void setDefaultSwitchMode() {
        //Bgm初期設定
        findViewById(R.id.sidebarSwitchLayout).findViewById(R.id.sidebarBgmSwitch).setSelected(SoundEnableUtil.getSoundEnable(getContext(), SoundEnableUtil.KEY_BGM));
        //Se初期設定
        findViewById(R.id.sidebarSwitchLayout).findViewById(R.id.sidebarSeSwitch).setSelected(SoundEnableUtil.getSoundEnable(getContext(), SoundEnableUtil.KEY_SE));
    }

    /**
     * アイコンを設定
     *
     * @param resId アイコンのリソースID
     */
    public void setIcon(int resId) {
        // Makes the icon visible whatever the cell type, even if setCellType left it hidden.
        ImageView img = (ImageView) findViewById(R.id.sidebarIcon);
        img.setImageResource(resId);
        img.setVisibility(View.VISIBLE);
    }

    /**
     * ユーザアイコンを設定(画像データ)
     *
     * @param imgData 画像データ
     */
    public void setUserIcon(byte[] imgData) {
        ImageView img = (ImageView) findViewById(R.id.sidebarIcon);
        // A null array throws on imgData.length; data BitmapFactory cannot decode yields null, so
        // the icon is cleared.
        img.setImageBitmap(BitmapFactory.decodeByteArray(imgData, 0, imgData.length));
    }

    /**
     * ユーザーアイコンを設定(Bitmap)
     *
     * @param imgBitmap 画像データ
     */
    public void setUserIcon(Bitmap imgBitmap) {
        // A null bitmap is ignored and the user icon keeps its current state.
        if (imgBitmap != null) {
            int imgWidth = imgBitmap.getWidth();
            int imgHeight = imgBitmap.getHeight();

            Matrix matrix = new Matrix();
            // The scale is 1.5 on both axes, applied over the whole source rectangle, so an 80x80
            // input is meant to come out at 120x120.
            matrix.postScale(1.5f, 1.5f);

            Bitmap resizedBitmap = ImageUtil.createBitmap(imgBitmap, 0, 0, imgWidth, imgHeight, matrix, true);
            // The caller's bitmap is recycled here, so it must not be drawn or reused after this
            // call.
            imgBitmap.recycle();

            // Unlike the byte-array overload, this targets sidebarUserIcon rather than
            // sidebarIcon.
            ImageView img = (ImageView) findViewById(R.id.sidebarUserIcon);
            img.setImageBitmap(resizedBitmap);
            img.setVisibility(View.VISIBLE);
        }
    }

    /**
     * サイドバーに表示するタイトルを設定
     *
     * @param text タイトル
     */
    public void setTitle(String text) {
        // The cast requires the sidebarText view to be a SideBarCustomTextView, or a
        // ClassCastException is thrown.
        SideBarCustomTextView textView = (SideBarCustomTextView) findViewById(R.id.sidebarText);
        textView.setBarText(text);
    }

    /**
     * サイドバーに表示するユーザー名を設定
     *
     * @param text ゲストまたはユーザー名
     */
    public void setUserName(String text) {
        SideBarCustomTextView textView = (SideBarCustomTextView) findViewById(R.id.sidebarUserText);
        textView.setBarText(text);
    }

    /**
     * ログアウトボタンにリスナー設定
     *
     * @param listener イベントリスナー
     */
    public void setLogoutCallback(View.OnClickListener listener) {
        //追加でログアウトボタンの設定
        Button logoutBtn = (Button) findViewById(R.id.sidebarLogoutButton);
        logoutBtn.setOnClickListener(listener);
    }

    /**
     * タッチ時の遷移先URL
     *
     * @return 遷移先URL
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * タッチ時の遷移先URLを設定
     *
     * @param url URL
     */
    public void setUrl(String url) {
        if (!(url.equals(GamePlatformSetting.URL_BUY_COIN) || url.equals(SideBarView.INCENTIVE_WALL_URL))) {
            this.url = "http://" + GameSetting.GAME_DOMAIN + url;
        } else {
            this.url = url;
        }
    }

    /**
     * ON/OFF用のButtonと、そのリスナーを設定
     */
    public void setSwitchAndListener(SwitchType type, View.OnClickListener listener, boolean selected, int visible) {
        // Stays null when the type matches no case, so nothing is changed below.
        View target = null;
        switch (type) {
            case USER_BGM:
                target = findViewById(R.id.sidebarBgmSwitch2);
                break;
            case BGM:
                target = findViewById(R.id.sidebarSwitchLayout).findViewById(R.id.sidebarBgmSwitch);
                break;
            case SE:
                target = findViewById(R.id.sidebarSwitchLayout).findViewById(R.id.sidebarSeSwitch);
                break;
            case NOTI_SE:
                target = findViewById(R.id.sidebarSwitchLayout).findViewById(R.id.sidebarNotificationSeSwitch);
                // For NOTI_SE the blank spacer gets the same visibility as the switch, so both
                // appear or disappear together.
                final View blankView = findViewById(R.id.sidebarSwitchLayout).findViewById(R.id.sidebarBlank);
                if (blankView != null) {
                    blankView.setVisibility(visible);
                }
                break;
            default:
        }
        // The listener, selected state and visibility are applied together, so a later call fully
        // replaces an earlier one.
        if (target != null) {
            target.setOnClickListener(listener);
            target.setSelected(selected);
            target.setVisibility(visible);
        }
    }

    /**
     * ON/OFF用のCheckboxと、そのリスナーを設定
     */
    public void setCheckboxAndListener(CheckType type, CompoundButton.OnCheckedChangeListener listener, boolean checked, int visible) {
        CheckBox target = null;
        switch (type) {
            case DEBUG_URL:
                target = (CheckBox) findViewById(R.id.sidebarDebugLayout).findViewById(R.id.sidebarDebugUrlCheckbox);
                break;
            default:
        }
        if (target != null) {
            // The checked state is set before the new listener is attached, so this initial value
            // does not trigger the new listener.
            target.setChecked(checked);
            target.setOnCheckedChangeListener(listener);
            target.setVisibility(visible);
        }
    }

    /**
     * シークバーとリスナーを設定
     */
    public void setSeekbarAndListener(SeekBar.OnSeekBarChangeListener seekBarChangeListener, int visible) {
        LogUtil.d("AHG@ debug SideBarCellView setSeekbarAndListener() visible = " + visible);
        final View seekBarCell = findViewById(R.id.sidebarSeekLayout);
        final SeekBar seekBar = (SeekBar) seekBarCell.findViewById(R.id.sidebarSoundVolumeSeekBar);
        // The volume is scaled by 100 and truncated by the cast, e.g. 0.357 gives progress 35.
        final int seekValue = (int) (100f * BgmVolumeManager.getInstance().getVolume());
        LogUtil.d("AHG@ debug SideBarCellView setSeekbarAndListener() seekValue = " + seekValue);
        seekBar.setProgress(seekValue);
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        // The bar is enabled on every call, whatever state it had before.
        seekBar.setEnabled(true);
        seekBar.setVisibility(visible);
        // The containing row gets the same visibility as the bar, so hiding it removes the whole
        // row, not just the bar.
        seekBarCell.setVisibility(visible);
    }
}
