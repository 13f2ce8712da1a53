/*
 * Runs a taxi driver's map screen: it shows the car and the assigned passenger on a Google map,
 * takes new service offers, and reports availability, acceptance, cancellation, completion and
 * messages to the server. onCreate shows this screen only when an Auth-Token is stored and Play
 * Services are ready; otherwise it hands off to LoginActivity. Offers arrive through onNewIntent
 * and are kept in offered; accepting one, or finding an active service at startup, fills sr from
 * the server summary and swaps the availability toggle for the service buttons. Each server call
 * is a new Connection task picked by an integer option, and updates to views from that task go
 * through runOnUiThread. An HTTP 403 from any call except finishing a service with no sr clears
 * the stored token and returns to login.
 */
package co.jalvarex.vehiculo;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import co.jalvarex.vehiculo.base.App;
import co.jalvarex.vehiculo.base.BaseMapActivity;
import co.jalvarex.vehiculo.bean.Conductor;
import co.jalvarex.vehiculo.bean.ResponseBean;
import co.jalvarex.vehiculo.bean.SolicitudResume;
import co.jalvarex.vehiculo.bean.SolicitudServicioResumen;
import co.jalvarex.vehiculo.client.JalvarexApiClient;
import co.jalvarex.vehiculo.control.GPSController;
import co.jalvarex.vehiculo.listener.GPSListener;
import co.jalvarex.vehiculo.preferences.Preference;
import co.jalvarex.vehiculo.preferences.PreferenceFactory;
import co.jalvarex.vehiculo.service.JalvarexService;
import co.jalvarex.vehiculo.util.IConstants;
import co.jalvarex.vehiculo.util.JSonUtil;
import co.jalvarex.vehiculo.util.Util;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;

/**
 * The back button is disabled by an empty onBackPressed, so the minimize and close buttons are the
 * only ways to leave this screen, and this class is also the listener for the offer dialog and for
 * GPS fixes.
 */
@SuppressLint("DefaultLocale")
public class JalvarexActivity extends BaseMapActivity implements
		DialogInterface.OnClickListener, GPSListener {
	/**
	 * One service request. Offers from onNewIntent fill only id, address, city and reference,
	 * while the server summary from cases 1 and 3 also fills userName, the coordinates and msisdn.
	 */
	class ServiceReceived {
		String id;
		String address;
		String reference;
		String city;
		String userName;
		Double latitude;
		Double longitude;
		String msisdn;
	}

	private Button finish;
	private Button position;
	private Button cancel;
	private Button notify;
	private ToggleButton available;
	private TextView infoText;
	private ImageView close;
	private ImageView minimize;
	private ImageView info;
	private Drawable _available;
	private Drawable _noAvailable;
	/**
	 * The service assigned to this driver, or null until case 3 or case 1 gets a "200" answer. The
	 * info, notify, cancel and finish paths all read it, and nothing shown here sets it back to
	 * null.
	 */
	private ServiceReceived sr;
	/**
	 * The request last offered to the driver; it replaces sr only once the server assigns it.
	 */
	private ServiceReceived offered;
	/**
	 * Created only in the logged-in branch of onCreate, so onDestroy uses its nullness to tell
	 * whether this activity registered as a GPS listener.
	 */
	private Marker taxiMarker;
	/**
	 * Exists only while a service is shown on the map; the position button and locationChanged
	 * check it for null, and resetMap removes it.
	 */
	private Marker userMarker;
	private Conductor conductor;
	/**
	 * Duration value handed to showToast for the info message and the session-expiry notice.
	 */
	private int toastDelay = 10000;
	private Preference headerPrefs;
	private Preference sessionPreference;
	/**
	 * Timestamps for analytics events, with an English locale and a fixed day-first pattern.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss",
			Locale.ENGLISH);
	private TextToSpeech tts;
	/**
	 * True while the camera follows the taxi; the position button flips it, and locationChanged
	 * reads it to pick the camera target.
	 */
	private boolean taxiInCenter = true;
	/**
	 * Last GPS fix. It stays 0.0 until the first locationChanged call and is sent with
	 * cancellations and analytics events.
	 */
	private double lastLatitude;
	private double lastLongitude;

	@SuppressLint("DefaultLocale")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_jalvarex);

		// Two separate preference stores: the session store holds status, loginPlaca and
		// driverObject, and the header store holds Auth-Token and User-Name.
		this.sessionPreference = PreferenceFactory.getInstance().getPreference(
				"sp-session");
		this.headerPrefs = PreferenceFactory.getInstance().getPreference(
				"sp-headers");

		// Availability saved by case 0 as "true" or "false"; on the first run it is null and the
		// toggle below defaults to checked.
		String status = this.sessionPreference.get("status");

		// Chequeo de play services
		int googlePlayServicesState = googlePlayServicesState();

		// Both checks must pass; otherwise showLogin passes the Play Services state on to
		// LoginActivity and finishes this activity.
		if (this.isUserLoggedIn() && googlePlayServicesState == ConnectionResult.SUCCESS) {
			// With no location provider on, the driver is alerted and prompted, but setup still
			// continues.
			if (!GPSController.getInstance().someProviderEnabled()) {
				this.vibrate();
				this.providerDialog();
			}

			this.available = this.findViewById(R.id.available);
			this.available.setChecked(status != null ? Boolean
					.parseBoolean(status) : true);
			this.finish = this.findViewById(R.id.finish);
			this.position = this.findViewById(R.id.position);
			this.notify = this.findViewById(R.id.notify);
			this.cancel = this.findViewById(R.id.cancel);
			this.infoText = this.findViewById(R.id.infoText);
			this.minimize = this.findViewById(R.id.minimize);
			this.close = this.findViewById(R.id.close);
			this.info = this.findViewById(R.id.info);
			this._available = this.getResources().getDrawable(
					R.drawable.available);
			this._noAvailable = this.getResources().getDrawable(
					R.drawable.noavailable);
			
			// Must run after the views are looked up, because the popup menus are anchored to the
			// cancel and notify buttons.
			this.configureButtons();

			GPSController.getInstance().addListener(this);
			GPSController.getInstance().startListener();

			this.loadGoogleMaps();
			// The marker's label is the plate from the login session in upper case.
			this.taxiMarker = this.newMarker(R.drawable.taxi_icon, this.sessionPreference.get("loginPlaca").toUpperCase());
			// The driver profile stored as JSON at login; its first and last names fill infoText
			// whenever no service is shown.
			this.conductor = JSonUtil.getInstance().fromJson(
					this.sessionPreference.get("driverObject"),
					Conductor.class);
			this.infoText.setText(this.conductor.getNombres() + " "
					+ this.conductor.getApellidos());
			// Syncs the toggle icon with the restored status before any server call.
			this.changeAvailableIcon();
			this.startTts();
			// Asks the server whether a service is already assigned; if none is, case 3 marks the
			// driver available and runs case 0.
			new Connection().execute(3);
			// Starts JalvarexService with the driver JSON, the token and the plate as intent
			// extras.
			this.startNotificationService();
			this.sendAuthTokenToService();
			((App) this.getApplication())
					.gaSendScreen("Pantalla de mapa. (JalvarexActivity)");
		} else {
			this.showLogin(googlePlayServicesState);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Analytics failures are caught and dropped so they never interrupt the lifecycle
		// callback; onResume does the same.
		try {
			((App) getApplication())
					.gaSendEvent(
							"Evento en aplicación",
							"Actividad minimizada por ["
									+ this.sessionPreference
											.get("loginPlaca")
									+ "] - "
									+ this.sdf.format(new Date()),
							"Aplicación Minimizada ");
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			((App) getApplication())
					.gaSendEvent(
							"Evento en aplicación",
							"Actividad maximizada por ["
									+ this.sessionPreference
											.get("loginPlaca")
									+ "] - "
									+ this.sdf.format(new Date()),
							"Aplicación Maximizada");
		} catch (Exception e) {
		}
	}

	private void startTts() {
		try {
			// The engine reports readiness through onInit, so speak before then may not be heard;
			// speak checks only that tts is not null.
			this.tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					if (status == TextToSpeech.SUCCESS) {
						int result = TextToSpeech.LANG_COUNTRY_AVAILABLE;

						if (result == TextToSpeech.LANG_MISSING_DATA
								|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
							Toast.makeText(JalvarexActivity.this.getApplication(),
									"No hay soporte para jalvarex-voz", Toast.LENGTH_LONG).show();
						}
					}
				}
			});

			// 0.8 is 80 percent of the normal speaking rate.
			this.tts.setSpeechRate(0.8f);
		} catch (Exception ex) {
			// If construction fails, tts stays null and every speak and stopSpeak call becomes a
			// no-op.
			ex.printStackTrace();
		}
	}

	private void speak(String message) {
		// QUEUE_ADD appends to whatever is already queued instead of cutting it off.
		if (this.tts != null)
			this.tts.speak(message, TextToSpeech.QUEUE_ADD, null);
	}

	private void speak(String address, String reference, String city) {
		try {
			// Lowercasing first lets the abbreviation replacements match regardless of case. For
			// example, "CRA 7 # 45-10" becomes "cra 7 # 45, 10", then "cra 7 número 45, 10", then
			// "carrera 7 número 45, 10".
			address = address.toLowerCase();
			address = address.replace("-", ", ");
			address = address.replace("#", "número");
			address = address.replace("cra", "carrera");
			address = address.replace("kra", "carrera");
			address = address.replace("cll", "calle");

			// The reference is included only when it is non-null and non-empty; otherwise a bare
			// comma keeps the pause before the city.
			String toSpeech = "La dirección del servicio es, " + address
					+ ((reference != null && !reference.equals("")) ? ", lugar de referencia, "
							+ reference
							: ",") + ", en " + city;

			// The whole sentence is doubled after "Repito" so the driver hears the address twice.
			toSpeech = toSpeech + ", Repito, " + toSpeech;

			this.speak(toSpeech);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void stopSpeak() {
		// Drops the current utterance and everything queued; it is called before cancel, finish
		// and close so an address is not still being read.
		if (this.tts != null)
			this.tts.stop();
	}

	// Chequea si el usuario ya se autenticó
	private boolean isUserLoggedIn() {
		// Login state is only whether an Auth-Token is stored; closeSession(true) removes it.
		return this.headerPrefs.get("Auth-Token") != null;
	}

	// Inicia el servicio de notificaciones
	private void startNotificationService() {
		// The service gets its own copies of the driver JSON, token and plate as extras instead of
		// reading the preferences.
		Intent i = new Intent(this, JalvarexService.class);
		i.putExtra("driverObject", this.sessionPreference.get("driverObject"));
		i.putExtra("Auth-Token", this.headerPrefs.get("Auth-Token"));
		i.putExtra("loginPlaca", this.sessionPreference.get("loginPlaca"));
		this.startService(i);
	}

	// Muestra la ventana de autenticación del usuario
	private void showLogin(int googlePlayState) {
		Intent intent = new Intent(this, LoginActivity.class);

		// NEW_TASK is set because this activity is finished right after starting the login screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("googlePlayState", googlePlayState);

		startActivity(intent);

		// Runs the overridden finish, which also shuts down text-to-speech.
		this.finish();
	}

	// Deshabilita el botón atrás
	@Override
	public void onBackPressed() {
	}

	/**
	 * The command extra name comes from IConstants.NOTIFY_COMMAND_PREFIX, and each new offer
	 * replaces offered even if the previous one was never answered.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Extra "0002" carries a SolicitudResume as JSON; any other intent is ignored. Only id,
		// address, city and reference are set here, and latitude, longitude, userName and msisdn
		// stay null; sr is replaced only by the server summary once the request is accepted.
		String message = intent.getStringExtra(IConstants.NOTIFY_COMMAND_PREFIX);

		if (message != null) {
			// Asigna el servicio recibido
			this.offered = new ServiceReceived();

			// Parsing the extra comes first, and only the id is read outside the try below, so a
			// payload whose getters throw still gets an id.
			SolicitudResume resume = JSonUtil.getInstance().fromJson(message,
					SolicitudResume.class);

			this.offered.id = resume.getIdSol();

			// Failures in these getters are swallowed, leaving the affected fields null.
			try {
				this.offered.address = resume.getAddress();
				this.offered.city = resume.getCityName();
				this.offered.reference = resume.getPlaceName();
			} catch (Exception e) {
			}

			// A null or empty address becomes ""; otherwise it is uppercased with the Spanish
			// locale and passed through Util.replaceVocals.
			this.offered.address = (this.offered.address != null && !this.offered.address
					.equals("")) ? Util.replaceVocals(this.offered.address
					.toUpperCase(IConstants.ESP_LOCALE)) : "";

			// This activity is the dialog listener, so the positive button reaches
			// onClick(DialogInterface, int), which starts case 1.
			this.showDialog(this.getString(R.string.notificationMessageDialog),
					this);
			this.vibrate();
			this.playSound(R.raw.notification);
			this.speak("Alerta, un usuario cerca a su posición desea un servicio de taxi");

			try {
				((App) this.getApplication())
						.gaSendEvent(
								"Notificaciones",
								"Solicitud a ["
										+ this.sessionPreference.get(
												"loginPlaca").toUpperCase() + "] - "
										+ ((this.offered != null) ? "Dirección: " + this.offered.address : "Null address") + " - "
										+ this.sdf.format(new Date()),
								"Solicitud de servicio");
			} catch (Exception e) {
			}
		}
	}

	// Configura los botones de la aplicación
	private void configureButtons() {
		// Both popups are built once here and shown by the matching button clicks.
		final PopupMenu popupMenuCancel = new PopupMenu(this, this.cancel);
		popupMenuCancel.getMenuInflater().inflate(R.menu.cancel, popupMenuCancel.getMenu());

		final PopupMenu popupMenuNotify = new PopupMenu(this, this.notify);
		popupMenuNotify.getMenuInflater().inflate(R.menu.notify, popupMenuNotify.getMenu());

		popupMenuCancel.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				JalvarexActivity.this.stopSpeak();
				// The item title is the cancellation reason, and its numeric shortcut, as a
				// string, is the code that case 4 parses with Integer.parseInt.
				new Connection().execute(4, item.getTitle(), String.valueOf(item.getNumericShortcut()));
				return true;
			}
		});

		popupMenuNotify.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The message reads "first names (PLATE) Dice: item title", and case 5 sends it to
				// sr.msisdn.
				new Connection().execute(5, JalvarexActivity.this.conductor.getNombres()
						+ " (" + JalvarexActivity.this.sessionPreference.get("loginPlaca").toUpperCase()
						+ ") Dice: " + item.getTitle());
				return true;
			}
		});

		// Evento de click del botón notificar
		this.notify.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupMenuNotify.show();
			}
		});

		// Evento de click del botón posición
		this.position.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Works only while both markers exist. With taxiInCenter true it centers on the
				// passenger and sets the flag false, so later GPS fixes keep the camera on the
				// passenger until the next press.
				if (JalvarexActivity.this.taxiMarker != null
						&& JalvarexActivity.this.userMarker != null) {
					JalvarexActivity.this
							.centerMap(JalvarexActivity.this.taxiInCenter ? JalvarexActivity.this.userMarker
									.getPosition() : JalvarexActivity.this.taxiMarker.getPosition());
					JalvarexActivity.this.taxiInCenter = !JalvarexActivity.this.taxiInCenter;
				}
			}
		});

		// Evento de click del botón disponible
		this.available.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The ToggleButton has already flipped its checked state before this runs, so
					// the icon and the request in case 0 both use the new value; case 0 flips it
					// back on any failure but a 403.
					JalvarexActivity.this.changeAvailableIcon();
					new Connection().execute(0);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		// Evento de click del botón terminar
		this.finish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JalvarexActivity.this.stopSpeak();
				// The service buttons are hidden and the toggle is unchecked right away, before
				// the server answers, whatever case 2 returns.
				new Connection().execute(2);
				JalvarexActivity.this.hideButtons();
			}
		});

		// Evento de click del botón minimizar
		this.minimize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Moves the whole task to the back without finishing this activity, so GPS
				// listening and the rest of its state stay alive.
				JalvarexActivity.this.moveTaskToBack(true);
			}
		});

		// Evento de click del botón cerrar
		this.close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				JalvarexActivity.this.buttonVibrate();
				JalvarexActivity
						.this
						.showConfirmDialog(
								"Si cierra esta ventana dejará de recibir servicios, "
										+ "Seguro desea cerrar esta ventana ?.\nNOTA: Si "
										+ "desea minimizar esta aplicación, debe presionar el " +
										"botón minimizar que está al lado del botón cerrar. "
										,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Only the positive button acts: GPS updates stop, speech
										// stops, and closeSession(false) signs out of the service
										// while keeping the stored token.
										if (DialogInterface.BUTTON_POSITIVE == which) {
											GPSController.getInstance()
													.removeListener(
															JalvarexActivity.this);
											GPSController.getInstance()
													.stopListener();
											JalvarexActivity.this.stopSpeak();
											JalvarexActivity.this.closeSession(false);
										}
									}
								});
			}
		});

		// Evento de click del botón cancelar servicio
		this.cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupMenuCancel.show();
			}
		});

		// Evento de click del botón de información
		this.info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Uses the same spoken-address substitutions as speak, except that "-" becomes a
				// space; the result is both shown in a toast and spoken.
				String address = JalvarexActivity.this.sr.address.toLowerCase();
				address = address.replace("-", " ");
				address = address.replace("#", "número");
				address = address.replace("cra", "carrera");
				address = address.replace("kra", "carrera");
				address = address.replace("cll", "calle");

				String message = "Dirección: " + address + "\nCiudad: " + JalvarexActivity.this.sr.city
						+  "\nUsuario: " + JalvarexActivity.this.sr.userName;

				JalvarexActivity.this.showToast(message, JalvarexActivity.this.toastDelay);
				JalvarexActivity.this.speak(message);
			}
		});
	}

	// Envia el token de autenticación al servicio
	private void sendAuthTokenToService() {
		// The map reaches the service through broadcastToService; "on" carries the text "true".
		Map<String, String> extras = new HashMap<String, String>();
		extras.put("ntoken", this.headerPrefs.get("Auth-Token"));
		extras.put("on", String.valueOf(Boolean.TRUE));
		this.broadcastToService(extras);
	}

	/**
	 * With forbidden true, the token and user name are removed so isUserLoggedIn fails on the next
	 * launch. In both cases the service gets "off"="true", and showLogin finishes this activity.
	 */
	private void closeSession(boolean forbidden) {
		if (forbidden) {
			this.headerPrefs.remove("Auth-Token");
			this.headerPrefs.remove("User-Name");
			this.showToast(
					"Su sesión ha expirado, debes iniciar sesión nuevamente.",
					JalvarexActivity.this.toastDelay);
		}

		Map<String, String> extras = new HashMap<String, String>();
		extras.put("off", String.valueOf(Boolean.TRUE));
		this.broadcastToService(extras);
		this.showLogin(this.googlePlayServicesState());
	}

	// Reemplaza el icono del botón disponible
	private void changeAvailableIcon() {
		// The icon goes in the right-hand drawable slot and follows isChecked.
		this.available.setCompoundDrawablesWithIntrinsicBounds(null, null,
				this.available.isChecked() ? this._available
						: this._noAvailable, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.jalvarex, menu);
		return true;
	}

	// Reinica el mapa para un nuevo servicio
	private void resetMap() {
		// Centers on the taxi and drops the passenger marker, so the position button stops
		// toggling and locationChanged follows the taxi again.
		if (this.taxiMarker != null)
			this.centerMap(this.taxiMarker.getPosition());

		if (this.userMarker != null) {
			this.userMarker.remove();
			this.userMarker = null;
		}
	}

	// Aceptar servicio
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only the positive button acts, and the null check keeps case 1 from running without an
		// offer.
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			if (this.offered != null)
				new Connection().execute(1);
			break;
		}
	}

	// Muestra los botones de la aplicación
	private void showButtons() {
		// Every caller shown here already runs on the UI thread, where runOnUiThread runs the
		// block at once.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (JalvarexActivity.this.sr != null) {
					// Shows "ADDRESS - REFERENCE" in upper case, leaving out the separator when
					// there is no reference.
					JalvarexActivity.this.infoText
							.setText((JalvarexActivity.this.sr.address + ((JalvarexActivity.this.sr.reference != null && !JalvarexActivity.this.sr.reference
									.equals("")) ? " - "
									+ JalvarexActivity.this.sr.reference
									: "")).toUpperCase());
					// The selected state is what a marquee TextView needs to scroll long text.
					JalvarexActivity.this.infoText.setSelected(true);
				}

				JalvarexActivity.this.cancel.setVisibility(View.VISIBLE);

				// Messaging the passenger is offered only when the service has non-zero
				// coordinates.
				JalvarexActivity.this.notify.setVisibility((JalvarexActivity.this.sr != null
						&& JalvarexActivity.this.sr.latitude != 0
						&& JalvarexActivity.this.sr.longitude != 0) ?
								View.VISIBLE :
									View.GONE);

				JalvarexActivity.this.position.setVisibility(View.VISIBLE);
				JalvarexActivity.this.finish.setVisibility(View.VISIBLE);
				JalvarexActivity.this.info.setVisibility(View.VISIBLE);
				// The availability toggle is hidden while a service is active.
				JalvarexActivity.this.available.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Used after finishing a service, so the driver is left unavailable; cancelling uses
	 * hideButtons(true) instead.
	 */
	private void hideButtons() {
		this.hideButtons(false);
	}

	// Oculta los botones de la aplicación
	private void hideButtons(final boolean avail) {
		// This runs on the UI thread because case 2 calls hideButtons from the background task.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The driver's name is restored only when a service was shown; sr itself is kept.
				if (JalvarexActivity.this.sr != null)
					JalvarexActivity.this.infoText
							.setText(JalvarexActivity.this.conductor.getNombres()
									+ " "
									+ JalvarexActivity.this.conductor.getApellidos());

				JalvarexActivity.this.cancel.setVisibility(View.GONE);
				JalvarexActivity.this.notify.setVisibility(View.GONE);
				JalvarexActivity.this.position.setVisibility(View.GONE);
				JalvarexActivity.this.finish.setVisibility(View.GONE);
				JalvarexActivity.this.info.setVisibility(View.GONE);
				JalvarexActivity.this.available.setVisibility(View.VISIBLE);
				// setChecked does not fire the toggle's click listener, so the server is not told;
				// only the icon follows.
				JalvarexActivity.this.available.setChecked(avail);
				JalvarexActivity.this.changeAvailableIcon();
			}
		});
	}

	// Implementación de GPSListener
	@Override
	public void locationChanged(double lat, double lon) {
		// Every fix is stored for later API calls and events, and the camera follows the taxi
		// unless the driver has switched it to an existing passenger marker.
		this.lastLatitude = lat;
		this.lastLongitude = lon;
		LatLng latLong = new LatLng(lat, lon);
		this.taxiMarker.setPosition(latLong);
		this.googleMaps.animateCamera(CameraUpdateFactory.newLatLngZoom(
				this.taxiInCenter || this.userMarker == null ? latLong : this.userMarker.getPosition(), ZOOM));
	}

	@Override
	protected void onDestroy() {
		// finish also shuts tts down, so after a finish this may run a second time on the same
		// engine.
		if (this.tts != null) {
			this.tts.stop();
			this.tts.shutdown();
		}

		// Only the screen of a logged-in driver listens to the GPS.
		if (this.taxiMarker != null)
			GPSController.getInstance().removeListener(this);

		super.onDestroy();
	}

	@Override
	public void finish() {
		// Every path that closes this screen through showLogin goes through here.
		if (this.tts != null) {
			this.tts.stop();
			this.tts.shutdown();
		}

		super.finish();
	}

	// Tarea asincrona para realizar conexiones con la api
	class Connection extends AsyncTask<Object, Void, Void> {
		/**
		 * The last API answer, kept so the analytics event can report its code even when it was
		 * not "200".
		 */
		private ResponseBean response;

		/**
		 * params[0] picks the action: 0 availability, 1 accept offered, 2 finish sr, 3 check
		 * active service, 4 cancel (reason title, code string), 5 message passenger (text). Each
		 * case runs showLoading, then hideLoading after its try, so the loader clears on failure
		 * too. An AsyncTask instance can run only once, so every action creates a new Connection.
		 */
		@Override
		protected Void doInBackground(Object... params) {
			Integer option = (Integer) params[0];

			switch (option) {
			case 3: // Chequeo de servicio activo
				try {
					JalvarexActivity.this.showLoading("Chequeando...");
					this.response = JalvarexApiClient.getInstance().checkActiveService();

					// A "200" code means the server still has a service assigned; its content is
					// the same summary type that case 1 uses.
					if (this.response != null && IConstants.SERVICE_RESPONSE_OK.equals(this.response.getCodigo())) {
						SolicitudServicioResumen solRes = (SolicitudServicioResumen) this.response.getContent();

						JalvarexActivity.this.sr = new ServiceReceived();
						JalvarexActivity.this.sr.id = solRes.getIdSolicitud();
						JalvarexActivity.this.sr.address = solRes.getDireccion();
						JalvarexActivity.this.sr.city = solRes.getCiudad();
						JalvarexActivity.this.sr.reference = solRes.getLugar();
						JalvarexActivity.this.sr.userName = solRes.getNombreUsuario();
						JalvarexActivity.this.sr.latitude = solRes.getLatitud();
						JalvarexActivity.this.sr.longitude = solRes.getLongitud();
						JalvarexActivity.this.sr.msisdn = solRes.getMsisdn();

						// The marker, speech and buttons touch views, so they are posted to the UI
						// thread after sr is filled on this background thread.
						JalvarexActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								JalvarexActivity.this.userMarker = JalvarexActivity.this.newMarker(
										R.drawable.user_icon, JalvarexActivity.this.sr.userName,
										new LatLng(JalvarexActivity.this.sr.latitude, JalvarexActivity.this.sr.longitude));

								JalvarexActivity.this
										.speak(JalvarexActivity.this.sr.address,
												JalvarexActivity.this.sr.reference,
												JalvarexActivity.this.sr.city);
								JalvarexActivity.this.showButtons();
							}
						});

						try {
							((App) JalvarexActivity.this.getApplication())
									.gaSendEvent(
											"Chequeos",
											"Recuperada por ["
													+ JalvarexActivity.this.sessionPreference.get("loginPlaca").toUpperCase() + "] - "
													+ "Solicitud de servicio: "
													+ ((JalvarexActivity.this.sr != null) ? "Direcci\ufffdn: "
															+ JalvarexActivity.this.sr.address + ", Ciudad: "
															+ JalvarexActivity.this.sr.city + ", Usuario: " + JalvarexActivity.this.sr.userName
															: "Null address")
													+ " - Server: "
													+ (this.response != null ? this.response.getCodigo() : "Null response")
													+ " - LL: [" + JalvarexActivity.this.lastLatitude + ", " + JalvarexActivity.this.lastLongitude + "] - "
													+ JalvarexActivity.this.sdf.format(new Date()),
											"Solicitud Recuperada");
						} catch (Exception e) {
						}
					} else {
						// With no active service, the driver is forced to available and case 0
						// reports it, so the server and the toggle agree.
						JalvarexActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								JalvarexActivity.this.available.setChecked(true);
								JalvarexActivity.this.changeAvailableIcon();
								new Connection().execute(0);
							}
						});
					}
				} catch (Exception ex) {
					// A 403 ends the session; any other failure is only printed, with no alert and
					// no availability update.
					if (ex instanceof HttpResponseException) {
						if (((HttpResponseException) ex).getStatusCode() == HttpStatus.SC_FORBIDDEN)
							JalvarexActivity.this.closeSession(true);
					}
					ex.printStackTrace();
				}

				JalvarexActivity.this.hideLoading();
				break;
			case 0: // Cambio de estado
				try {
					JalvarexActivity.this.showLoading("Cambiando estado...");
					// The toggle already holds the new value from the click, or true when case 3
					// set it, and that value is sent.
					JalvarexApiClient.getInstance().available(JalvarexActivity.this.available.isChecked());
					// Saved only after the server call returns, so onCreate restores the last
					// state the server accepted.
					JalvarexActivity.this.sessionPreference.put("status",
							String.valueOf(JalvarexActivity.this.available.isChecked()));

					try {
						((App) JalvarexActivity.this.getApplication())
								.gaSendEvent(
										"Cambio de estado",
										"Cambio por ["
												+ JalvarexActivity.this.sessionPreference.get("loginPlaca").toUpperCase() + "] - "
												+ "Estado: "
												+ (JalvarexActivity.this.available.isChecked() ? "Disponible" : "Ocupado")
												+ " - LL: [" + JalvarexActivity.this.lastLatitude + ", " + JalvarexActivity.this.lastLongitude + "] - "
												+ JalvarexActivity.this.sdf.format(new Date()),
										"Cambio de estado");
					} catch (Exception e) {
					}
				} catch (Exception e) {
					// A 403 ends the session; any other failure reverts the toggle and alerts.
					if (e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() == HttpStatus.SC_FORBIDDEN) {
						JalvarexActivity.this.closeSession(true);
					} else {
						JalvarexActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								JalvarexActivity.this.available.setChecked(!JalvarexActivity.this.available.isChecked());
								JalvarexActivity.this.changeAvailableIcon();
							}
						});
						JalvarexActivity.this
								.alert("Error cambiando de estado, intente nuevamente");
					}
					
					e.printStackTrace();
				}

				JalvarexActivity.this.hideLoading();
				break;
			case 1: // Aceptar servicio
				try {
					JalvarexActivity.this.showLoading("Asignando servicio...");
					// If acceptance does not return "200", sr is left as it was and no buttons
					// appear, but the analytics event below is still sent.
					this.response = JalvarexApiClient.getInstance().acceptService(JalvarexActivity.this.offered.id);

					// sr is rebuilt from the server summary rather than from offered, which is how
					// coordinates, user name and msisdn become known.
					if (this.response != null && IConstants.SERVICE_RESPONSE_OK.equals(this.response.getCodigo())) {
						SolicitudServicioResumen solRes = (SolicitudServicioResumen) this.response.getContent();

						JalvarexActivity.this.sr = new ServiceReceived();
						JalvarexActivity.this.sr.id = solRes.getIdSolicitud();
						JalvarexActivity.this.sr.address = solRes.getDireccion();
						JalvarexActivity.this.sr.city = solRes.getCiudad();
						JalvarexActivity.this.sr.reference = solRes.getLugar();
						JalvarexActivity.this.sr.userName = solRes.getNombreUsuario();
						JalvarexActivity.this.sr.latitude = solRes.getLatitud();
						JalvarexActivity.this.sr.longitude = solRes.getLongitud();
						JalvarexActivity.this.sr.msisdn = solRes.getMsisdn();

						JalvarexActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								JalvarexActivity.this.userMarker = JalvarexActivity.this.newMarker(
										R.drawable.user_icon, JalvarexActivity.this.sr.userName,
										new LatLng(JalvarexActivity.this.sr.latitude, JalvarexActivity.this.sr.longitude));

								JalvarexActivity.this
										.speak(JalvarexActivity.this.sr.address,
												JalvarexActivity.this.sr.reference,
												JalvarexActivity.this.sr.city);

								JalvarexActivity.this.showButtons();
							}
						});
					}

					try {
						((App) JalvarexActivity.this.getApplication())
								.gaSendEvent(
										"Solicitudes Aceptadas",
										"Solicitud Aceptada por ["
												+ JalvarexActivity.this.sessionPreference.get("loginPlaca").toUpperCase() + "] - "
												+ "Solicitud de servicio: "
												+ ((JalvarexActivity.this.sr != null) ? "Direcci\ufffdn: "
														+ JalvarexActivity.this.sr.address + ", Ciudad: "
														+ JalvarexActivity.this.sr.city + ", Usuario: " + JalvarexActivity.this.sr.userName
														: "Null address")
												+ " - Server: "
												+ (this.response != null ? this.response.getCodigo() : "Null response")
												+ " - LL: [" + JalvarexActivity.this.lastLatitude + ", " + JalvarexActivity.this.lastLongitude + "] - "
												+ JalvarexActivity.this.sdf.format(new Date()),
										"Solicitud Aceptada");
					} catch (Exception e) {
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Unlike cases 4 and 5, a 403 here closes the session without also showing the
					// error alert.
					if (e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() == HttpStatus.SC_FORBIDDEN) {
						JalvarexActivity.this.closeSession(true);
					} else {
						JalvarexActivity.this
								.alert("Error asignando servicio, intente nuevamente");
					}
				}

				JalvarexActivity.this.hideLoading();
				break;
			case 4: // Cancelar servicio
				JalvarexActivity.this.showLoading("Cancelando...");

				try {
					// The reason code is parsed from its string here, so a non-numeric code throws
					// before any request is sent and the error alert below appears.
					JalvarexApiClient.getInstance().cancelService(
							JalvarexActivity.this.sr.id, (String) params[1],
							Integer.parseInt((String) params[2]), JalvarexActivity.this.lastLatitude, JalvarexActivity.this.lastLongitude);

					JalvarexActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// hideButtons(true) leaves the driver available after a cancellation;
							// sr is not cleared.
							JalvarexActivity.this.hideButtons(true);
							JalvarexActivity.this.resetMap();
						}
					});

					try {
						((App) JalvarexActivity.this.getApplication())
								.gaSendEvent(
										"Solicitudes Canceladas",
										"Cancelada por ["
												+ JalvarexActivity.this.sessionPreference.get("loginPlaca").toUpperCase() + "] - "
												+ "Solicitud de servicio: "
												+ ((JalvarexActivity.this.sr != null) ? "Dirección: "
														+ JalvarexActivity.this.sr.address + ", Ciudad: "
														+ JalvarexActivity.this.sr.city + ", Usuario: " + JalvarexActivity.this.sr.userName
														: "Null address") + " - " + "Razón: "
												+ params[1]
												+ " - LL: [" + JalvarexActivity.this.lastLatitude + ", " + JalvarexActivity.this.lastLongitude + "] - "
												+ JalvarexActivity.this.sdf.format(new Date()),
										"Solicitud Cancelada");
					} catch (Exception e) {
					}
				} catch (Exception ex) {
					// A 403 closes the session, and the error alert below is still shown
					// afterwards.
					if (ex instanceof HttpResponseException) {
						if (((HttpResponseException) ex).getStatusCode() == HttpStatus.SC_FORBIDDEN)
							JalvarexActivity.this.closeSession(true);
					}
					ex.printStackTrace();
					JalvarexActivity.this
							.alert("Error cancelando servicio, intente nuevamente");
				}

				JalvarexActivity.this.hideLoading();
				break;
			case 2: // Terminar servicio
				try {
					JalvarexActivity.this.showLoading("Terminando servicio...");

					// Si hay un servicio capturado
					if (JalvarexActivity.this.sr != null) {
						this.response = JalvarexApiClient.getInstance()
								.finishService(JalvarexActivity.this.sr.id);

						// Only a "200" code resets the map, while the analytics event below is
						// sent for any answer.
						if (this.response != null && IConstants.SERVICE_RESPONSE_OK.equals(this.response.getCodigo())) {
							JalvarexActivity.this.hideButtons();

							JalvarexActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									JalvarexActivity.this.resetMap();
								}
							});
						}

						try {
							((App) JalvarexActivity.this.getApplication())
									.gaSendEvent(
											"Solicitudes Terminadas",
											"Terminado por ["
													+ JalvarexActivity.this.sessionPreference.get("loginPlaca").toUpperCase() + "] - "
													+ "Solicitud de servicio: "
													+ ((JalvarexActivity.this.sr != null) ? "Direcci\ufffdn: "
															+ JalvarexActivity.this.sr.address + ", Ciudad: "
															+ JalvarexActivity.this.sr.city + ", Usuario: " + JalvarexActivity.this.sr.userName
															: "Null address")
													+ " - Server: "
													+ (this.response != null ? this.response.getCodigo() : "Null response")
													+ " - LL: [" + JalvarexActivity.this.lastLatitude + ", " + JalvarexActivity.this.lastLongitude + "] - "
													+ JalvarexActivity.this.sdf.format(new Date()),
											"Solicitud Terminada");
						} catch (Exception e) {
						}
					}
				} catch (Exception e) {
					if (e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() == HttpStatus.SC_FORBIDDEN) {
						JalvarexActivity.this.closeSession(true);
					} else {
						JalvarexActivity.this.alert("Error terminando servicio, intente nuevamente");
					}
				}

				JalvarexActivity.this.hideLoading();
				break;
			case 5: // Enviar notificación al usuario
				JalvarexActivity.this.showLoading("Enviando notificación...");

				try {
					// The message goes to the passenger's msisdn, which is set only by the server
					// summary in case 1 or case 3.
					JalvarexApiClient.getInstance().sendNotification(JalvarexActivity.this.sr.msisdn, (String) params[1]);

					try {
						((App) JalvarexActivity.this.getApplication())
								.gaSendEvent(
										"Notificaciones",
										"Enviado por ["
												+ JalvarexActivity.this.sessionPreference.get("loginPlaca").toUpperCase()
												+ "] - "
												+ "Solicitud de servicio: "
												+ ((JalvarexActivity.this.sr != null) ? "Direcci\ufffdn: "
														+ JalvarexActivity.this.sr.address + ", Ciudad: "
														+ JalvarexActivity.this.sr.city + ", Usuario: "
														+ JalvarexActivity.this.sr.userName : "Null address")
												+ " - " + "Mensaje: " + params[1]
												+ ", LL: [" + JalvarexActivity.this.lastLatitude + ", " +  JalvarexActivity.this.lastLongitude + "] - "
												+ JalvarexActivity.this.sdf.format(new Date()),
										"Notificaciones a usuario");
					} catch (Exception e) {
					}
				} catch (Exception ex) {
					// As in case 4, a 403 closes the session and the error alert still shows.
					if (ex instanceof HttpResponseException) {
						if (((HttpResponseException) ex).getStatusCode() == HttpStatus.SC_FORBIDDEN)
							JalvarexActivity.this.closeSession(true);
					}
					ex.printStackTrace();
					JalvarexActivity.this
							.alert("Error enviando notificación, intente nuevamente");
				}

				JalvarexActivity.this.hideLoading();
				break;
			}
			return null;
		}
	}
}
