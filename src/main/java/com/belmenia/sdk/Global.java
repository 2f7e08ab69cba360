package com.belmenia.sdk;

/***
 * Global constants for the SDK
 *
 */
class Global {
    public static final String LOG_TAG = "Carnival";
    /*
    * Protocol version
    */
    public static final String API_VERSION = "6";
    /**
     * Current platform for communications, 'Android' in this case.
     */
    public static final String PLATFORM = "Android";
    /**
     * Current SDK version
     */
    public static final String SDK_VERSION = "2.9.0";
    /**
     * Preferences Key
     */
    public static final String PREFS_KEY = "CorePushPrefs";

    public static final String CARNIVAL_MESSAGE_RECEIVED = "com.belmenia.MessageIntent";


    public static final String CARNIVAL_DISPLAY_STREAM = "com.carnivalmobile.DISPLAY_STREAM";

    public static final String CARNIVAL_MESSAGE = "com.carnivalmobile.jsonMessage";
    /**
     * Base url for webservice communication
     */
    private static String BASE_URL = "https://devices.push-service.example";


    protected static void setBaseURL(String url){
        // Switching to a different base URL, compared without regard to case, stops the engine
        // before the new value takes effect.
        if ( !BASE_URL.equalsIgnoreCase(url)){
            Carnival.stopEngine();
        }
        BASE_URL = url;
    }

    protected static String getBaseURL(){
        return BASE_URL;
    }

    public static final String EXTRA_MESSAGE_URI = "EXTRA_MESSAGE_URI";

    /**
     * Bundle key for the notification id. When it is present, the push is resolved into a full
     * Message through the web service.
     */
    public  static final String EXTRA_NOTIFICATION_ID = "_nid";
    /**
     * Show or hide debugging log messages, for development purposes
     */
    public static final boolean DEBUG = false;
}
