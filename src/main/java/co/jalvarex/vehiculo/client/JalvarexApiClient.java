/*
 * Sends the driver's actions to the app server as form POSTs and turns each JSON reply into a
 * ResponseBean. login must come first: it stores the auth token and user name in the "sp-headers"
 * preferences, and the driver JSON and plate in "sp-session". The other calls read the plate, and
 * acceptService also reads the driver object, from that session store. A single lazily created
 * instance shares these preference handles and the server base URL read from resources.
 */
package co.jalvarex.vehiculo.client;

import android.util.Log;

import co.jalvarex.vehiculo.R;
import co.jalvarex.vehiculo.base.App;
import co.jalvarex.vehiculo.bean.Conductor;
import co.jalvarex.vehiculo.bean.ResponseBean;
import co.jalvarex.vehiculo.bean.SolicitudServicioResumen;
import co.jalvarex.vehiculo.http.JalvarexRestRequest;
import co.jalvarex.vehiculo.preferences.Preference;
import co.jalvarex.vehiculo.preferences.PreferenceFactory;
import co.jalvarex.vehiculo.util.JSonUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class JalvarexApiClient {
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static JalvarexApiClient instance;

	/**
	 * Base URL, and each endpoint path is concatenated onto it, e.g. base + "/conductor/login".
	 */
	private String APP_SERVER;
	private Preference sessionPrefs;
	private Preference headerPrefs;
	
	private JalvarexApiClient(){
		sessionPrefs = PreferenceFactory.getInstance().getPreference("sp-session");
		headerPrefs = PreferenceFactory.getInstance().getPreference("sp-headers");
		APP_SERVER = App.getContext().getString(R.string.app_server);
	}
	
	public static JalvarexApiClient getInstance(){
		if (instance == null){
			instance = new JalvarexApiClient();
		}
		return instance;
	}
	
	/**
	 * Throws if the request fails or the reply lacks "codigo", "descripcion" or "content"; in that
	 * case the session values are not written.
	 */
	public ResponseBean login(String user, String plate, String password) throws Exception{

		// Runs before the request, so a failed login leaves no header values from an earlier
		// session.
		headerPrefs.remove("Auth-Token");
		headerPrefs.remove("User-Name");
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("login", user));
		nameValuePairs.add(new BasicNameValuePair("pass", password));
		nameValuePairs.add(new BasicNameValuePair("placa", plate));
		String jsonResponse =  JalvarexRestRequest.getInstance().post(APP_SERVER.concat("/conductor/login"), nameValuePairs );
		ResponseBean bean  = ResponseBean.fromJson(jsonResponse);
		if(bean != null && bean.getAuthToken() != null){
			// Stored before the content is parsed, so a reply without "content" still leaves the
			// new token in place, even though the method then throws.
			headerPrefs.put("Auth-Token", bean.getAuthToken());
		}
		Log.i("Rta", String.valueOf(bean.getCodigo()));
		JSONObject jobj = new JSONObject(jsonResponse);
		// The raw JSON is parsed again because ResponseBean.fromJson skips "content".
		Conductor cond = JSonUtil.getInstance().fromJson(jobj.getString("content"), Conductor.class);
		bean.setContent(cond);
		headerPrefs.put("User-Name", cond.getLogin());
		// The raw driver JSON is kept so acceptService can rebuild the Conductor later without
		// another request.
		sessionPrefs.put("driverObject", jobj.getString("content"));
		sessionPrefs.put("loginUserName", user);
		sessionPrefs.put("loginPlaca", plate);
		sessionPrefs.put("loginPassword", password);
		// Stored as the string "true".
		sessionPrefs.put("status", String.valueOf(true));
		return bean;
	}
	
	/**
	 * A null argument throws NullPointerException when unboxed.
	 */
	public ResponseBean available(Boolean available) throws Exception  {
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("placa", sessionPrefs.get("loginPlaca")));
		// Maps true to "2" and false to "1", e.g. available(true) sends ide=2.
		nameValuePairs.add(new BasicNameValuePair("ide", (available? String.valueOf(2):String.valueOf(1))));
		String resp =  JalvarexRestRequest.getInstance().post(APP_SERVER.concat("/vehiculo/estado"), nameValuePairs );
		return ResponseBean.fromJson(resp);
	}

	public ResponseBean acceptService(String idService) throws Exception {
		// Reads the driver saved by login; if login never stored it, parsing or the getters below
		// fail and the method throws.
		Conductor c = JSonUtil.getInstance().fromJson(sessionPrefs.get("driverObject"), Conductor.class);
    
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("id", idService));
		nameValuePairs.add(new BasicNameValuePair("placa", sessionPrefs.get("loginPlaca")));
		nameValuePairs.add(new BasicNameValuePair("idc", c.getIdconductor()));
		// Sends the full name as first names, one space, then last names, e.g. "Ana" and "Ruiz"
		// give "Ana Ruiz".
		nameValuePairs.add(new BasicNameValuePair("namec", c.getNombres() + " " + c.getApellidos()));
		nameValuePairs.add(new BasicNameValuePair("cc", c.getCc()));
		nameValuePairs.add(new BasicNameValuePair("loginc", c.getLogin()));
		
		String jsonResponse =  JalvarexRestRequest.getInstance().post(APP_SERVER.concat("/solicitud/asignar"), nameValuePairs );
		ResponseBean bean = ResponseBean.fromJson(jsonResponse);
		JSONObject jobj = new JSONObject(jsonResponse);
		// The "content" field is required here; if it is missing, getString throws.
		SolicitudServicioResumen resume = JSonUtil.getInstance().fromJson(jobj.getString("content"), SolicitudServicioResumen.class);
		bean.setContent(resume);
		return bean;
	}

	public ResponseBean finishService(String idService) throws Exception {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("id", idService));
		nameValuePairs.add(new BasicNameValuePair("placa", sessionPrefs.get("loginPlaca")));
		String resp =  JalvarexRestRequest.getInstance().post(APP_SERVER.concat("/solicitud/terminar"), nameValuePairs );
		return ResponseBean.fromJson(resp);
	}


	public ResponseBean checkActiveService() throws Exception {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("placa", sessionPrefs.get("loginPlaca")));
		
		String jsonResponse =  JalvarexRestRequest.getInstance().post(APP_SERVER.concat("/solicitud/activo"), nameValuePairs );
		ResponseBean bean = ResponseBean.fromJson(jsonResponse);
		
		JSONObject jobj = new JSONObject(jsonResponse);
		// Unlike acceptService, "content" is optional here; when the server reports no active
		// service, the bean's content stays null.
		if(jobj.has("content")){
			SolicitudServicioResumen resume = JSonUtil.getInstance().fromJson(jobj.getString("content"), SolicitudServicioResumen.class);
			bean.setContent(resume);	
		}
		return bean;
	}
	
	/**
	 * 
	 * @param idSol	id solicitud
	 * @param razon	razon por la que se cancela la carrera
	 * @param reload 0 para desasignar 1 para recargar solicitud
	 * @param latitude 
	 * @param longitude
	 * @return	ResponseBean
	 * @throws Exception
	 */
	public ResponseBean cancelService(String idSol, String razon, int reload, double latitude, double longitude) throws Exception {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("id", idSol));
		nameValuePairs.add(new BasicNameValuePair("placa", sessionPrefs.get("loginPlaca")));
		nameValuePairs.add(new BasicNameValuePair("razon", razon));
		// reload is sent as its decimal text, "0" or "1".
		nameValuePairs.add(new BasicNameValuePair("reload", String.valueOf(reload)));
		// The doubles are sent in Java's default text form, e.g. 4.6 becomes "4.6".
		nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(latitude)));
		nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(longitude)));
		
		String jsonResponse =  JalvarexRestRequest.getInstance().post(APP_SERVER.concat("/solicitud/cancelar"), nameValuePairs );
		return ResponseBean.fromJson(jsonResponse);
	}

	/**
	 * Needs no session data; the number and message are sent exactly as given.
	 */
	public ResponseBean sendNotification(String msisdn, String message) throws Exception {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("msisdn", msisdn));
		nameValuePairs.add(new BasicNameValuePair("message", message));
		
		String jsonResponse =  JalvarexRestRequest.getInstance().post(APP_SERVER.concat("/notificacion/add"), nameValuePairs );
		return ResponseBean.fromJson(jsonResponse);
	}
}
