package com.garnotro.weftshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Sign-in, sign-out, the dashboard balances, the backend URL setting and the version check. */
public class AccountTest extends AppTestBase {

    @Test
    public void signInOpensDashboardWithBalancesFromBackend() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        signIn("ama@weftshare.test", "ama-pass");
        assertEquals("Ama Mensah", prefs.getString("display_name", null));

        MainActivity main = launchMain();
        assertEquals("Hey, Ama!", text(main, R.id.tvGreeting));
        assertEquals("ama@weftshare.test", text(main, R.id.tvUserId));
        assertEquals("50.00", text(main, R.id.cardWeftsBalance));
        assertEquals("GH₵ 12.50", text(main, R.id.cardEarningsBalance));
    }
}
