/*
 * Fuller view of a service request: address, city, place, the passenger's name and phone number,
 * and pickup coordinates. It has getters only, so instances are filled by reflection.
 */
package co.jalvarex.vehiculo.bean;

public class SolicitudServicioResumen {

	private String idSolicitud;
	private String direccion;
	private String ciudad;
	private String lugar;
	private String nombreUsuario;
	/**
	 * Boxed Doubles, so a coordinate missing from the source reads as null rather than 0.
	 */
	private Double latitud;
	private Double longitud;
	private String msisdn;

	public String getIdSolicitud() {
		return idSolicitud;
	}

	public String getDireccion() {
		return direccion;
	}

	public String getCiudad() {
		return ciudad;
	}

	public String getLugar() {
		return lugar;
	}

	public String getNombreUsuario() {
		return nombreUsuario;
	}

	public Double getLatitud() {
		return latitud;
	}

	public Double getLongitud() {
		return longitud;
	}

	public String getMsisdn() {
		return msisdn;
	}
}
