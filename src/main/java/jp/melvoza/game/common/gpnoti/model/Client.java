package jp.melvoza.game.common.gpnoti.model;

import org.json.JSONException;
import org.json.JSONObject;

import jp.melvoza.game.common.gpnoti.GpNoti;
import jp.melvoza.game.common.gpnoti.GpNotiException;

/**
 * This device as the push server knows it: registration id, user id, environment, and the game it
 * is registered for. statusCode "200" marks a client that the server accepted.
 */
public class Client {

	private String userId;
	private String registrationId;
	private final Environment environment;
	private String statusCode = "";
	private String gameCode = "";
	private String gameKey = "";

	public Client(String userId, String registrationId, Environment environment) {
		this.userId = userId;
		this.registrationId = registrationId;
		this.environment = environment;
	}

	/** Registers this device (POST clients); returns the client as the server stored it. */
	public Client registDevice(GpNoti gpNoti) throws GpNotiException {
		return accepted(Api.call(gpNoti, "POST", "clients", toJson()));
	}

	/** Sets the user id of this registration (PUT clients/{registrationId}). */
	public Client updateUserId(GpNoti gpNoti) throws GpNotiException {
		return accepted(Api.call(gpNoti, "PUT", "clients/" + registrationId, toJson()));
	}

	private static Client accepted(JSONObject json) {
		Client client = fromJson(json);
		client.statusCode = "200";
		return client;
	}

	public JSONObject toJson() {
		try {
			return new JSONObject().put("userId", userId).put("registrationId", registrationId)
					.put("environment", environment == null ? null : environment.name()).put("os", "android")
					.put("statusCode", statusCode).put("gameCode", gameCode).put("gameKey", gameKey);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Client fromJson(JSONObject json) {
		String environment = json.optString("environment");
		Client client = new Client(json.isNull("userId") ? null : json.optString("userId"),
				json.optString("registrationId"), environment.isEmpty() ? null : Environment.valueOf(environment));
		client.statusCode = json.optString("statusCode");
		client.gameCode = json.optString("gameCode");
		client.gameKey = json.optString("gameKey");
		return client;
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getGameCode() {
		return gameCode;
	}

	public String getGameKey() {
		return gameKey;
	}
}
