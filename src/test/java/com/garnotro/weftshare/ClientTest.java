/*
 * Drives MainActivity's client mode end to end under Robolectric, against the shared backend and
 * signIn helpers from AppTestBase. Each test seeds Wi-Fi scan results and signs a user in through
 * signedInNear. It then steps the main looper with settle or idleUntil, and plays Android's part
 * by hand: firing the Wi-Fi network callback, answering the VPN consent activity and building
 * WeftShareVpnService from the start intent the app sent. The service controller is kept in vpn so
 * vpnStops can send the stop intent to the same instance and the teardown can destroy it.
 */
package com.garnotro.weftshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Tabs, scanning, connecting from the list or a QR code, the heartbeat, and disconnecting. */
@Config(shadows = FakeTun.class)
public class ClientTest extends AppTestBase {

    /**
     * Set only by hostNetworkJoins; stays null in tests that never start the tunnel, which is why
     * stopTunnel checks it.
     */
    private ServiceController<WeftShareVpnService> vpn;

    @After
    public void stopTunnel() {
        // Destroys the service after each test that started it, so its tunnel work does not run on
        // into the next test.
        if (vpn != null) vpn.destroy();
    }

    /**
     * Each SSID becomes a ScanResult with only its SSID set, so the app sees these networks and
     * nothing else; with no SSIDs the scan is empty. The scan results and Wi-Fi state are set
     * before signIn and launchMain, so the first scan after launch already sees them.
     */
    private MainActivity signedInNear(String email, String password, String... ssids) throws Exception {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(results);
        TunnelTest.joinWifiWithLocalGateway(app);
        signIn(email, password);
        return launchMain();
    }

    private static void settle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due in that
        // time; settle(0) runs only what is already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits until the scan's list holds Ama's session as the backend describes it, and taps Connect. */
    private static void connectToAma(MainActivity main) throws Exception {
        // Both checks are needed: one row alone could still be the scan's entry before the
        // backend's host name has been merged in.
        idleUntil("Ama's session listed", () -> list(main).getChildCount() == 1
                && text(list(main).getChildAt(0), R.id.hostNameText).equals("Ama Mensah"));
        list(main).getChildAt(0).findViewById(R.id.connectBtn).performClick();
    }

    private static RecyclerView list(MainActivity main) {
        RecyclerView rv = main.findViewById(R.id.hotspotRecyclerView);
        // RecyclerView adds its rows as child views only during layout, so measuring at a fixed
        // 1080 px width with unbounded height and laying out first makes getChildCount and
        // getChildAt reflect the adapter's current data.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return rv;
    }

    /** Plays Android's and the user's part once the app asks for the host's Wi-Fi: it joins, the user
     * accepts the VPN, and Android starts the service. */
    private void hostNetworkJoins(MainActivity main) throws Exception {
        // The user accepts the VPN consent dialog, which grants the permission.
        ShadowVpnService.setPrepareResult(null);
        // The consent is answered before the start intent is looked for, because the app only asks
        // for the VPN service after the Wi-Fi network is available and the consent result comes
        // back.
        answerVpnConsent(main, Activity.RESULT_OK);
        Intent start = nextService(WeftShareVpnService.ACTION_START);
        // Flags 0 and start id 1; vpnStops later reuses this controller with start id 2.
        vpn = Robolectric.buildService(WeftShareVpnService.class, start).create().startCommand(0, 1);
        // Gives the service 600 ms of looper time to establish its tunnel before waiting for the
        // UI to flip to DISCONNECT.
        settle(600);
        idleUntil("connected", () -> text(main, R.id.scanBtn).equals("DISCONNECT"));
    }

    private void answerVpnConsent(MainActivity main, int result) throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The app's Wi-Fi request shows up as a registered network callback; until it exists there
        // is nothing to report the network on.
        idleUntil("Wi-Fi request", () -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
        // Reports the host's network as available on the first registered callback, with network
        // id 7.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(7));
        // Runs the tasks onAvailable posted, which is where the consent activity is started for a
        // result.
        settle(0);
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Delivers the user's answer to the same intent the app started, as RESULT_OK or
        // RESULT_CANCELED.
        shadowOf(main).receiveResult(consent, result, null);
    }

    private void vpnStops() {
        // Sends the stop action to the same service instance the controller built, as Android
        // would after the app asks for it.
        vpn.withIntent(nextService(WeftShareVpnService.ACTION_STOP)).startCommand(0, 2);
    }

    private Intent nextService(String action) {
        Intent intent;
        do {
            // Started services are queued in order; intents with other actions are taken off the
            // queue and dropped until one with the wanted action is found.
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !action.equals(intent.getAction()));
        // An empty queue ends the loop with null, and the assertion names the missing action.
        assertTrue(action, intent != null);
        return intent;
    }

    @Test
    public void tabsSwitchSectionsAndBuyWeftsOpensWallet() throws Exception {
        // Signed in with no nearby networks, so only navigation is under test.
        MainActivity main = signedInNear("kofi@weftshare.test", "kofi-pass");
        BottomNavigationView nav = main.findViewById(R.id.bottomNav);
        assertEquals("Disconnected", text(main, R.id.statusCurrentStateText));

        nav.setSelectedItemId(R.id.nav_host);
        settle(1000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.hostSection).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.overviewSection).getVisibility());

        main.findViewById(R.id.buyWeftsBtn).performClick();
        settle(1000);
        assertEquals(R.id.nav_wallet, nav.getSelectedItemId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.walletSection).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.hostSection).getVisibility());
    }

    @Test
    public void scanListsWeftShareNetworksMergedWithBackendSessions() throws Exception {
        // Ama's session is on the backend before the scan, so WeftShare_Host_1 can be merged with
        // it; WeftShare_Host_3 has no session and HomeNet is not a WeftShare network.
        backend.startSession("ama@weftshare.test", "WeftShare_Host_1", "ama-secret");
        MainActivity main = signedInNear("kofi@weftshare.test", "kofi-pass",
                "WeftShare_Host_1", "WeftShare_Host_3", "HomeNet");
        // The unknown host's network is reported to the backend, and the list is fetched again.
        idleUntil("host 3 registered", () -> backend.activeSessions() == 2);
        // Two rows, not three, shows HomeNet was left out; the second row is the newly registered
        // host's session.
        idleUntil("list fetched again", () -> list(main).getChildCount() == 2
                && text(list(main).getChildAt(1), R.id.hostNameText).equals("Esi Owusu"));
        RecyclerView rv = list(main);
        assertEquals("Ama Mensah", text(rv.getChildAt(0), R.id.hostNameText));
        assertEquals("WeftShare_Host_1", text(rv.getChildAt(0), R.id.ssidText));
    }

    @Test
    public void scanWithNoWeftShareNetworkSaysSo() throws Exception {
        MainActivity main = signedInNear("kofi@weftshare.test", "kofi-pass", "HomeNet");
        // With only HomeNet in range, the empty message is shown and the list has no rows.
        idleUntil("empty", () -> main.findViewById(R.id.noHotspotsText).getVisibility() == View.VISIBLE);
        assertEquals("No WeftShare networks detected nearby.", text(main, R.id.noHotspotsText));
        assertEquals(0, list(main).getChildCount());
    }

    @Test
    public void connectFromListThenDisconnectSettles() throws Exception {
        backend.startSession("ama@weftshare.test", "WeftShare_Host_1", "ama-secret");
        MainActivity main = signedInNear("kofi@weftshare.test", "kofi-pass", "WeftShare_Host_1");
        connectToAma(main);
        hostNetworkJoins(main);
        assertEquals(1, backend.openConnections());
        assertEquals("Connected (Client)", text(main, R.id.statusCurrentStateText));
        assertEquals("WeftShare_Host_1", text(main, R.id.statusActiveNetworkText));

        // One 100,000-byte write into the device end of the socket pair from FakeTun.
        FakeTun.write(new byte[100_000]); // counted by the tunnel as consumed
        idleUntil("traffic", () -> vpn.get().getTotalBytes() == 100_000);
        // Thirty seconds of looper time lets a heartbeat sync start, so the disconnect below races
        // with it.
        settle(30_000); // the user disconnects while a heartbeat sync is in flight
        main.findViewById(R.id.scanBtn).performClick();
        // The service is stopped by hand because Robolectric does not deliver the app's stop
        // request to the built service.
        vpnStops();
        // Both the backend's open connection and the button's label must settle; either alone
        // could pass while the other is still pending.
        idleUntil("settled", () -> backend.openConnections() == 0 && text(main, R.id.scanBtn).equals("SCAN NETWORKS"));
        assertTrue(backend.wefts("kofi@weftshare.test") < 20.0);
        assertTrue(backend.earnings("ama@weftshare.test") > 12.5);
    }

    @Test
    public void deniedVpnStillRegistersTheConnectionWithoutTunnel() throws Exception {
        backend.startSession("ama@weftshare.test", "WeftShare_Host_1", "ama-secret");
        MainActivity main = signedInNear("kofi@weftshare.test", "kofi-pass", "WeftShare_Host_1");
        connectToAma(main);
        // Cancelling consent means no VPN start intent is sent and no service is built.
        answerVpnConsent(main, Activity.RESULT_CANCELED);
        idleUntil("connected", () -> text(main, R.id.scanBtn).equals("DISCONNECT"));
        assertEquals(1, backend.openConnections());
        assertEquals("Inactive", text(main, R.id.statusTunnelText));
    }

    @Test
    public void connectIsRefusedWithoutWeftsOrWhenTheHostHasEnded() throws Exception {
        int session = backend.startSession("ama@weftshare.test", "WeftShare_Host_1", "ama-secret");
        // Esi is refused with the insufficient-balance toast, so no connection is made for her.
        MainActivity esi = signedInNear("esi@weftshare.test", "esi-pass", "WeftShare_Host_1");
        connectToAma(esi);
        assertTrue(toastIs("Insufficient Wefts balance. Please top up."));

        MainActivity kofi = signedInNear("kofi@weftshare.test", "kofi-pass", "WeftShare_Host_1");
        idleUntil("listed", () -> list(kofi).getChildCount() == 1
                && text(list(kofi).getChildAt(0), R.id.hostNameText).equals("Ama Mensah"));
        // The session is ended after the row is shown, so the app learns of it only when Connect
        // is tapped.
        backend.endSession(session);
        list(kofi).getChildAt(0).findViewById(R.id.connectBtn).performClick();
        idleUntil("ended", () -> toastIs("This host has ended their session. Refreshing network list..."));
        assertEquals(0, list(kofi).getChildCount());
        // No network callback is registered, meaning the app made no Wi-Fi request for the ended
        // session.
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void restoredConnectionKeepsHeartbeatWhichDisconnectsWhenSessionEnds() throws Exception {
        int session = backend.startSession("ama@weftshare.test", "WeftShare_Host_1", "ama-secret");
        MainActivity first = signedInNear("kofi@weftshare.test", "kofi-pass", "WeftShare_Host_1");
        connectToAma(first);
        hostNetworkJoins(first);

        // The app is closed and opened again: the connection and its heartbeat come back from prefs.
        mainController.pause().stop().destroy();
        MainActivity main = launchMain();
        assertEquals("DISCONNECT", text(main, R.id.scanBtn));
        backend.endSession(session);
        // Thirty seconds of looper time lets the restored heartbeat run and find the session
        // ended.
        settle(30_000);
        idleUntil("auto-disconnect", () -> backend.openConnections() == 0);
        assertTrue(toastIs("The host has ended their session. You have been disconnected."));
        assertEquals("Disconnected", text(main, R.id.statusCurrentStateText));
    }

    @Test
    public void qrCodeConnectsAndABadOneIsRefused() throws Exception {
        int session = backend.startSession("ama@weftshare.test", "WeftShare_Host_1", "ama-secret");
        MainActivity main = signedInNear("kofi@weftshare.test", "kofi-pass");

        // The pipe-separated form with a non-numeric session id is refused with the invalid-code
        // toast.
        scanQr(main, "WeftShare_Host_1|ama-secret|x");
        assertTrue(toastIs("Invalid QR code. Please ask the host to regenerate it."));

        // The same form with the real numeric session id starts connecting.
        scanQr(main, "WeftShare_Host_1|ama-secret|" + session);
        assertEquals("Connecting to WeftShare_Host_1…", text(main, R.id.connectingStatusText));
        main.findViewById(R.id.cancelConnectBtn).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.connectingLayout).getVisibility());
        // Cancelling withdraws the Wi-Fi request, so no network callback is left registered.
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());

        // The JSON form with ssid, passphrase and session_id keys is also accepted and goes on to
        // a full connection.
        scanQr(main, "{\"ssid\":\"WeftShare_Host_1\",\"passphrase\":\"ama-secret\",\"session_id\":" + session + "}");
        hostNetworkJoins(main);
        assertEquals(1, backend.openConnections());
    }

    private void scanQr(MainActivity main, String contents) {
        main.findViewById(R.id.scanQrBtn).performClick();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        // Confirms the scan button launches PortraitCaptureActivity, the activity whose result is
        // delivered below.
        assertEquals(PortraitCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Hands the decoded text back under the SCAN_RESULT extra, then runs the tasks that
        // handling posts.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        settle(0);
    }
}
