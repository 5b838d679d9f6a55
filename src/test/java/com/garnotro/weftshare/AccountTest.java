package com.garnotro.weftshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, sign-out, the dashboard balances, the backend URL setting and the version check. */
public class AccountTest extends AppTestBase {

    private static final String AMA = "ama@weftshare.test";

    @Test
    public void signInOpensDashboardWithBalancesFromBackend() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertStarted(first, LoginActivity.class);

        signIn(AMA, "ama-pass");
        assertEquals("Ama Mensah", prefs.getString("display_name", null));

        MainActivity main = launchMain();
        assertEquals("Hey, Ama!", text(main, R.id.tvGreeting));
        assertEquals(AMA, text(main, R.id.tvUserId));
        assertEquals("50.00", text(main, R.id.cardWeftsBalance));
        assertEquals("GH₵ 12.50", text(main, R.id.cardEarningsBalance));
    }

    @Test
    public void signInIsRefusedForWrongPasswordOrEmptyField() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.loginBtn).performClick();
        assertEquals("Enter your e-mail and password.", ShadowToast.getTextOfLatestToast());

        ((TextView) login.findViewById(R.id.emailInput)).setText(AMA);
        ((TextView) login.findViewById(R.id.passwordInput)).setText("wrong");
        login.findViewById(R.id.loginBtn).performClick();
        idleUntil("refusal", () -> toastIs("Invalid email or password."));
        assertFalse(login.isFinishing());
        assertFalse(prefs.contains("auth_token"));
    }

    @Test
    public void cachedBalancesShowWhenBackendIsUnreachable() throws Exception {
        signIn(AMA, "ama-pass");
        launchMain();
        prefs.edit().putString("pref_backend_url", "http://127.0.0.1:1/api").commit();

        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("50.00", text(offline, R.id.cardWeftsBalance));
        assertEquals("GH₵ 12.50", text(offline, R.id.cardEarningsBalance));
    }

    @Test
    public void backendUrlSettingNeedsThePinThenSavesAndSignsOut() throws Exception {
        signIn(AMA, "ama-pass");
        MainActivity main = launchMain();

        main.findViewById(R.id.serverSettingsBtn).performClick();
        answerDialog("1234");
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
        assertEquals(backend.baseUrl(), prefs.getString("pref_backend_url", null));
        assertTrue(prefs.contains("auth_token"));

        main.findViewById(R.id.serverSettingsBtn).performClick();
        answerDialog("8800");
        answerDialog("http://127.0.0.1:9/api");
        assertEquals("http://127.0.0.1:9/api", prefs.getString("pref_backend_url", null));
        assertFalse(prefs.contains("auth_token"));
        assertStarted(main, LoginActivity.class);
    }

    @Test
    public void signOutClearsTheSessionAndOpensSignIn() throws Exception {
        signIn(AMA, "ama-pass");
        MainActivity main = launchMain();
        main.findViewById(R.id.logoutBtn).performClick();
        assertNull(prefs.getString("auth_token", null));
        assertNull(prefs.getString("user_email", null));
        assertEquals(backend.baseUrl(), prefs.getString("pref_backend_url", null));
        assertStarted(main, LoginActivity.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void versionCheckTellsOfANewerVersionOnly() throws Exception {
        signIn(AMA, "ama-pass");
        launchMain();
        Thread.sleep(500); // the version answer comes from loopback well within this
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());

        backend.setVersion(2, "2.0");
        launchMain();
        idleUntil("update notice", () -> toastIs("A new version of WeftShare (2.0) is available. Please update."));
    }

    private static void assertStarted(Activity from, Class<?> activity) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(activity.getName(), next.getComponent().getClassName());
    }

    /** Types into the shown dialog's text field and presses its positive button. */
    private static void answerDialog(String input) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        idleUntil("dialog", dialog::isShowing);
        findEditText(dialog.getWindow().getDecorView()).setText(input);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil("dialog closed", () -> !dialog.isShowing());
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
