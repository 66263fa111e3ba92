/*
 * Builds the registration's device details into one JSON object when it is constructed. save posts
 * that object to the device_tags path, ignores the server's answer and returns the same DeviceTag.
 */
package jp.melvoza.game.common.gpnoti.model;

import org.json.JSONException;
import org.json.JSONObject;

import jp.melvoza.game.common.gpnoti.GpNoti;
import jp.melvoza.game.common.gpnoti.GpNotiException;

/**
 * The device's details for a registration (POST device_tags).
 */
public class DeviceTag {

	private final JSONObject json = new JSONObject();

	public DeviceTag(String registrationId, String device, String os, String language, String timeZone,
			String version, String build) {
		try {
			json.put("registrationId", registrationId).put("device", device).put("os", os)
					.put("language", language).put("timeZone", timeZone).put("version", version).put("build", build);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public DeviceTag save(GpNoti gpNoti) throws GpNotiException {
		// Api.call adds gameCode to this same json object.
		Api.call(gpNoti, "POST", "device_tags", json);
		return this;
	}
}
