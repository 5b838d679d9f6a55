package com.garnotro.weftshare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.garnotro.weftshare.stub.StubBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Starts the stand-in backend and points the app's own backend URL setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubBackend backend;
    protected Application app;
    protected SharedPreferences prefs;
    protected ActivityController<MainActivity> mainController;

    @Before
    public void startBackend() throws Exception {
        backend = StubBackend.start(0);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.CAMERA);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        prefs = app.getSharedPreferences("WeftSharePrefs", Context.MODE_PRIVATE);
        prefs.edit().putString("pref_backend_url", backend.baseUrl()).commit();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("Timed out waiting for: " + what + " (last toast: "
                + ShadowToast.getTextOfLatestToast() + ")");
    }

    protected static boolean toastIs(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    protected static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(android.view.View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Signs in through LoginActivity, as a user does. */
    protected void signIn(String email, String password) throws InterruptedException {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((TextView) login.get().findViewById(R.id.emailInput)).setText(email);
        ((TextView) login.get().findViewById(R.id.passwordInput)).setText(password);
        login.get().findViewById(R.id.loginBtn).performClick();
        idleUntil("sign-in", () -> login.get().isFinishing());
    }

    /** Opens the launcher activity, as Android's launcher does, and waits for the profile. */
    protected MainActivity launchMain() throws InterruptedException {
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainController.get();
        idleUntil("profile", () -> text(main, R.id.tvLastUpdated).startsWith("Last updated: ")
                && !text(main, R.id.tvLastUpdated).contains("never"));
        return main;
    }
}
