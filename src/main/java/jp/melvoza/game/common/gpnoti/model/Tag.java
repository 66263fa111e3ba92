/*
 * Holds a user's named value and posts it to the tags path. The same toJson and fromJson shapes
 * also serve Preference, which stores each sent tag under its name.
 */
package jp.melvoza.game.common.gpnoti.model;

import org.json.JSONException;
import org.json.JSONObject;

import jp.melvoza.game.common.gpnoti.GpNoti;
import jp.melvoza.game.common.gpnoti.GpNotiException;

/**
 * A named value of the user (a tag), sent to the push server (POST tags).
 */
public class Tag {

	private final String userId;
	private final String tagName;
	private final String tagValue;

	public Tag(String userId, String tagName, String tagValue) {
		this.userId = userId;
		this.tagName = tagName;
		this.tagValue = tagValue;
	}

	public Tag save(GpNoti gpNoti) throws GpNotiException {
		return fromJson(Api.call(gpNoti, "POST", "tags", toJson()));
	}

	public JSONObject toJson() {
		try {
			return new JSONObject().put("userId", userId).put("name", tagName).put("value", tagValue);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Tag fromJson(JSONObject json) {
		// Any field missing from the JSON becomes an empty string here, never null.
		return new Tag(json.optString("userId"), json.optString("name"), json.optString("value"));
	}

	public String getTagName() {
		return tagName;
	}

	public String getTagValue() {
		return tagValue;
	}
}
