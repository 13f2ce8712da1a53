package co.jalvarex.vehiculo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import co.jalvarex.vehiculo.control.GPSController;
import co.jalvarex.vehiculo.service.JalvarexService;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import dispatch.DispatchServer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class JalvarexActivityTest extends JalvarexHost {

	private boolean available(int estado) {
		return this.vehiculo() != null && this.vehiculo().estado == estado;
	}

	@Test
	public void mapScreenShowsTheDriverAndStartsTheService() throws Exception {
		this.login();
		JalvarexActivity activity = this.startMap();
		// The info text shows the driver's names and surname as the app received them at login.
		assertEquals("Juan Pérez", ((TextView) activity.findViewById(R.id.infoText)).getText().toString());
		// Marker 0 is always the taxi, titled with the upper-case plate even though login used
		// abc123.
		Marker taxi = map(activity).getMarkers().get(0);
		assertEquals("ABC123", taxi.getTitle());
		assertEquals(4.6097, taxi.getPosition().latitude, 0);
		assertEquals(-74.0817, taxi.getPosition().longitude, 0);
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(JalvarexService.class.getName(), service.getComponent().getClassName());
		// The service receives the plate as typed at login, in lower case.
		assertEquals("abc123", service.getStringExtra("loginPlaca"));
		// The first broadcast turns the socket on and carries the same token the login stored
		// under Auth-Token.
		Intent on = shadowOf(this.app).getBroadcastIntents().get(0);
		assertEquals("true", on.getStringExtra("on"));
		assertEquals(preference("sp-headers").get("Auth-Token"), on.getStringExtra("ntoken"));
		// no service in progress: the driver is marked available
		waitFor(() -> this.available(2));
	}

	@Test
	public void noLocationProviderAsksToTurnOneOn() throws Exception {
		this.login();
		LocationManager locations = (LocationManager) this.app.getSystemService(Context.LOCATION_SERVICE);
		// Disabling both providers is the case that makes the screen ask for location; alert()
		// waits for the first alert that is not a loading dialog.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		this.startMap();
		assertTrue(alert().startsWith("Para el correcto funcionamiento"));
	}

	@Test
	public void activeServiceIsRecovered() throws Exception {
		JalvarexActivity activity = this.recovered();
		// Marker 1 is the passenger of the recovered request, named Ana by solicitud().
		assertEquals("Ana", map(activity).getMarkers().get(1).getTitle());
		// The spoken address is the stored Cra 7 # 45-10 rewritten for speech: Cra becomes
		// carrera, # becomes número, and the dash becomes a comma pause.
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()
				.startsWith("La dirección del servicio es, carrera 7 número 45, 10, lugar de referencia, Parque, en Bogotá"));
		// While a service is in progress, cancel and notify are shown and the availability toggle
		// is hidden.
		assertTrue(activity.findViewById(R.id.cancel).isShown());
		assertTrue(activity.findViewById(R.id.notify).isShown());
		assertFalse(activity.findViewById(R.id.available).isShown());
	}

	@Test
	public void availabilityIsSentAndStored() throws Exception {
		this.login();
		JalvarexActivity activity = this.startMap();
		waitFor(() -> this.available(2));
		ToggleButton available = activity.findViewById(R.id.available);
		available.performClick();
		waitFor(() -> this.available(1) && "false".equals(preference("sp-session").get("status")));
		// The toggle's right-hand compound drawable is swapped for the activity's private
		// _noAvailable drawable, compared by identity.
		assertSame(field(activity, "_noAvailable"), available.getCompoundDrawables()[2]);
	}

	@Test
	public void availabilityFailureFlipsTheToggleBack() throws Exception {
		this.login();
		JalvarexActivity activity = this.startMap();
		waitFor(() -> this.available(2));
		this.server.stop();
		this.server = null;
		ToggleButton available = activity.findViewById(R.id.available);
		available.performClick();
		assertEquals("Error cambiando de estado, intente nuevamente", alert());
		// The click unchecked the toggle and the failed call checks it again, so the view matches
		// the unchanged server state.
		assertTrue(available.isChecked());
	}

	@Test
	public void acceptingARequestShowsTheUser() throws Exception {
		this.login();
		DispatchServer.Solicitud solicitud = this.solicitud("ofrecida");
		JalvarexActivity activity = this.startMap();
		waitFor(() -> this.available(2));
		// Extra 0002 carries the request summary as JSON; the activity answers it with an accept
		// or decline dialog.
		this.controller.newIntent(new Intent().putExtra("0002",
				"{\"idSol\":\"77\",\"address\":\"Cra 7 # 45-10\",\"cityName\":\"Bogotá\",\"placeName\":\"Parque\"}"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> activity.findViewById(R.id.finish).isShown());
		assertEquals("asignada", solicitud.estado);
		assertEquals("Ana", map(activity).getMarkers().get(1).getTitle());
	}

	@Test
	public void finishingTheServiceResetsTheMap() throws Exception {
		JalvarexActivity activity = this.recovered();
		activity.findViewById(R.id.finish).performClick();
		waitFor(() -> "terminada".equals(this.server.solicitudes.get("77").estado) && map(activity).getMarkers().size() == 1);
		assertFalse(activity.findViewById(R.id.finish).isShown());
		assertFalse(((ToggleButton) activity.findViewById(R.id.available)).isChecked());
		// The camera returns to the taxi's starting latitude, not the passenger's 4.62.
		assertEquals(4.6097, map(activity).getCameraPosition().target.latitude, 0);
	}

	@Test
	public void declinedRequestKeepsTheServiceInProgress() throws Exception {
		JalvarexActivity activity = this.recovered();
		this.controller.newIntent(new Intent().putExtra("0002",
				"{\"idSol\":\"78\",\"address\":\"Cll 26 # 68-35\",\"cityName\":\"Bogotá\",\"placeName\":\"Aeropuerto\"}"));
		// Declining the second request, 78, must leave 77 in progress, so finish still ends 77.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		activity.findViewById(R.id.finish).performClick();
		waitFor(() -> "terminada".equals(this.server.solicitudes.get("77").estado));
	}

	@Test
	public void serverErrorsAreShownToTheDriver() throws Exception {
		JalvarexActivity activity = this.recovered();
		// From here every HTTP call gets 503, so both finishing and accepting must show their own
		// error alerts.
		this.maintenance();
		activity.findViewById(R.id.finish).performClick();
		waitFor(() -> "Error terminando servicio, intente nuevamente".equals(alert()));
		// This JSON lacks cityName and placeName, yet the accept path still runs and fails only at
		// the server.
		this.controller.newIntent(new Intent().putExtra("0002", "{\"idSol\":\"78\",\"address\":\"Cll 26 # 68-35\"}"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Error asignando servicio, intente nuevamente".equals(alert()));
	}

	@Test
	public void cancellingSendsTheReasonAndItsReload() throws Exception {
		JalvarexActivity activity = this.recovered();
		activity.findViewById(R.id.cancel).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.cancelNotFound, 0);
		DispatchServer.Solicitud solicitud = this.server.solicitudes.get("77");
		waitFor(() -> "ofrecida".equals(solicitud.estado) && map(activity).getMarkers().size() == 1);
		assertEquals("No encontré al usuario", solicitud.razon);
		assertFalse(activity.findViewById(R.id.cancel).isShown());
	}

	@Test
	public void passengerGetsTheDriversMessage() throws Exception {
		JalvarexActivity activity = this.recovered();
		activity.findViewById(R.id.notify).performClick();
		ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.notifyArrived, 0);
		// Messages are keyed by the passenger's msisdn; the text joins the driver's first name,
		// the plate and the chosen phrase.
		waitFor(() -> this.server.mensajes.containsKey("3001234567"));
		assertEquals("Juan (ABC123) Dice: Ya llegué", this.server.mensajes.get("3001234567").get(0));
	}

	@Test
	public void infoShowsAndSpeaksTheService() throws Exception {
		JalvarexActivity activity = this.recovered();
		activity.findViewById(R.id.info).performClick();
		// The toast and the speech are posted to the main looper, so the looper is idled before
		// reading them.
		shadowOf(Looper.getMainLooper()).idle();
		// The same text goes to the toast and to speech; here the address dash becomes a space
		// rather than a comma.
		String message = "Dirección: carrera 7 número 45 10\nCiudad: Bogotá\nUsuario: Ana";
		assertEquals(message, ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
		assertEquals(message, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	@Test
	public void positionSwitchesTheCamera() throws Exception {
		JalvarexActivity activity = this.recovered();
		GoogleMap map = map(activity);
		// Each click toggles the camera between the passenger (4.62) and the taxi (4.6097).
		activity.findViewById(R.id.position).performClick();
		assertEquals(4.62, map.getCameraPosition().target.latitude, 0);
		activity.findViewById(R.id.position).performClick();
		assertEquals(4.6097, map.getCameraPosition().target.latitude, 0);
	}

	@Test
	public void taxiFollowsTheFixes() throws Exception {
		this.login();
		JalvarexActivity activity = this.startMap();
		// A fix moves marker 0 and centres the camera on it.
		this.fix(4.65, -74.05);
		assertEquals(4.65, map(activity).getMarkers().get(0).getPosition().latitude, 0);
		assertEquals(-74.05, map(activity).getCameraPosition().target.longitude, 0);
		Marker taxi = map(activity).getMarkers().get(0);
		// The activity is destroyed and the looper runs 3 seconds, so a later fix must not reach
		// the old marker.
		this.controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		this.fix(4.7, -74.0);
		// The marker held from before keeps the earlier 4.65.
		assertEquals(4.65, taxi.getPosition().latitude, 0);
	}

	@Test
	public void closeConfirmedStopsGpsAndOpensLogin() throws Exception {
		this.login();
		JalvarexActivity activity = this.startMap();
		waitFor(() -> this.available(2));
		activity.findViewById(R.id.close).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// GPSController's private listenerStarted flag being false shows that closing removed the
		// location listener.
		assertFalse((Boolean) field(GPSController.getInstance(), "listenerStarted"));
		// Broadcast 0 was onCreate's on, so broadcast 1 is the off sent on close.
		assertEquals("true", shadowOf(this.app).getBroadcastIntents().get(1).getStringExtra("off"));
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Closing keeps the Auth-Token, unlike the expired-session case below.
		assertTrue(preference("sp-headers").get("Auth-Token") != null);
	}

	@Test
	public void staleTokenEndsTheSession() throws Exception {
		this.login();
		preference("sp-headers").put("Auth-Token", "vencido");
		JalvarexActivity activity = this.startMap();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertNull(preference("sp-headers").get("Auth-Token"));
		assertNull(preference("sp-headers").get("User-Name"));
		// The 403 arrives on the task's thread, so "off" may be sent before or after onCreate's "on".
		assertTrue(shadowOf(this.app).getBroadcastIntents().stream().anyMatch(intent -> "true".equals(intent.getStringExtra("off"))));
		assertEquals("Su sesión ha expirado, debes iniciar sesión nuevamente.",
				((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
	}
}
