/*
 * Holds one user event and posts it to the events path as userId, name and value. save builds a
 * new Event from the server's answer instead of returning this one.
 */
package jp.melvoza.game.common.gpnoti.model;

import org.json.JSONException;
import org.json.JSONObject;

import jp.melvoza.game.common.gpnoti.GpNoti;
import jp.melvoza.game.common.gpnoti.GpNotiException;

/**
 * An event of the user, sent to the push server (POST events).
 */
public class Event {

	private final String userId;
	private final String eventName;
	private final String eventValue;

	public Event(String userId, String eventName, String eventValue) {
		this.userId = userId;
		this.eventName = eventName;
		this.eventValue = eventValue;
	}

	public Event save(GpNoti gpNoti) throws GpNotiException {
		try {
			JSONObject json = Api.call(gpNoti, "POST", "events",
					new JSONObject().put("userId", userId).put("name", eventName).put("value", eventValue));
			// A field missing from the answer becomes an empty string through optString.
			return new Event(json.optString("userId"), json.optString("name"), json.optString("value"));
		} catch (JSONException e) {
			throw new GpNotiException(e.toString(), e);
		}
	}

	public String getEventValue() {
		return eventValue;
	}
}
