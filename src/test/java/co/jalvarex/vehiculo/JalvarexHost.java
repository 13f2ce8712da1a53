package co.jalvarex.vehiculo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import co.jalvarex.vehiculo.base.App;
import co.jalvarex.vehiculo.client.JalvarexApiClient;
import co.jalvarex.vehiculo.control.GPSController;
import co.jalvarex.vehiculo.http.JalvarexRestRequest;
import co.jalvarex.vehiculo.preferences.Preference;
import co.jalvarex.vehiculo.preferences.PreferenceFactory;
import co.jalvarex.vehiculo.socket.JalvarexClientEndpointManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import com.sun.net.httpserver.HttpServer;

import dispatch.DispatchServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The app in its host, a fresh process for each test: the app's singletons are dropped, the dispatch stand-in is started on demand. */
@RunWith(RobolectricTestRunner.class)
public abstract class JalvarexHost {

	protected App app;
	protected DispatchServer server;
	protected ActivityController<JalvarexActivity> controller;
	/**
	 * The 503 server set only by maintenance().
	 */
	private HttpServer down;

	@Before
	public void newProcess() throws Exception {
		// Each listed class keeps its singleton in a static field named instance. Nulling it makes
		// the next getInstance build a new one, so no client, token or GPS state carries over
		// between tests.
		for (Class<?> type : new Class<?>[] { PreferenceFactory.class, JalvarexApiClient.class, JalvarexRestRequest.class,
				GPSController.class, JalvarexClientEndpointManager.class }) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		this.app = (App) RuntimeEnvironment.getApplication();
		// Every media source reports a 300 ms duration and no preparation delay, so the app's
		// MediaPlayer can prepare and start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	@After
	public void stopServer() {
		if (this.server != null) {
			this.server.stop();
		}
		if (this.down != null) {
			this.down.stop(0);
		}
	}

	/** The dispatch server down for maintenance: every HTTP call gets 503. */
	protected void maintenance() throws Exception {
		this.server.stop();
		this.server = null;
		this.down = HttpServer.create(new InetSocketAddress(DispatchServer.HOST, DispatchServer.HTTP_PORT), 0);
		this.down.createContext("/", exchange -> {
			// A length of -1 sends the status with no body.
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		this.down.start();
	}

	/** Starts the stand-in and logs jperez in with plate abc123 through the app's client. */
	protected void login() throws Exception {
		this.server = DispatchServer.start();
		JalvarexApiClient.getInstance().login("jperez", "abc123", "taxi123");
	}

	protected JalvarexActivity startMap() {
		// setup() runs create through resume and visible, so onCreate's work is done on return;
		// the controller is kept for newIntent and the lifecycle calls.
		this.controller = Robolectric.buildActivity(JalvarexActivity.class).setup();
		return this.controller.get();
	}

	/** A request of a passenger near the taxi, offered or assigned to ABC123 on the stand-in. */
	protected DispatchServer.Solicitud solicitud(String estado) {
		DispatchServer.Solicitud solicitud = new DispatchServer.Solicitud();
		solicitud.idSolicitud = "77";
		solicitud.direccion = "Cra 7 # 45-10";
		solicitud.ciudad = "Bogotá";
		solicitud.lugar = "Parque";
		solicitud.nombreUsuario = "Ana";
		solicitud.latitud = 4.62;
		solicitud.longitud = -74.07;
		solicitud.msisdn = "3001234567";
		solicitud.estado = estado;
		solicitud.placa = "ABC123";
		// Stored under 77, the id that the tests' intents and lookups use.
		this.server.solicitudes.put(solicitud.idSolicitud, solicitud);
		return solicitud;
	}

	/** The map screen of a driver whose service was recovered from the stand-in. */
	protected JalvarexActivity recovered() throws Exception {
		this.login();
		this.solicitud("asignada");
		JalvarexActivity activity = this.startMap();
		waitFor(() -> activity.findViewById(R.id.finish).isShown());
		return activity;
	}

	/** The stand-in's record of the logged-in taxi, null until it first hears of it. */
	protected DispatchServer.Vehiculo vehiculo() {
		return this.server.vehiculos.get("ABC123");
	}

	protected static GoogleMap map(JalvarexActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** A private field of the target, or a static one where the target is a class. */
	@SuppressWarnings("unchecked")
	protected static <T> T field(Object target, String name) throws Exception {
		// With a Class, the field is read as static and the target given to get is ignored;
		// otherwise only fields declared on the runtime class itself are found, not inherited
		// ones.
		Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(target);
	}

	protected void fix(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// Time and elapsed realtime are filled in so the fix is a complete location.
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) this.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Listeners are called through the main looper, so idling delivers the fix before the
		// caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Preference preference(String name) {
		return PreferenceFactory.getInstance().getPreference(name);
	}

	/** The message of the last alert shown, once one other than a loading dialog shows. */
	protected static String alert() throws Exception {
		String[] message = new String[1];
		waitFor(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				// ProgressDialog extends AlertDialog, so loading dialogs are excluded explicitly;
				// the loop keeps the last match in shown order.
				if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
					message[0] = String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
				}
			}
			return message[0] != null;
		});
		return message[0];
	}

	/** Runs the main looper until the condition holds: the app's tasks and the socket work on other threads. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Each round idles the main looper, checks, then sleeps 50 ms so other threads can
		// progress; assertTrue fails the test after about 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** A form POST to the stand-in, as a passenger's app would send it. */
	protected static void post(String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + DispatchServer.HOST + ":" + DispatchServer.HTTP_PORT + path).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Opening the response stream completes the request; an error status throws here.
		connection.getInputStream().close();
	}
}
