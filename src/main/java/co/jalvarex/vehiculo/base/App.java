/*
 * Subclass of Application that, when the process starts, stores the application context in a
 * static field and builds one analytics tracker from a string resource. The two send methods
 * report screen views and events through that tracker, so calling them before onCreate finds a
 * null tracker.
 */
package co.jalvarex.vehiculo.base;

import android.app.Application;
import android.content.Context;

import co.jalvarex.vehiculo.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class App extends Application {

	private static Context context;
	private Tracker tracker;

	@Override
	public void onCreate() {
		super.onCreate();
		App.context = this.getApplicationContext();
		this.tracker = GoogleAnalytics.getInstance(this).newTracker(this.getString(R.string.ga_tracker));
	}

	public static Context getContext() {
		return App.context;
	}

	public void gaSendScreen(String screenName) {
		this.tracker.setScreenName(screenName);
		this.tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public void gaSendEvent(String category, String action, String label) {
		this.tracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.build());
	}
}
