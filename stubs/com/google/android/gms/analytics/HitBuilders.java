/*
 * Stand-in for the Google Analytics HitBuilders: a hit is a map of its fields.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

	public static class ScreenViewBuilder {

		public Map<String, String> build() {
			Map<String, String> hit = new LinkedHashMap<String, String>();
			// The real builder keeps the hit type under its own parameter key, not under a plain
			// type key.
			hit.put("type", "screenview");
			return hit;
		}
	}

	public static class EventBuilder {

		private Map<String, String> hit = new LinkedHashMap<String, String>();

		public EventBuilder() {
			this.hit.put("type", "event");
		}

		public EventBuilder setCategory(String category) {
			this.hit.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			this.hit.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			this.hit.put("label", label);
			return this;
		}

		public Map<String, String> build() {
			return new LinkedHashMap<String, String>(this.hit);
		}
	}
}
