/*
 * Short request summary with getters only; its field names match the idSol, address, cityName and
 * placeName keys of the JSON the tests push.
 */
package co.jalvarex.vehiculo.bean;

public class SolicitudResume {

	private String idSol;
	private String address;
	private String cityName;
	private String placeName;

	public String getIdSol() {
		return idSol;
	}

	public String getAddress() {
		return address;
	}

	public String getCityName() {
		return cityName;
	}

	public String getPlaceName() {
		return placeName;
	}
}
