package jp.melvoza.game.android.ahg.activity;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A vertical list of sections, each a header view followed by its cells. Subclasses give the
 * sections and cells through the hooks and call draw() once their data is ready; taps and
 * switches reach the game screen through the SideBarEventCallback.
 */
public abstract class BaseSideBarView extends LinearLayout {

	public interface SideBarEventCallback {
		/** A cell was tapped. */
		void clickEvent(int section, int index, View v);

		/** The debug switch that shows the page URL was turned on or off. */
		void switchDebugUrl(boolean isEnabled);
	}

	private SideBarEventCallback sideBarEventCallback = null;

	public BaseSideBarView(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
	}

	protected abstract int getSectionCount();

	protected abstract int getCellCount(int section);

	/** @return the section's header, or null for none */
	protected abstract View getSectionView(int section);

	/** @return the cell, or null to leave it out */
	protected abstract View getCellView(int section, int index);

	/** (Re)builds the list from the hooks. */
	protected void draw() {
		removeAllViews();
		for (int s = 0; s < getSectionCount(); s++) {
			final View header = getSectionView(s);
			if (header != null) {
				addView(header);
			}
			for (int i = 0; i < getCellCount(s); i++) {
				final View cell = getCellView(s, i);
				if (cell != null) {
					addView(cell);
				}
			}
		}
	}

	public void setSideBarEventHandler(SideBarEventCallback callback) {
		this.sideBarEventCallback = callback;
	}

	protected SideBarEventCallback getSideBarEventCallback() {
		return sideBarEventCallback;
	}
}
