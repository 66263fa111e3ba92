package jp.melvoza.game.android.ahg.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The text of a sidebar cell (sidebarText, sidebarUserText in the sidebar_cell layout).
 */
public class SideBarCustomTextView extends TextView {

	public SideBarCustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the text; null shows nothing. */
	public void setBarText(String text) {
		setText(text == null ? "" : text);
	}
}
