/*
 * Holds static settings for the app: a debug flag, a project id, web, API and origin hosts, and
 * Google OAuth client ids for the app and the web.
 */
package kr.co.ralnodor.template.core;

public class Config {
    public static boolean debug = false;

    /**
     * These fields are not final, so they can be reassigned at run time. The origin host and
     * client ids are constants.
     */
    public static String PROJECT_ID = "YOUR_PROJECT_ID";

    /***
     * API HOST
     */
    public static String HOST_WEB = "http://console.app-platform.example";
    public static String HOST_API = "https://console-api.app-platform.example";

    public static final String HOST_ORIGIN = "http://www.origin-site.example";

    /*** 구글 oauth 등록정보 ***/
    public static final String GOOGLE_AUTH_CLIENT_ID = "YOUR_GOOGLE_AUTH_CLIENT_ID.apps.googleusercontent.com";
    public static final String GOOGLE_AUTH_CLIENT_ID_WEB = "YOUR_GOOGLE_AUTH_CLIENT_ID_WEB.apps.googleusercontent.com";

}
