/*
 * Sends form-encoded POST requests and query-string GET requests through Apache HttpClient and
 * returns the response body as a string. Each sender builds a new client, copies the caller's
 * headers onto the request through addHeaders, and lets BasicResponseHandler read the body. That
 * handler throws for any status of 300 or above.
 */
package co.jalvarex.vehiculo.http;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

class HttpController{

	public static String sendHttpPostRequest(String server, List<NameValuePair> nameValuePairs, Map<String, String> headers) throws Exception {
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(server);
        addHeaders(httpPost, headers);
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
    	return httpclient.execute(httpPost, responseHandler);
	}
	
	public static String sendHttpGetRequest(String server, String params, Map<String, String> headers) throws Exception{
		 HttpClient httpclient = new DefaultHttpClient();
         // A null or empty params keeps the bare URL. Otherwise params "a=1&b=2" gives
         // server?a=1&b=2, with params appended as given.
         HttpGet httpGet = new HttpGet(params == null || params.isEmpty() ? server : server + "?" + params);
         addHeaders(httpGet, headers);
         ResponseHandler<String> responseHandler = new BasicResponseHandler();
         return httpclient.execute(httpGet, responseHandler);
	}
	
	/**
	 * headers must be non-null; an empty map adds nothing.
	 */
	private static void addHeaders(HttpRequestBase http, Map<String, String> headers){
		Set<String> keys = headers.keySet();
		for(String key:keys){
			http.addHeader(key, headers.get(key));
		}
	}
	
}
