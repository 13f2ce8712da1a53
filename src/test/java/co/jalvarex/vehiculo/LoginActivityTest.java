/*
 * Robolectric tests of the login screen and the way into it. Opening the map without a session
 * redirects to login, and login with stored fields opens the map. Each failure case shows its own
 * alert, the exit button asks before broadcasting shutdown, and screens and events reach the log
 * through the analytics stub.
 */
package co.jalvarex.vehiculo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.EditText;

import co.jalvarex.vehiculo.client.JalvarexApiClient;
import co.jalvarex.vehiculo.preferences.Preference;

import com.google.android.gms.common.ConnectionResult;

import dispatch.DispatchServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class LoginActivityTest extends JalvarexHost {

	@Test
	public void launchWithoutSessionOpensLogin() {
		JalvarexActivity activity = Robolectric.buildActivity(JalvarexActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// With no session the map screen forwards to login, passing the Google Play check result,
		// which is SUCCESS here.
		assertEquals(ConnectionResult.SUCCESS, next.getIntExtra("googlePlayState", -1));
		assertTrue(activity.isFinishing());

		// Any other state, here 2, makes login show a dialog.
		Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("googlePlayState", 2)).setup();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void loginWithTheLastFieldsOpensTheMap() throws Exception {
		this.server = DispatchServer.start();
		// The fields saved in sp-session prefill the form, as the plate check shows.
		Preference session = preference("sp-session");
		session.put("loginUserName", "jperez");
		session.put("loginPlaca", "abc123");
		session.put("loginPassword", "taxi123");
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("abc123", ((EditText) activity.findViewById(R.id.plate)).getText().toString());

		activity.findViewById(R.id.loginButton).performClick();
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(JalvarexActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertNotNull(preference("sp-headers").get("Auth-Token"));
	}

	@Test
	public void loginFailuresShowTheirAlerts() throws Exception {
		this.server = DispatchServer.start();
		assertTrue(this.loginAlert("abc123", "mala").startsWith("Usuario o clave incorrecto"));
		assertTrue(this.loginAlert("xyz789", "taxi123").endsWith("con el vehículo XYZ789."));
		// This opens a session for jperez with abc123, so the next attempt with another plate
		// collides with it.
		JalvarexApiClient.getInstance().login("jperez", "abc123", "taxi123");
		assertTrue(this.loginAlert("abd456", "taxi123").startsWith("El vehiculo que esta ingresando o su nombre de usuario tiene una sesión"));
		this.server.stop();
		this.server = null;
		assertTrue(this.loginAlert("abc123", "taxi123").startsWith("Lo sentimos"));
	}

	private String loginAlert(String plate, String password) throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.user)).setText("jperez");
		((EditText) activity.findViewById(R.id.plate)).setText(plate);
		((EditText) activity.findViewById(R.id.password)).setText(password);
		// Dialogs from earlier attempts are cleared so alert() reads only this attempt's.
		ShadowDialog.reset();
		activity.findViewById(R.id.loginButton).performClick();
		return alert();
	}

	@Test
	public void exitAsksThenShutsDownTheService() {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		activity.findViewById(R.id.exitButton).performClick();
		// The exit click vibrates for 40 ms before asking.
		assertEquals(40, shadowOf((Vibrator) this.app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The negative button keeps the screen open and sends nothing.
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.exitButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent shutdown = shadowOf(this.app).getBroadcastIntents().get(0);
		assertEquals("CBVACTION", shutdown.getAction());
		assertEquals("true", shutdown.getStringExtra("shutdown"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void screensAndEventsGoToTheTracker() throws Exception {
		this.login();
		this.startMap();
		// The analytics stub logs each hit under the Analytics tag as a printed map, so the checks
		// match on its text.
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(hit -> hit.msg.contains("screen=Pantalla de mapa. (JalvarexActivity) {type=screenview}")));
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(hit -> hit.msg.endsWith("label=Aplicación Maximizada}")));
	}
}
