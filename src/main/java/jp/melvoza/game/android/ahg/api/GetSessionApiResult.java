package jp.melvoza.game.android.ahg.api;

/**
 * The session API's OAuth data for the game site's session. Fields the API leaves out stay ""
 * or 0.
 */
public class GetSessionApiResult {

	private String accessToken = "";
	private String asId = "";
	private long asUserId;
	private long expireDate;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAsId() {
		return asId;
	}

	public void setAsId(String asId) {
		this.asId = asId;
	}

	public long getAsUserId() {
		return asUserId;
	}

	public void setAsUserId(long asUserId) {
		this.asUserId = asUserId;
	}

	/** Epoch milliseconds. */
	public long getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(long expireDate) {
		this.expireDate = expireDate;
	}
}
