/*
 * Read-only driver record with no setters and no constructor arguments, so its fields can only be
 * filled by reflection, for instance by a JSON parser.
 */
package co.jalvarex.vehiculo.bean;

public class Conductor {

	private String idconductor;
	private String nombres;
	private String apellidos;
	private String cc;
	private String login;

	public String getIdconductor() {
		return idconductor;
	}

	public String getNombres() {
		return nombres;
	}

	public String getApellidos() {
		return apellidos;
	}

	public String getCc() {
		return cc;
	}

	public String getLogin() {
		return login;
	}
}
