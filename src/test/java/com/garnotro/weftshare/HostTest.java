/*
 * Exercises MainActivity's host mode with HotspotShadow standing in for the system hotspot and a
 * cellular network set up before each test. share drives the Start Sharing button through the
 * local-only hotspot or the manual fallback, then waits until the button reads STOP SHARING and
 * the SOCKS5 proxy on WeftShareProxyServer.PORT answers. Tests check the backend session, the host
 * service intents, the QR payload and the stats the heartbeat shows, sometimes calling the backend
 * over HTTP as a second device would. The proxy's port is fixed, so stopLeftOverSharing ends any
 * sharing a test leaves running.
 */
package com.garnotro.weftshare;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;

/** Host mode through MainActivity: hotspot, session, proxy, host service, QR code and earnings. */
@Config(shadows = HostTest.HotspotShadow.class)
public class HostTest extends AppTestBase {

    static final String SSID = "DIRECT-wS-Ama";
    static final String PASS = "local-only-pass";

    /** The hotspot: starts or fails on request, and reports the tethering hotspot's state. */
    @Implements(WifiManager.class)
    public static class HotspotShadow extends ShadowWifiManager {
        /**
         * Static state shared with the app's WifiManager through the shadow; onMobileData resets
         * it because it would otherwise carry over between tests.
         */
        static boolean fail;
        static boolean apOn;

        @Implementation
        protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
            WifiManager wm = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
            // The result is posted to the app's handler, so the callback runs only once that
            // looper is idled, as a real hotspot start would be asynchronous.
            handler.post(() -> {
                if (fail) {
                    callback.onFailed(WifiManager.LocalOnlyHotspotCallback.ERROR_INCOMPATIBLE_MODE);
                } else {
                    callback.onStarted(wm.new LocalOnlyHotspotReservation(new SoftApConfiguration.Builder()
                            .setSsid(SSID).setPassphrase(PASS, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build()));
                }
            });
        }

        @Implementation
        protected boolean isWifiApEnabled() {
            // Reports the tethering hotspot as on or off, which the manual fallback and the
            // state-change test depend on.
            return apOn;
        }
    }

    private MainActivity main;

    @Before
    public void onMobileData() {
        HotspotShadow.fail = false;
        HotspotShadow.apOn = false;
        // Clears Robolectric's default networks so the only one present is the cellular network
        // with internet added next.
        shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        network(1, NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    @After
    public void stopLeftOverSharing() {
        // Stops sharing left on by a test so the next test can bind the proxy port and the host
        // service is not left running.
        if (main != null && button().equals("STOP SHARING")) tap();
    }

    @Test
    public void localOnlyHotspotRegistersSessionAndStartsProxyAndHostService() throws Exception {
        share(false);
        assertEquals(1, backend.activeSessions());
        assertTrue(proxyAnswers());
        assertEquals(SSID, text(main, R.id.hostSsidDisplay));
        assertEquals(PASS, text(main, R.id.hostPassphraseDisplay));
        assertEquals(View.VISIBLE, main.findViewById(R.id.showQrBtn).getVisibility());
        main.findViewById(R.id.scanBtn).performClick();
        assertEquals("Stop sharing before switching to client mode.", ShadowToast.getTextOfLatestToast());
        // The first started service intent after sharing begins is the host service start.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(WeftShareHostService.ACTION_START, start.getAction());
        WeftShareHostService service = Robolectric.buildService(WeftShareHostService.class, start)
                .create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("WeftShare Sharing", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void manualFallbackRegistersSessionOnlyOnceHotspotIsOn() throws Exception {
        HotspotShadow.fail = true;
        // With the hotspot failing, the first tap falls back to asking the user to enable their
        // own hotspot.
        open();
        tap();
        idleUntil("fallback", () -> button().equals("MY HOTSPOT IS READY"));
        // While isWifiApEnabled is false, this tap is refused and the button keeps its fallback
        // label.
        tap();
        assertTrue(toastIs("Your hotspot doesn't appear to be on yet. Enable it in Settings first."));
        assertEquals("MY HOTSPOT IS READY", button());
        HotspotShadow.apOn = true;
        tap();
        idleUntil("session", () -> button().equals("STOP SHARING"));
        assertEquals(1, backend.activeSessions());
        assertEquals("WeftShare_Host_1", text(main, R.id.hostSsidDisplay));
        // The generated passphrase is WEFT- followed by six characters from A to Z and 2 to 9.
        assertTrue(text(main, R.id.hostPassphraseDisplay).matches("WEFT-[A-Z2-9]{6}"));
    }

    @Test
    public void startRefusedWhileClientOrLocationOffOrOnWifiWithoutPremium() throws Exception {
        signIn("ama@weftshare.test", "ama-pass");
        // Marks a client connection as active in prefs before launch, so the host start is refused
        // for it.
        prefs.edit().putBoolean("is_connected", true).commit();
        main = launchMain();
        refused("Disconnect from your active session before starting host mode.");

        prefs.edit().putBoolean("is_connected", false).commit();
        main = launchMain();
        LocationManager lm = main.getSystemService(LocationManager.class);
        // Both providers are turned off; GPS is turned back on below, which is enough to pass the
        // location check.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        refused("Location services (GPS) must be enabled to start the hotspot.");

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Adds a Wi-Fi network alongside the cellular one, which triggers the Premium refusal for
        // this account.
        network(2, NetworkCapabilities.TRANSPORT_WIFI);
        refused("Sharing a Wi-Fi connection requires a Premium account. Upgrade to unlock this feature.");
    }

    @Test
    public void stopSharingEndsSessionProxyAndHostService() throws Exception {
        share(false);
        // Takes the start intent off the queue so the next started service read is the stop.
        shadowOf(app).getNextStartedService();
        tap();
        assertFalse(proxyAnswers());
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(WeftShareHostService.ACTION_STOP, stop.getAction());
        WeftShareHostService service = Robolectric.buildService(WeftShareHostService.class, stop)
                .create().startCommand(0, 2).get();
        // The stop intent makes the host service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
        idleUntil("session ended", () -> backend.activeSessions() == 0);
        assertEquals("START SHARING", button());
    }

    @Test
    public void hotspotTurnedOffOutsideAppStopsSharing() throws Exception {
        // Manual mode, so the hotspot is reported on through apOn, which is cleared below before
        // the state broadcast.
        share(true);
        HotspotShadow.apOn = false;
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 11));
        idleUntil("session ended", () -> backend.activeSessions() == 0);
        assertEquals("START SHARING", button());
        assertFalse(proxyAnswers());
    }

    @Test
    public void qrDialogShowsSessionCodeAndCopyPutsSsidOnClipboard() throws Exception {
        share(false);
        main.findViewById(R.id.showQrBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Searches the dialog's view tree for the first ImageView holding a bitmap, which is the
        // rendered QR code.
        Bitmap qr = bitmapIn(dialog.getWindow().getDecorView());
        int w = qr.getWidth(), h = qr.getHeight();
        int[] pixels = new int[w * h];
        qr.getPixels(pixels, 0, w, 0, 0, w, h);
        // Decodes the QR code with ZXing from the bitmap's ARGB pixels and parses the text as
        // JSON.
        JSONObject payload = new JSONObject(new QRCodeReader().decode(new BinaryBitmap(
                new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText());
        assertEquals(SSID, payload.getString("ssid"));
        assertEquals(PASS, payload.getString("passphrase"));
        // The QR code's session id must equal the one the app saved in prefs.
        assertEquals(prefs.getInt("active_session_id", -1), payload.getInt("session_id"));

        main.findViewById(R.id.copySsidBtn).performClick();
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        assertEquals(SSID, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void heartbeatShowsConnectedClientAndEarningsFromSessionStats() throws Exception {
        share(false);
        assertEquals("GH₵ 12.50", text(main, R.id.cardEarningsBalance));
        // Logs in as Kofi over HTTP and connects him to Ama's active session, outside the app.
        String token = post("/auth/login.php", null,
                "{\"email\":\"kofi@weftshare.test\",\"password\":\"kofi-pass\"}").getString("token");
        int connection = post("/sessions/connect.php", token,
                "{\"session_id\":" + prefs.getInt("active_session_id", -1) + "}").getInt("connection_id");
        // Reports 1,073,741,824 bytes consumed; divided by 1,048,576 that is the 1024.00 MB shown
        // in Data Shared.
        post("/sessions/sync.php", token,
                "{\"connection_id\":" + connection + ",\"data_consumed_bytes\":1073741824}");
        // Two seconds of looper time lets the host heartbeat fetch the session stats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idleUntil("stats", () -> text(main, R.id.hostConnectedClients).equals("1"));
        assertEquals("1024.00 MB", text(main, R.id.hostDataShared));
        assertEquals("GH₵ 15.65", text(main, R.id.cardEarningsBalance));
    }

    @Test
    public void restoredSharingStateRestartsProxyAndHostServiceAndBackKeepsAppAlive() throws Exception {
        int session = backend.startSession("ama@weftshare.test", "WeftShare_Host_1", "WEFT-ABC234");
        HotspotShadow.apOn = true;
        signIn("ama@weftshare.test", "ama-pass");
        // Prefs written as a running session would leave them, so launchMain restores sharing
        // instead of starting it.
        prefs.edit().putBoolean("is_sharing", true).putInt("active_session_id", session)
                .putString("last_ssid", "WeftShare_Host_1").putString("last_passphrase", "WEFT-ABC234").commit();
        main = launchMain();
        assertEquals(WeftShareHostService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        assertEquals("STOP SHARING", button());
        assertEquals("WeftShare_Host_1", text(main, R.id.hostSsidDisplay));
        assertEquals("WEFT-ABC234", text(main, R.id.hostPassphraseDisplay));
        // The proxy is restarted in the background, so it is polled until it answers.
        idleUntil("proxy", HostTest::proxyAnswers);

        main.getOnBackPressedDispatcher().onBackPressed();
        // Pressing back while sharing leaves the activity running.
        assertFalse(main.isFinishing());
    }

    // Helpers.

    private void open() throws InterruptedException {
        signIn("ama@weftshare.test", "ama-pass");
        main = launchMain();
    }

    /** Starts sharing through the local-only hotspot, or the manual fallback with the hotspot on. */
    private void share(boolean manual) throws InterruptedException {
        // fail and apOn are set together: the manual path needs the hotspot start to fail and the
        // hotspot to be reported on.
        HotspotShadow.fail = manual;
        HotspotShadow.apOn = manual;
        open();
        tap();
        if (manual) {
            idleUntil("fallback", () -> button().equals("MY HOTSPOT IS READY"));
            tap();
        }
        // Waits for both the button label and the proxy, because the proxy may come up after the
        // UI changes.
        idleUntil("sharing", () -> button().equals("STOP SHARING") && proxyAnswers());
    }

    private void tap() {
        main.findViewById(R.id.startSharingBtn).performClick();
    }

    private String button() {
        return text(main, R.id.startSharingBtn);
    }

    private void refused(String toast) throws InterruptedException {
        tap();
        // Runs queued tasks so the refusal toast has been shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals("START SHARING", button());
        assertEquals(0, backend.activeSessions());
    }

    private void network(int id, int transport) {
        Network network = ShadowNetwork.newInstance(id);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The legacy network type follows the transport: TYPE_WIFI for Wi-Fi and TYPE_MOBILE for
        // anything else.
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                transport == NetworkCapabilities.TRANSPORT_WIFI ? ConnectivityManager.TYPE_WIFI
                        : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(network, caps);
    }

    /** Whether a SOCKS5 proxy answers the no-auth greeting on 127.0.0.1:8888. */
    private static boolean proxyAnswers() {
        try (Socket socket = new Socket("127.0.0.1", WeftShareProxyServer.PORT)) {
            socket.setSoTimeout(2000);
            // SOCKS5 greeting: version 5, one method offered, method 0 (no authentication).
            socket.getOutputStream().write(new byte[]{5, 1, 0});
            InputStream in = socket.getInputStream();
            // Only the reply 5, 0 counts as an answer; a closed stream returns -1 and fails the
            // check.
            return in.read() == 5 && in.read() == 0;
        } catch (IOException e) {
            return false;
        }
    }

    private static Bitmap bitmapIn(View view) {
        // Depth-first: the view itself is checked before its children, and the first bitmap found
        // wins; null if there is none.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Bitmap found = bitmapIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Calls the backend as another device would. */
    private JSONObject post(String path, String token, String json) throws Exception {
        // Sends the JSON body with an optional bearer token and returns the response's data
        // object; a missing data key makes getJSONObject throw.
        HttpURLConnection http = (HttpURLConnection) new URL(backend.baseUrl() + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        if (token != null) http.setRequestProperty("Authorization", "Bearer " + token);
        http.getOutputStream().write(json.getBytes(UTF_8));
        return new JSONObject(new String(http.getInputStream().readAllBytes(), UTF_8)).getJSONObject("data");
    }
}
