/*
 * String keys for values stored through SharedPreferenceManager; each key's text is the same as
 * its field name.
 */
package pt.pelnonex.move_me3.util;

public class KeyString {

    // View Switching
    public static String BOTTOM_SHEET_TAB = "BOTTOM_SHEET_TAB";
    public static String SHOW_STOP_CODES = "SHOW_STOP_CODES";

    // Network
    public static String SERVER = "SERVER";
    public static String SERVER_NAMESPACE = "SERVER_NAMESPACE";
    public static String SERVER_TIMEOUT = "SERVER_TIMEOUT";
    public static String SERVER_LOGOS_URL = "SERVER_LOGOS_URL";
    public static String SERVER_AMI = "SERVER_AMI";
    public static String DEFAULT_SERVER = "DEFAULT_SERVER";
    public static String ALL_SERVERS_SERVER = "ALL_SERVERS_SERVER";

    // Session
    public static String SESSION_INFO = "SESSION_INFO";

    public static String FAV_STOPS = "FAV_STOPS";
    public static String HISTORIC = "HISTORIC";
    public static String TICKETS = "TICKETS";
    public static String FILTER_OPTIONS = "FILTER_OPTIONS";
    public static String TUTORIAL_PHASE = "TUTORIAL_PHASE";
    public static String FIRST_START = "FIRST_START";
    public static String PROVIDERS_LOGOS = "PROVIDERS_LOGOS";
    public static String NOTIFICATIONS = "NOTIFICATIONS";

    /**
     * The city selected by the user; it is also the key into the NOTIFICATION_TOKEN JSON.
     */
    public static String USER_CITY = "USER_CITY";
    /**
     * Holds a JSON string that maps each city name to the notification token registered for it.
     */
    public static String NOTIFICATION_TOKEN = "NOTIFICATION_TOKEN";

    /**
     * The name of the preferences store that SharedPreferenceManager is created with.
     */
    public static String PREFERENCE_NAME = "APP_PREF";
}
