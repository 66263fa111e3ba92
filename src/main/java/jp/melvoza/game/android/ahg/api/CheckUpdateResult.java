package jp.melvoza.game.android.ahg.api;

/**
 * The native API's answer to the update check: a forced update, an optional one, or none.
 */
public class CheckUpdateResult {

	private final boolean forceUpdate;
	private final boolean showUpdateAlert;
	private final String updateUrl;

	public CheckUpdateResult(boolean forceUpdate, boolean showUpdateAlert, String updateUrl) {
		this.forceUpdate = forceUpdate;
		this.showUpdateAlert = showUpdateAlert;
		this.updateUrl = updateUrl;
	}

	public boolean isForceUpdate() {
		return forceUpdate;
	}

	public boolean isShowUpdateAlert() {
		return showUpdateAlert;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}
}
