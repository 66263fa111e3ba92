/*
 * Keeps the registered push client and each sent tag as JSON text in the app's private shared
 * preferences, through one shared instance. setContext must run first, because every fetch and
 * save goes through the preferences it opens. Saves write toJson's text with a commit, and fetches
 * parse that text back with fromJson.
 */
package jp.melvoza.game.common.gpnoti;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import jp.melvoza.game.common.gpnoti.model.Client;
import jp.melvoza.game.common.gpnoti.model.Tag;

/**
 * Stores the registered client and the tags sent, as JSON in the app's preferences.
 */
public class Preference {

	private static final Preference instance = new Preference();
	private static final String PREF_NAME = "jp.melvoza.game.common.gpnoti";
	private static final String KEY_CLIENT = "client";
	private static final String KEY_TAG = "tag.";

	/**
	 * Null until setContext, so a fetch or save before it fails.
	 */
	private SharedPreferences pref;

	private Preference() {
	}

	public static Preference getInstance() {
		return instance;
	}

	public void setContext(Context context) {
		pref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/** null when no client is stored. */
	public Client fetchClient() {
		JSONObject json = read(KEY_CLIENT);
		return json == null ? null : Client.fromJson(json);
	}

	public void saveClient(Client client) {
		pref.edit().putString(KEY_CLIENT, client.toJson().toString()).commit();
	}

	/** null when no tag of that name was sent. */
	public Tag fetchTag(String name) {
		// Each tag has its own key, "tag." plus its name, so saving a tag with the same name
		// replaces the earlier one.
		JSONObject json = read(KEY_TAG + name);
		return json == null ? null : Tag.fromJson(json);
	}

	public void saveTag(Tag tag) {
		pref.edit().putString(KEY_TAG + tag.getTagName(), tag.toJson().toString()).commit();
	}

	private JSONObject read(String key) {
		String text = pref.getString(key, null);
		try {
			return text == null ? null : new JSONObject(text);
		} catch (JSONException e) {
			// Stored text that is not valid JSON reads as absent, the same as a missing key.
			return null;
		}
	}
}
