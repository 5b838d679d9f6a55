package com.garnotro.weftshare;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.garnotro.weftshare.network.ApiConfig;
import com.garnotro.weftshare.network.VolleySingleton;
import com.garnotro.weftshare.network.WeftShareRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText emailInput, passwordInput;
    private Button loginBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiConfig.init(this);
        setContentView(R.layout.activity_login);

        emailInput = findViewById(R.id.emailInput);
        passwordInput = findViewById(R.id.passwordInput);
        loginBtn = findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(v -> attemptLogin());
    }

    private void attemptLogin() {
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Enter your e-mail and password.", Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("email", email);
            body.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        loginBtn.setEnabled(false);
        WeftShareRequest request = new WeftShareRequest(Request.Method.POST, ApiConfig.LOGIN_URL, body,
                response -> {
                    loginBtn.setEnabled(true);
                    try {
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            JSONObject user = data.getJSONObject("user");
                            SharedPreferences.Editor editor = getSharedPreferences("WeftSharePrefs", MODE_PRIVATE).edit();
                            editor.putString("auth_token", data.getString("token"))
                                    .putInt("user_id", user.getInt("id"))
                                    .putString("display_name", user.optString("display_name", ""))
                                    .putString("user_email", user.optString("email", email))
                                    .apply();
                            startActivity(new Intent(this, MainActivity.class));
                            finish();
                        } else {
                            Toast.makeText(this, response.optString("message", "Sign-in failed."), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, "Unexpected answer from the server.", Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    loginBtn.setEnabled(true);
                    String msg = "Unable to reach the WeftShare server.";
                    if (error.networkResponse != null && error.networkResponse.data != null) {
                        try {
                            msg = new JSONObject(new String(error.networkResponse.data, "utf-8"))
                                    .optString("message", msg);
                        } catch (Exception ignored) { }
                    }
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                },
                this);
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }
}
