/*
 * Sends one JSON request to the push server and returns the JSON answer. call adds the game code
 * to the body, signs the request with HTTP Basic from the game key and secret, and writes the body
 * as UTF-8 before it reads the answer. Any status other than 200 becomes a GpNotiException, and so
 * does an I/O failure or an answer that is not JSON. The connection is disconnected whether the
 * call succeeds or fails.
 */
package jp.melvoza.game.common.gpnoti.model;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import jp.melvoza.game.common.gpnoti.GpNoti;
import jp.melvoza.game.common.gpnoti.GpNotiException;

/**
 * One JSON call to the push server (GpNoti's API URL + path), signed in with the game key and
 * secret (HTTP Basic). A status other than 200 is a GpNotiException.
 */
final class Api {

	private Api() {
	}

	static JSONObject call(GpNoti gpNoti, String method, String path, JSONObject body) throws GpNotiException {
		HttpURLConnection connection = null;
		try {
			// This writes into the caller's own JSONObject, so the body object carries gameCode
			// after the call.
			body.put("gameCode", gpNoti.getGameCode());
			connection = (HttpURLConnection) new URL(gpNoti.getApiUrl() + path).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			connection.setRequestProperty("User-Agent", gpNoti.getUserAgent());
			String credentials = gpNoti.getGameKey() + ":" + gpNoti.getGameSecret();
			connection.setRequestProperty("Authorization",
					"Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			// Statuses of 400 and above keep their text in the error stream. A 404, for example,
			// is read from there, and its text goes into the thrown message.
			String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
			if (status != 200) {
				throw new GpNotiException("status " + status + " " + text);
			}
			return new JSONObject(text);
		} catch (IOException | JSONException e) {
			throw new GpNotiException(e.toString(), e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		// A connection with no error body gives a null stream, which is read here as empty text.
		if (in == null) {
			return "";
		}
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads until the stream reports its end. The bytes are decoded once at the end, so a
			// multi-byte UTF-8 character split across 4096-byte chunks stays whole.
			for (int n; (n = stream.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
	}
}
