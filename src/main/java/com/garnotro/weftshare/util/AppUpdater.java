package com.garnotro.weftshare.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.garnotro.weftshare.network.ApiConfig;
import com.garnotro.weftshare.network.VolleySingleton;
import com.garnotro.weftshare.network.WeftShareRequest;

import org.json.JSONObject;

/** Asks the backend for the app's current version and tells the user when it is newer. */
public class AppUpdater {

    public static void checkVersion(Activity activity) {
        WeftShareRequest request = new WeftShareRequest(Request.Method.GET, ApiConfig.VERSION_URL, null,
                response -> {
                    JSONObject data = response.optJSONObject("data");
                    if (data == null) return;
                    try {
                        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                        if (data.optInt("version_code", 0) > info.versionCode) {
                            Toast.makeText(activity.getApplicationContext(),
                                    "A new version of WeftShare (" + data.optString("version_name") + ") is available. Please update.",
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Log.w("WeftShare", "Version check failed: " + e.getMessage());
                    }
                },
                error -> Log.w("WeftShare", "Version check: backend unreachable."),
                activity);
        VolleySingleton.getInstance(activity).addToRequestQueue(request);
    }
}
