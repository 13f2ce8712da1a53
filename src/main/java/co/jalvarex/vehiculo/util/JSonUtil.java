/*
 * Lazily created single holder of one Gson instance, so every caller converts objects to and from
 * JSON through the same Gson.
 */
package co.jalvarex.vehiculo.util;

import com.google.gson.Gson;

public class JSonUtil {

	private static JSonUtil instance;
	private Gson gson = new Gson();

	public static JSonUtil getInstance() {
		if (instance == null) {
			instance = new JSonUtil();
		}
		return instance;
	}

	public <T> T fromJson(String json, Class<T> type) {
		return this.gson.fromJson(json, type);
	}

	public String toJson(Object object) {
		return this.gson.toJson(object);
	}
}
