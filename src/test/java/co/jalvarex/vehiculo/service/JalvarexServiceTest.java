package co.jalvarex.vehiculo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;

import co.jalvarex.vehiculo.JalvarexActivity;
import co.jalvarex.vehiculo.JalvarexHost;
import co.jalvarex.vehiculo.R;
import co.jalvarex.vehiculo.base.BaseActivity;

import javax.websocket.Session;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

public class JalvarexServiceTest extends JalvarexHost {

	private ServiceController<JalvarexService> service;

	/** Started as the map screen starts it, once the driver has logged in. */
	private JalvarexService startService() throws Exception {
		// startCommand(0, 1) passes flags 0 and start id 1; the socket registers under the
		// upper-case plate ABC123.
		this.service = Robolectric.buildService(JalvarexService.class, new Intent().putExtra("loginPlaca", "abc123")).create().startCommand(0, 1);
		waitFor(() -> this.server.sockets.containsKey("ABC123"));
		return this.service.get();
	}

	@After
	public void stopService() {
		if (this.service != null) {
			this.service.destroy();
		}
	}

	@Test
	public void serviceRunsInForegroundAndSendsThePosition() throws Exception {
		this.login();
		JalvarexService service = this.startService();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Ver Mapa", notification.actions[0].title);
		this.fix(4.65, -74.05);
		waitFor(() -> this.vehiculo() != null && this.vehiculo().latitud != null);
		assertEquals(4.65, this.vehiculo().latitud, 0);
		assertEquals(-74.05, this.vehiculo().longitud, 0);
	}

	@Test
	public void serviceReconnectsAfterOffAndAfterTheServerIsBack() throws Exception {
		this.login();
		JalvarexService service = this.startService();
		// off and on arrive as CBVACTION broadcasts, the same ones the map screen sends.
		this.app.sendBroadcast(new Intent("CBVACTION").putExtra("off", "true"));
		waitFor(() -> !this.server.sockets.containsKey("ABC123"));
		this.app.sendBroadcast(new Intent("CBVACTION").putExtra("on", "true"));
		waitFor(() -> this.server.sockets.containsKey("ABC123"));

		// Keeping the old session lets the test prove that a new connection was made after the
		// socket server restarts.
		Session before = this.server.sockets.get("ABC123");
		this.server.stopSocket();
		// The service's private connected flag drops when the socket server goes away.
		waitFor(() -> !(Boolean) field(service, "connected"));
		this.server.startSocket();
		waitFor(() -> this.server.sockets.containsKey("ABC123") && this.server.sockets.get("ABC123") != before);
	}

	@Test
	public void passengerRequestReachesTheMapScreen() throws Exception {
		this.login();
		JalvarexActivity activity = this.startMap();
		// The map screen starts first and the driver becomes available (estado 2) before the
		// service connects.
		waitFor(() -> this.vehiculo() != null && this.vehiculo().estado == 2);
		this.startService();
		this.fix(4.65, -74.05);
		waitFor(() -> this.vehiculo().latitud != null);
		// The address is written with <i>, and the analytics log later shows it as AV BOLÍVAR:
		// upper-cased, with the marker replaced.
		post("/solicitud/nueva", "address=Av Bol<i>var # 68-35&city=Bogota&place=Aeropuerto&user=Ana&latitude=4.6&longitude=-74.1&msisdn=3001234567");

		// The service starts the map activity with the request; the test forwards that intent
		// itself to the existing controller.
		waitFor(() -> shadowOf(this.app).peekNextStartedActivity() != null);
		Intent request = shadowOf(this.app).getNextStartedActivity();
		assertEquals(JalvarexActivity.class.getName(), request.getComponent().getClassName());
		this.controller.newIntent(request);
		assertEquals(activity.getString(R.string.notificationMessageDialog), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(shadowOf((Vibrator) this.app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// mp is a static MediaPlayer on BaseActivity; the media info set in the host lets it reach
		// STARTED.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) field(BaseActivity.class, "mp")).getState());
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText().startsWith("Alerta"));
		assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains("Dirección: AV BOLÍVAR # 68-35")));

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "asignada".equals(this.server.solicitudes.get("1").estado));
	}
}
