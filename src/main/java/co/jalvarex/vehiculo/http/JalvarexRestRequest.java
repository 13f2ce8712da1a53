/*
 * Lazily created singleton that sends GET and POST requests carrying stored default headers. The
 * constructor writes the Api-Key and Emp-ID values from string resources into the "sp-headers"
 * preference. getInstance reloads defaultHeaders from that preference on every call, so get and
 * post send whatever it held at the last getInstance.
 */
package co.jalvarex.vehiculo.http;

import co.jalvarex.vehiculo.R;
import co.jalvarex.vehiculo.base.App;
import co.jalvarex.vehiculo.preferences.Preference;
import co.jalvarex.vehiculo.preferences.PreferenceFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class JalvarexRestRequest{

	private static JalvarexRestRequest instance;
	
	/**
	 * Replaced on every getInstance, so this initial empty map is never sent.
	 */
	private Map<String, String> defaultHeaders = new HashMap<String, String>();
	private Preference headersPrefs = PreferenceFactory.getInstance().getPreference("sp-headers");
	
	private JalvarexRestRequest(){
		headersPrefs.put("Api-Key", App.getContext().getString(R.string.api_key));
		headersPrefs.put("Emp-ID", App.getContext().getString(R.string.emp_id));
	}
	
	public static JalvarexRestRequest getInstance(){
		if(instance==null){
			instance = new JalvarexRestRequest();
		}
		instance.defaultHeaders = instance.headersPrefs.getAll();
		return instance;
	}
	
	public String get(String server, String params) throws Exception{
		return HttpController.sendHttpGetRequest(server, params, defaultHeaders);
	}
	
	public String post(String server, List<NameValuePair> params) throws Exception {
		return HttpController.sendHttpPostRequest(server, params, defaultHeaders);
	}

}
