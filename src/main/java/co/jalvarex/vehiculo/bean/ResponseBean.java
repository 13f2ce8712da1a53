/*
 * Holds the code, description, optional auth token and payload of a server reply. fromJson fills
 * only the first three from the raw JSON, so callers that need the payload parse "content"
 * themselves and attach it with setContent.
 */
package co.jalvarex.vehiculo.bean;

import org.json.JSONObject;

public class ResponseBean  {
	
	private String codigo;
	private String descripcion;
	/**
	 * Left as Object so each caller can store its own parsed type here, such as a Conductor or a
	 * SolicitudServicioResumen.
	 */
	private Object content;
	private String authToken;
	
	public ResponseBean() {}

	public ResponseBean(String codigo, String descripcion, Object content) {
		super();
		this.codigo = codigo;
		this.descripcion = descripcion;
		this.content = content;
		
	}
	
	public ResponseBean(String codigo, String descripcion, Object content, String auth_token) {
		super();
		this.codigo = codigo;
		this.descripcion = descripcion;
		this.content = content;
		this.authToken = auth_token;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public Object getContent() {
		return content;
	}

	public void setContent(Object content) {
		this.content = content;
	}
	
	/**
	 * Throws if "codigo" or "descripcion" is missing; "authToken" is optional and stays null when
	 * absent; content is never read here and stays null.
	 */
	public static ResponseBean fromJson(String jsonString) throws Exception{
		ResponseBean resp = new ResponseBean();
		JSONObject jobj = new JSONObject(jsonString);
		resp.setCodigo(jobj.getString("codigo"));
		resp.setDescripcion(jobj.getString("descripcion"));
		if(jobj.has("authToken")){
			resp.setAuthToken(jobj.getString("authToken"));
		}
		return resp;
	}

	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}


}
