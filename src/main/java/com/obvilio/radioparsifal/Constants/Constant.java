package com.obvilio.radioparsifal.Constants;

/**
 * Playback state and settings shared by the screens and the services as static fields.
 * API_URL and LAST_FM_URL point at the stand-in server in stubs/ on this machine; a device build
 * points them at the real station list and at Last.fm, and puts its own Last.fm key in LAST_FM_KEY.
 */
public class Constant {
    public static String API_URL = "http://localhost:8347/stations.xml";
    public static String LAST_FM_URL = "http://localhost:8347/2.0/";
    public static String LAST_FM_KEY = "";

    public static boolean IS_PLAYING = false;
    /**
     * Index into the saved station list. Next and previous wrap, so forward from the last of three
     * goes to 0.
     */
    public static int CURRENT_POSITION = 0;
    /**
     * The stream now playing. The tests wait until the player's data source equals it.
     */
    public static String STREAMING_URL = "";
    // "nothing" until a station is chosen; Notification_Service compares against it.
    public static String IMAGE_URL = "nothing";
    public static String RADIO_STATION_NAME = "";
    /**
     * Artist and song keep the spaces around them from the stream title, e.g. "Richard Wagner ".
     */
    public static String ARTIST_NAME = "";
    public static String SONG_NAME = "";

    public static boolean STOP = false;
    public static boolean HOME_PRESSED = false;
    public static boolean is_destroy = false;
    public static boolean NOTIFICATION_CREATED = false;
}
