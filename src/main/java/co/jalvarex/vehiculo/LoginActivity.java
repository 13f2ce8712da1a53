/*
 * Login screen that prefills credentials from the "sp-session" preference store, sends them to
 * JalvarexApiClient on a background AsyncTask, and on success replaces itself with
 * JalvarexActivity. A "googlePlayState" intent extra other than SUCCESS makes it show the Play
 * services error dialog at startup. Failures are reported through BaseActivity's alert and loading
 * helpers, which post to the UI thread, so login() can call them from the worker. The exit button
 * asks for confirmation, then broadcasts a shutdown extra and finishes.
 */
package co.jalvarex.vehiculo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import co.jalvarex.vehiculo.base.App;
import co.jalvarex.vehiculo.base.BaseActivity;
import co.jalvarex.vehiculo.bean.ResponseBean;
import co.jalvarex.vehiculo.client.JalvarexApiClient;
import co.jalvarex.vehiculo.preferences.Preference;
import co.jalvarex.vehiculo.preferences.PreferenceFactory;
import co.jalvarex.vehiculo.util.IConstants;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.Map;

public class LoginActivity 
				extends BaseActivity 
				implements android.view.View.OnClickListener {
	
	private EditText user, plate, password;
	private Button loginButton, exitButton;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		user = findViewById(R.id.user);
		plate = findViewById(R.id.plate);
		password = findViewById(R.id.password);
		loginButton = findViewById(R.id.loginButton);
		exitButton = findViewById(R.id.exitButton);
		loginButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);
		populateFields();
		checkGooglePlayServicesIntent();
		((App) getApplication()).gaSendScreen("Pantalla de login. (LoginActivity)");
	}
	
	private void checkGooglePlayServicesIntent() {
		// The SUCCESS default means an intent without this extra shows no dialog; -1 is the
		// request code handed to the error dialog.
		int googlePlayServiceState = getIntent().getIntExtra("googlePlayState", ConnectionResult.SUCCESS);
		if(googlePlayServiceState != ConnectionResult.SUCCESS) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServiceState, LoginActivity.this, -1);
			dialog.show();
		}
	}
	
	private void populateFields() {
		Preference pref = PreferenceFactory.getInstance().getPreference("sp-session");
		String user = pref.get("loginUserName");
		// Each stored value that is null becomes an empty string, so a first launch shows blank
		// fields.
		this.user.setText(user != null ? user : "");
		String plate = pref.get("loginPlaca");
		this.plate.setText(plate != null ? plate : "");
		String password = pref.get("loginPassword");
		this.password.setText(password != null ? password : "");
	}

	@Override
	public void onClick(View v) {
		if(v.equals(loginButton))
			new Connection().execute();
		else if(v.equals(exitButton)) {
			buttonVibrate();
			showConfirmDialog("¿ Seguro desea salir ?", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button acts; cancelling leaves the screen as it is.
					if(DialogInterface.BUTTON_POSITIVE == which) {
						Map<String, String> extras = new HashMap<String, String>();
						// The flag travels as the string "true" because broadcastToService copies
						// only String extras.
						extras.put("shutdown", String.valueOf(Boolean.TRUE));
						broadcastToService(extras);
						finish();
					}
				}});
		}
	}
	
	/**
	 * Runs login() off the UI thread because the API call blocks; the result is always null and no
	 * onPostExecute exists, so all feedback comes from login() itself.
	 */
	private class Connection extends AsyncTask<Void, Object, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			login();
			return null;
		}
	}

	private void showJalvarexGUI()  {
		Intent intent = new Intent(this, JalvarexActivity.class);
		// The login activity finishes right after starting the main screen, so back navigation
		// does not return to it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
	
	public void login() {
		try {
			final ResponseBean bean;
			showLoading("Espere...");
			// Inputs are trimmed before sending, so spaces around any field are ignored.
			bean = JalvarexApiClient.getInstance().
					login(user.getText().toString().trim(), plate.getText().toString().trim(), 
							password.getText().toString().trim());
			if(bean != null) {
				// Only a code equal to SERVICE_RESPONSE_OK counts as success; any other code goes
				// to the switch below.
				if(IConstants.SERVICE_RESPONSE_OK.equals(bean.getCodigo())) showJalvarexGUI();
				else
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(bean.getCodigo() != null) {
								// The code string is parsed to an int to match the IConstants
								// cases; a code not listed there shows no message.
								int code = Integer.parseInt(bean.getCodigo());
								switch (code) {
									// 401  Unauthorized
					                case IConstants.LOGIN_RESPONSE_USER_PASS_ERROR:
					                	alert("Usuario o clave incorrecto, por favor, verifique los datos e intente nuevamente.");
										break;
									// 403  Forbidden
					                case IConstants.LOGIN_RESPONSE_VEHICLE_ERROR:
										alert("Usted no tiene autorizado iniciar en el sistema con el vehículo "
												.concat(plate.getText().toString().toUpperCase(IConstants.ESP_LOCALE)).concat("."));
										break;
									// 405  Method Not Allowed
					                case IConstants.LOGIN_RESPONSE_VEHICLE_OCCUPIED_ERROR:
										alert("El vehiculo que esta ingresando o su nombre de usuario tiene una sesión "
												+ "iniciada en otro dispositivo, contacte al administrador");
					                	break;
									// 500  Internal Server Error
					                case IConstants.LOGIN_RESPONSE_GENERAL_ERROR:
										alert("Se ha producido un error al inicio de sesión, por favor intente nuevamente.");
					                	break;
								}
							}
						}
					});
				// Runs on the worker after the error runnable is queued; hideLoading posts its own
				// runnable, so the dialog is dismissed on the UI thread.
				hideLoading();
			}else {
				// A null bean means no usable answer from the service and gets a generic retry
				// message.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideLoading();
						alert("No se pudo iniciar sesión, por favor intentelo nuevamente más tarde.");
					}
				});	
			}
		}catch (Exception e) {
			// Any exception from the client call ends in a dismissed loading dialog and a generic
			// error alert.
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideLoading();
					alert("Lo sentimos, se ha producido un error inesperado, intente nuevamente más tarde.");
				}
			});
		}
	}
}
