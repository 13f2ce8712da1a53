/*
 * Holds the custom map-receive permission name as a string constant.
 */
package co.jalvarex.vehiculo;

public final class Manifest {
	public static final class permission {
		public static final String MAPS_RECEIVE="co.jalvarex.vehiculo.permission.MAPS_RECEIVE";
	}
}
