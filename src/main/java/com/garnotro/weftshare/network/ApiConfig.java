package com.garnotro.weftshare.network;

import android.content.Context;

/**
 * Backend endpoint URLs. The base URL comes from the admin setting {@code pref_backend_url}
 * in WeftSharePrefs, else the first preset of the backend URL dialog.
 */
public class ApiConfig {

    public static final String DEFAULT_BASE_URL = "https://api.server.example/api";

    public static String BASE_URL = DEFAULT_BASE_URL;

    public static String LOGIN_URL;
    public static String PROFILE_URL;
    public static String START_SESSION_URL;
    public static String STOP_SESSION_URL;
    public static String DISCOVER_SESSIONS_URL;
    public static String CONNECT_SESSION_URL;
    public static String SYNC_SESSION_URL;
    public static String DISCONNECT_SESSION_URL;
    public static String STATS_SESSION_URL;
    public static String VERSION_URL;

    static {
        updateBaseUrl(DEFAULT_BASE_URL);
    }

    public static void init(Context context) {
        String saved = context.getSharedPreferences("WeftSharePrefs", Context.MODE_PRIVATE)
                .getString("pref_backend_url", DEFAULT_BASE_URL);
        updateBaseUrl(saved);
    }

    public static void updateBaseUrl(String baseUrl) {
        BASE_URL = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        LOGIN_URL = BASE_URL + "/auth/login.php";
        PROFILE_URL = BASE_URL + "/user/profile.php";
        START_SESSION_URL = BASE_URL + "/sessions/start.php";
        STOP_SESSION_URL = BASE_URL + "/sessions/stop.php";
        DISCOVER_SESSIONS_URL = BASE_URL + "/sessions/discover.php";
        CONNECT_SESSION_URL = BASE_URL + "/sessions/connect.php";
        SYNC_SESSION_URL = BASE_URL + "/sessions/sync.php";
        DISCONNECT_SESSION_URL = BASE_URL + "/sessions/disconnect.php";
        STATS_SESSION_URL = BASE_URL + "/sessions/stats.php";
        VERSION_URL = BASE_URL + "/app/version.php";
    }
}
