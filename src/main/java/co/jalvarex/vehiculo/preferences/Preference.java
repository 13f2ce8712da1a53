/*
 * Wraps one private SharedPreferences file, named by the caller, holding string values; get gives
 * null for a key that is absent.
 */
package co.jalvarex.vehiculo.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class Preference {

	private SharedPreferences preferences;

	public Preference(String name, Context context) {
		this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public String get(String key) {
		return this.preferences.getString(key, null);
	}

	public void put(String key, String value) {
		// commit writes synchronously, so the value is stored before put returns; remove works the
		// same way.
		this.preferences.edit().putString(key, value).commit();
	}

	public void remove(String key) {
		this.preferences.edit().remove(key).commit();
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> getAll() {
		return (Map<String, String>) this.preferences.getAll();
	}
}
