/*
 * Shared constants used by the app: HTTP header names, SharedPreferences keys, response-bean field
 * names, command prefixes, and login result codes. As interface fields they are implicitly public
 * static final.
 */
package co.jalvarex.vehiculo.util;

import java.util.Locale;

public interface IConstants {
    String HTTP_ERROR = "HTTP_ERROR";
    String LOCALE_STRING = "esp";
    /**
     * Built once from LOCALE_STRING, so changing that string also changes this locale.
     */
    Locale ESP_LOCALE = new Locale(LOCALE_STRING);
    String LOGIN_PASSWORD = "loginPassword";
    String LOGIN_PLATE = "loginPlaca";
    String LOGIN_USER_NAME = "loginUserName";
    String HOME_RECIPIENT = "HOME";
    String API_KEY = "Api-Key";
    String USER_NAME = "User-Name";
    String AUTH_TOKEN = "Auth-Token";
    String NEW_AUTH_TOKEN = "ntoken";
    String EMP_ID = "Emp-ID";
    String STATUS = "status";
    String PAUSE = "off";
    String STARTUP = "on";
    String SHUTDOWN = "shutdown";
    /**
     * Kept as a string, unlike the integer login codes below.
     */
    String SERVICE_RESPONSE_OK = "200";
    String RESPONSE_BEAN_AUTH_TOKEN = "authToken";
    String RESPONSE_BEAN_CODIGO = "codigo";
    String RESPONSE_BEAN_CONTENT = "content";
    String RESPONSE_BEAN_DESCRIPCION = "descripcion";
    String NOTIFY_COMMAND_PREFIX = "0002";
    String UPDATE_POS_COMMAND_PREFIX = "0001";
    String REGISTER_COMMAND_PREFIX = "IDV";
    String SHARED_PREF_HEADERS = "sp-headers";
    String SHARED_PREF_SESSION = "sp-session";
    String GOOGLE_PLAY_SERVICES_STATE = "googlePlayState";
    String DRIVER_OBJECT_PROPERTY = "driverObject";

    /**
     * Integer login result codes, separate from the string SERVICE_RESPONSE_OK.
     */
    int LOGIN_RESPONSE_GENERAL_ERROR = 500;
    int LOGIN_RESPONSE_USER_PASS_ERROR = 401;
    int LOGIN_RESPONSE_VEHICLE_ERROR = 403;
    int LOGIN_RESPONSE_VEHICLE_OCCUPIED_ERROR = 405;
}
