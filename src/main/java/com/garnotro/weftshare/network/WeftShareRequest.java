package com.garnotro.weftshare.network;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** A JSON request to the WeftShare backend, signed with the signed-in user's token. */
public class WeftShareRequest extends JsonObjectRequest {

    private final String authToken;

    public WeftShareRequest(int method, String url, JSONObject body,
                            Response.Listener<JSONObject> listener,
                            Response.ErrorListener errorListener,
                            Context context) {
        super(method, url, body, listener, errorListener);
        authToken = context.getSharedPreferences("WeftSharePrefs", Context.MODE_PRIVATE)
                .getString("auth_token", null);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        if (authToken != null) {
            headers.put("Authorization", "Bearer " + authToken);
        }
        return headers;
    }
}
