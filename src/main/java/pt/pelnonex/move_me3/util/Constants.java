/*
 * Integer request codes, used to match dialog, GPS, location, login and storage results back to
 * their requests.
 */
package pt.pelnonex.move_me3.util;

public class Constants {

    public static final int ERROR_DIALOG_REQUEST = 9001;

    public static final int PERMISSIONS_REQUEST_ENABLE_GPS = 9002;

    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 9003;

    public static final int LOGIN_ATTEMPT = 9004;

    public static final int PERMISSIONS_REQUEST_EXTERNAL_STORAGE = 9004;

}
