/*
 * Runs both sides of a paid peer-to-peer internet sharing flow from one activity, switching
 * between four tab sections. As host it opens a local-only hotspot or walks the user through
 * manual tethering, then starts a local proxy, registers a session on the backend, starts a
 * foreground host service and polls session stats to show live earnings. As client it scans for
 * matching Wi-Fi names, merges them with the backend's discovery list, joins the chosen hotspot,
 * starts a VPN service, registers a connection and syncs byte counts every 30 seconds to keep a
 * live Wefts balance. The flags isSharing and isConnected, the session and connection ids and the
 * cached balances are shared by both flows and mirrored in SharedPreferences, so a recreated
 * activity can restore them. The host side runs hotspot, proxy, session registration, then
 * service; the client side runs physical link, VPN, connection registration, then heartbeat.
 */
package com.garnotro.weftshare;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.net.wifi.ScanResult;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.garnotro.weftshare.adapters.HotspotAdapter;
import com.garnotro.weftshare.models.Hotspot;
import com.garnotro.weftshare.network.VolleySingleton;
import com.garnotro.weftshare.network.WeftShareRequest;
import com.garnotro.weftshare.util.NetworkStateDetector;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's connect-click callback, so each hotspot row routes its tap to
 * onConnectClick. Volley responses and the Handler-based timers run on the main thread, while
 * network and VPN listener callbacks move to it through runOnUiThread before touching views.
 */
public class MainActivity extends AppCompatActivity implements HotspotAdapter.OnConnectClickListener {

    /**
     * Request code for the VpnService consent screen started in startVpnForHotspot and matched in
     * onActivityResult, which then either launches the tunnel or registers the connection without
     * it.
     */
    private static final int VPN_PERMISSION_REQUEST = 200;

    /**
     * One request code covers both the location and the nearby-Wi-Fi request made in
     * checkAndRequestLocationPermission; the result handler treats the whole batch as denied if
     * any entry is refused.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 101;
    private static final int PERMISSION_REQUEST_NEARBY_WIFI = 102;

    // ── QR scan ──────────────────────────────────────────────────────────────
    private static final int QR_SCAN_REQUEST        = 201;
    /**
     * Request code for the camera prompt in startQrScan; onRequestPermissionsResult checks the
     * location code first and, on a camera grant, goes straight into doStartQrScan so the user
     * does not have to tap again.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 102;
    /**
     * Registered in onCreate before the activity starts, as the Activity Result API requires; it
     * stays null on the logged-out path, where onCreate returns before reaching the registration.
     */
    private ActivityResultLauncher<ScanOptions> qrScanLauncher;
    /**
     * Period shared by the client sync loop and the host stats loop; the client's first tick waits
     * one full period, the host's first poll only two seconds.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 30_000L;

    /**
     * Private preference store holding the auth token, cached balances, premium flag, display name
     * and email, the sharing and connection flags with their ids, the last SSID and passphrase,
     * and a custom backend URL; logout wipes everything except that URL.
     */
    private SharedPreferences prefs;

    // Top Pill Toggle
    private Button modeClientBtn = null;
    private Button modeHostBtn = null;

    // Balance cards, texts and buttons
    private TextView cardWeftsBalance, cardEarningsBalance, tvGreeting, tvUserId, tvLastUpdated;
    private MaterialButton scanBtn, scanQrBtn, startSharingBtn, showQrBtn;
    private ImageButton logoutBtn, serverSettingsBtn, copySsidBtn, copyPassphraseBtn;

    /**
     * Besides the "no networks" message, this view shows the live "Data Consumed" line while a
     * client session is active, so updateClientUI makes it visible in place of the hotspot list.
     */
    private TextView noHotspotsText;

    // Sections
    private LinearLayout overviewSection, clientSection, hostSection;
    private LinearLayout walletSection;
    /**
     * The section now on screen; switchTab compares the requested target against it to skip a
     * redundant fade, and it only changes when the fade-out finishes.
     */
    private View currentSection;

    // ── Overview live stats ───────────────────────────────────────────────────
    private TextView statusCurrentStateText;
    private TextView statusActiveNetworkText;
    private TextView statusTunnelText;
    private TextView statusSessionTrafficText;

    // Client UI
    private RecyclerView hotspotRecyclerView;
    private HotspotAdapter hotspotAdapter;
    /**
     * Created once and handed to the adapter in setupRecyclerView; the scan, merge and
     * session-check paths clear and refill this same instance instead of replacing it.
     */
    private List<Hotspot> discoveredHotspots = new ArrayList<>();
    private Hotspot pendingVpnHotspot; // held while waiting for VPN permission dialog

    // Connecting overlay (Client tab)
    private LinearLayout connectingLayout;
    private TextView connectingStatusText;
    private MaterialButton cancelConnectBtn;

    // Host UI
    private TextView hostSsidDisplay, hostPassphraseDisplay, hostStatusText;
    private LinearLayout hostDetailsLayout;

    private BottomNavigationView bottomNav;

    // Host Logic
    private boolean isSharing = false;
    /**
     * Backend session id for the host side, -1 when no session exists; restored from and cleared
     * in preferences together with isSharing.
     */
    private int activeSessionId = -1;
    /**
     * Non-null only on the local-only hotspot path. A null value while sharing is read by the
     * diagnostics receiver and onResume as the manual tethering path, where they watch for the
     * user turning the hotspot off. After a process restart it stays null, so restored sessions
     * are watched the same way.
     */
    private WifiManager.LocalOnlyHotspotReservation hotspotReservation;
    /**
     * Replaced with a new instance on each start unless the current one reports running;
     * stopProxyServer stops it and sets the field to null, which the byte readers check for.
     */
    private WeftShareProxyServer proxyServer;
    /**
     * Snapshot of Wi-Fi, mobile data and hotspot state. It is retaken before each decision that
     * reads it (resume, start sharing, scanning, confirming a manual hotspot) and is not kept
     * current in between.
     */
    private NetworkStateDetector deviceState;
    /**
     * Both host heartbeat fields are null while stopped; the runnable only reschedules itself
     * while isSharing is true and this handler is non-null.
     */
    private Handler hostHeartbeatHandler;
    private Runnable hostHeartbeatRunnable;

    // Client Logic
    private boolean isConnected = false;
    private int currentSessionId = -1;
    /**
     * SSID shown on the Overview card while connected; it is set together with isConnected and is
     * not restored after recreation, so the card then falls back to "Active".
     */
    private String currentHostSsid;
    /**
     * Main-thread handler shared by the timeouts of both connection paths;
     * removeCallbacksAndMessages(null) clears every pending timeout at once, so the code expects
     * only one connection attempt at a time.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Backend connection id sent with each heartbeat sync and with the final disconnect report; -1
     * when no connection exists.
     */
    private int activeConnectionId = -1;
    /**
     * Non-null while a WifiNetworkSpecifier request is outstanding; the 45-second timeout only
     * runs its teardown if this is still set, and releasePhysicalNetwork unregisters and clears
     * it.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    private BroadcastReceiver legacyConnectionReceiver; // pre-Q connection wait, unregistered on cancel
    /**
     * The heartbeat runnable compares itself with heartbeatRunnable before rescheduling, so
     * clearing these fields stops the loop even while a sync response is still in flight.
     */
    private Handler heartbeatHandler;
    private Runnable heartbeatRunnable;

    // Consecutive heartbeat failures — used to detect unresponsive/hung host
    private int consecutiveHeartbeatFailures = 0;

    // Client live billing state
    private double clientStartBalance = 0.0;
    /**
     * clientStartBalance is the server-side Wefts balance that the live display counts down from,
     * refreshed by the profile fetch, at connect time and from current_balance in each sync.
     * clientUnsettledCost is the cost the backend reports as not yet settled, and it is subtracted
     * from that base in full.
     */
    private double clientUnsettledCost = 0.0;
    /**
     * Price per GB used for the local estimate; it stays 4.0 until the connect or sync response
     * supplies weft_rate_per_gb_ghs.
     */
    private double clientRatePerGb = 4.0;
    /**
     * Byte total reported at the last successful sync; only bytes above it are priced locally, and
     * the part up to it is represented by clientUnsettledCost from the server.
     */
    private long clientLastSyncedBytes = 0;

    // Host live earnings state
    private double hostStartEarnings = 0.0;
    /**
     * hostStartEarnings is the earnings balance that live earnings are added to, taken from the
     * cached or fetched profile. The pricing type selects the formula in
     * updateHostRealTimeEarnings; it and the share, rate and conversion fields below keep their
     * defaults until the first host stats response overwrites them.
     */
    private String hostPricingType = "flat_money";
    private double hostShareFlat = 3.15;
    private double hostSharePercent = 90.0;
    private double hostShareWefts = 31.5;
    private double weftsPerGhs = 10.0;
    private double hostRatePerGb = 4.0;
    /**
     * Last client count reported by the stats endpoint, reused by the proxy listener and the
     * profile refresh, which have no count of their own.
     */
    private int hostConnectedClientsCount = 0;

    // QR code display — populated after host session starts
    private String activeQrSsid;
    /**
     * The three QR fields are filled by updateHostUI from the saved SSID and passphrase while
     * sharing and cleared when sharing ends; showQrCodeDialog refuses to draw a code while either
     * string is null.
     */
    private String activeQrPassphrase;
    private int activeQrSessionId;

    /**
     * Registered in startWifiScan just before a scan and removed at the start of
     * processScanResults, so each registration handles at most one results broadcast.
     */
    private final BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            processScanResults();
        }
    };

    // System-level diagnostics receiver to track other apps and physical Wi-Fi state
    private final BroadcastReceiver diagnosticsReceiver = new BroadcastReceiver() {
        // Registered once in onCreate and removed in onDestroy; apart from logging, its only
        // action is stopping a manual-tethering session when the access point goes down.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            Log.d("WeftShareDiagnostics", "onReceive Action: " + action);

            // Hotspot (AP) state action and extras are hidden WifiManager members, referenced by value
            if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                // A missing extra defaults to the value the switch below labels DISABLED, so a
                // broadcast without the extra counts as the hotspot being off.
                int state = intent.getIntExtra("wifi_state", 11);
                // Every branch of the switch, default included, assigns stateStr, so this initial
                // label is never logged.
                String stateStr = "ENABLED";
                switch (state) {
                    case 10: stateStr = "DISABLING"; break;
                    case 11: stateStr = "DISABLED"; break;
                    case 12: stateStr = "ENABLING"; break;
                    case 13: stateStr = "ENABLED"; break;
                    case 14: stateStr = "FAILED"; break;
                    default: stateStr = "UNKNOWN (" + state + ")"; break;
                }
                Log.d("WeftShareDiagnostics", "Hotspot (AP) state changed: " + stateStr);
                
                // Detect if the manual tethering hotspot is turned off outside our app
                if ((state == 10 || state == 11) && isSharing && hotspotReservation == null) {
                    // Only the manual tethering path is checked: when a local-only reservation
                    // exists, the broadcast is just logged. A state labelled DISABLING or DISABLED
                    // while sharing stops the whole session, backend included.
                    Log.w("WeftShareDiagnostics", "Manual Hotspot disabled outside app. Stopping sharing.");
                    stopSharing();
                }
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // Values outside the four listed states keep the UNKNOWN label; this branch only
                // logs.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                String stateStr = "UNKNOWN";
                switch (state) {
                    case WifiManager.WIFI_STATE_ENABLING: stateStr = "ENABLING"; break;
                    case WifiManager.WIFI_STATE_ENABLED: stateStr = "ENABLED"; break;
                    case WifiManager.WIFI_STATE_DISABLING: stateStr = "DISABLING"; break;
                    case WifiManager.WIFI_STATE_DISABLED: stateStr = "DISABLED"; break;
                }
                Log.d("WeftShareDiagnostics", "Wi-Fi adapter state changed: " + stateStr);
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                Log.d("WeftShareDiagnostics", "Wi-Fi network connection state changed: " + (networkInfo != null ? networkInfo.toString() : "null"));
            } else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                Log.d("WeftShareDiagnostics", "Connectivity changed.");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge drawing is switched on before the layout is set; the insets listener below
        // pads only the top and sides and leaves the bottom at zero.
        androidx.activity.EdgeToEdge.enable(this);

        // The API configuration is initialised before any request is built and before the login
        // check, so it runs even when the user is sent to login.
        com.garnotro.weftshare.network.ApiConfig.init(this);
        com.garnotro.weftshare.util.AppUpdater.checkVersion(this);

        setContentView(R.layout.activity_main);
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            androidx.core.graphics.Insets systemBars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, 0);
            return insets;
        });

        prefs = getSharedPreferences("WeftSharePrefs", MODE_PRIVATE);

        // Without a stored token the user goes to LoginActivity and this activity finishes; the
        // early return skips the launcher, views, receivers and restore steps.
        if (!prefs.contains("auth_token")) {
            startLogin();
            return;
        }

        // Initialise QR scan launcher early so it's ready when the button is tapped
        qrScanLauncher = registerForActivityResult(new ScanContract(), result -> {
            // A null content means the scanner closed without reading a code.
            if (result.getContents() != null) {
                handleQrScanResult(result.getContents());
            } else {
                Toast.makeText(this, "QR scan cancelled.", Toast.LENGTH_SHORT).show();
            }
        });

        // Intercept back press and move task to back to keep services alive
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Log.d("WeftShareDiagnostics", "Back pressed: moving task to back to keep sharing alive.");
                // Back moves the whole task behind other apps instead of finishing, so onDestroy,
                // which tears down the hotspot, proxy and VPN, is not reached through the back
                // button.
                moveTaskToBack(true);
            }
        });

        // Views must be looked up first, because setupListeners and setupRecyclerView dereference
        // them, as do the UI updates that follow.
        initViews();
        setupListeners();
        setupRecyclerView();

        // Restore persisted host/session state so buttons show correct labels after process restart
        isSharing = prefs.getBoolean("is_sharing", false);
        // State is read back only after the views exist, because updateHostUI and updateClientUI
        // rewrite buttons and start heartbeats from it.
        activeSessionId = prefs.getInt("active_session_id", -1);
        isConnected = prefs.getBoolean("is_connected", false);
        activeConnectionId = prefs.getInt("active_connection_id", -1);

        // Restart the proxy and the host foreground service for a restored sharing session
        if (isSharing) {
            // The hotspot itself is not reopened here; hotspotReservation stays null, so the
            // restored session is watched like a manual tethering one.
            startProxyServer();
            startHostService();
        }

        // While sharing, updateHostUI restarts the host stats loop; while connected,
        // updateClientUI restarts the client heartbeat from the saved session id and rewires the
        // VPN byte listener.
        updateHostUI();
        updateClientUI();

        // Initialise the passive device state snapshot (no enforcement triggers)
        deviceState = NetworkStateDetector.snapshot(this);

        // Shows the cached balances at once and replaces them when the server answers; the
        // permission check that follows may bring up a system dialog.
        fetchUserProfile();
        checkAndRequestLocationPermission();
        // Scanning is skipped while sharing, because resolveClientModePrecheck would refuse it
        // with a toast anyway.
        if (!isSharing) {
            scanNetworks();
        }

        // Register system diagnostic receivers
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // From API 33 a runtime receiver takes an export flag; the exported form lets it receive
        // these broadcasts, which come from the system rather than from the app.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(diagnosticsReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(diagnosticsReceiver, filter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("WeftShareDiagnostics", "onResume: App foregrounded.");

        // The snapshot is retaken on every return to the foreground so the hotspot check below
        // sees current state.
        deviceState = NetworkStateDetector.snapshot(this);
        Log.d("WeftShareDiagnostics", "Device State Snapshot: " +
                "WifiConnected=" + deviceState.isWifiConnected() + ", " +
                "MobileInternet=" + deviceState.hasMobileInternet() + ", " +
                "HotspotOn=" + deviceState.hotspotOn + ", " +
                "HotspotReservationActive=" + (hotspotReservation != null));

        // Foreground Resume check: detect if manual hotspot was turned off outside the app
        if (isSharing && hotspotReservation == null && !deviceState.hotspotOnReflectionFailed && !deviceState.hotspotOn) {
            // hotspotOn is trusted only when its reflection lookup worked; when reading failed
            // nothing is concluded, and a session holding a local-only reservation is not checked
            // here.
            Log.w("WeftShareDiagnostics", "onResume: Manual hotspot turned off outside the app. Stopping sharing.");
            stopSharing();
        }

        // Client mode: re-wire the traffic counter listener to the live service instance.
        if (isConnected) {
            // The service instance may have changed while the activity was in the background, so
            // the listener is attached again and the balance redrawn from its current byte count.
            setupVpnListenerIfRunning();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("WeftShareDiagnostics", "onPause: App backgrounded.");
    }

    @Override
    protected void onDestroy() {
        Log.d("WeftShareDiagnostics", "onDestroy: Activity destroyed. Cleaning up connections...");
        // Teardown covers only the role that is active; handleLogout clears both flags through
        // stopSharing and disconnectSession before it finishes the activity, so a logout does not
        // repeat this work.
        if (isSharing) {
            closePhysicalHotspot();
            stopProxyServer();
            stopHostHeartbeat();
        }
        if (isConnected) {
            stopVpnService();
            releasePhysicalNetwork();
            stopSessionHeartbeat();
        }
        // The try/catch also covers the logged-out path, where onCreate returned before
        // registering this receiver.
        try {
            unregisterReceiver(diagnosticsReceiver);
        } catch (Exception e) {
            Log.w("WeftShareDiagnostics", "Failed to unregister diagnostics receiver: " + e.getMessage());
        }
        super.onDestroy();
    }

    /**
     * Looks up every view once and seeds the greeting and email from cached profile values. Some
     * of these views are null-checked before use elsewhere; the others are dereferenced directly
     * by setupListeners.
     */
    private void initViews() {
        // Top Card / Pill
        cardWeftsBalance = findViewById(R.id.cardWeftsBalance);
        cardEarningsBalance = findViewById(R.id.cardEarningsBalance);
        logoutBtn = findViewById(R.id.logoutBtn);
        serverSettingsBtn = findViewById(R.id.serverSettingsBtn);
        tvGreeting = findViewById(R.id.tvGreeting);
        tvUserId = findViewById(R.id.tvUserId);
        tvLastUpdated = findViewById(R.id.tvLastUpdated);
        
        // The greeting uses the text before the first space of the cached display_name, so "First
        // Last" becomes "Hey, First!", and an empty name becomes "Hey, there!".
        if (prefs != null) {
            String userName = prefs.getString("display_name", "");
            if (userName.contains(" ")) {
                userName = userName.substring(0, userName.indexOf(" "));
            } else if (userName.isEmpty()) {
                userName = "there";
            }
            if (tvGreeting != null) {
                tvGreeting.setText("Hey, " + userName + "!");
            }
            if (tvUserId != null) {
                tvUserId.setText(prefs.getString("user_email", ""));
            }
        }

        // Bottom Nav
        bottomNav = findViewById(R.id.bottomNav);

        // Sections
        overviewSection = findViewById(R.id.overviewSection);
        clientSection = findViewById(R.id.clientSection);
        hostSection = findViewById(R.id.hostSection);
        walletSection = findViewById(R.id.walletSection);
        // Starting from the overview section means that selecting the overview tab first does
        // nothing in switchTab.
        currentSection = overviewSection;

        // Overview live stats
        statusCurrentStateText = findViewById(R.id.statusCurrentStateText);
        statusActiveNetworkText = findViewById(R.id.statusActiveNetworkText);
        statusTunnelText = findViewById(R.id.statusTunnelText);
        statusSessionTrafficText = findViewById(R.id.statusSessionTrafficText);

        // Client
        hotspotRecyclerView = findViewById(R.id.hotspotRecyclerView);
        noHotspotsText = findViewById(R.id.noHotspotsText);
        scanBtn = findViewById(R.id.scanBtn);

        // Host
        hostStatusText = findViewById(R.id.hostStatusText);
        hostDetailsLayout = findViewById(R.id.hostDetailsLayout);
        hostSsidDisplay = findViewById(R.id.hostSsidDisplay);
        hostPassphraseDisplay = findViewById(R.id.hostPassphraseDisplay);
        copySsidBtn = findViewById(R.id.copySsidBtn);
        copyPassphraseBtn = findViewById(R.id.copyPassphraseBtn);
        startSharingBtn = findViewById(R.id.startSharingBtn);
        showQrBtn = findViewById(R.id.showQrBtn);

        // QR scan button (Client tab)
        scanQrBtn = findViewById(R.id.scanQrBtn);

        // Connecting overlay (Client tab)
        connectingLayout   = findViewById(R.id.connectingLayout);
        connectingStatusText = findViewById(R.id.connectingStatusText);
        cancelConnectBtn   = findViewById(R.id.cancelConnectBtn);
    }

    /**
     * Wires the buttons once; the listeners of startSharingBtn and scanBtn are later replaced by
     * fallbackManualSharing, updateHostUI and updateClientUI as the mode changes. The refresh and
     * buy buttons are looked up here and skipped if missing.
     */
    private void setupListeners() {
        logoutBtn.setOnClickListener(v -> handleLogout());

        if (serverSettingsBtn != null) {
            serverSettingsBtn.setOnClickListener(v -> showServerSettingsPinDialog());
        }

        bottomNav.setOnItemSelectedListener(item -> {
            switchTab(item.getItemId());
            return true;
        });

        scanBtn.setOnClickListener(v -> scanNetworks());
        startSharingBtn.setOnClickListener(v -> toggleSharing());
        showQrBtn.setOnClickListener(v -> showQrCodeDialog());
        scanQrBtn.setOnClickListener(v -> startQrScan());
        cancelConnectBtn.setOnClickListener(v -> cancelConnection());

        copySsidBtn.setOnClickListener(v -> copyToClipboard("SSID", hostSsidDisplay.getText().toString()));
        copyPassphraseBtn.setOnClickListener(v -> copyToClipboard("Passphrase", hostPassphraseDisplay.getText().toString()));

        View refreshBalancesBtn = findViewById(R.id.refreshBalancesBtn);
        if (refreshBalancesBtn != null) {
            refreshBalancesBtn.setOnClickListener(v -> fetchUserProfile());
        }

        View buyWeftsBtn = findViewById(R.id.buyWeftsBtn);
        if (buyWeftsBtn != null) {
            // Selecting the wallet item fires the bottom-nav listener, so the switch goes through
            // switchTab just like a tap on the tab.
            buyWeftsBtn.setOnClickListener(v -> {
                bottomNav.setSelectedItemId(R.id.nav_wallet);
            });
        }
    }

    /**
     * Maps a bottom-nav id to its section, and any unknown id lands on the overview. Entering the
     * Connect tab starts a scan when that section is not already visible, and this happens before
     * the same-section check.
     */
    private void switchTab(int id) {
        View target;
        if (id == R.id.nav_connect) {
            target = clientSection;
            if (clientSection.getVisibility() != View.VISIBLE) {
                scanNetworks();
            }
        } else if (id == R.id.nav_host) {
            target = hostSection;
        } else if (id == R.id.nav_wallet) {
            target = walletSection;
        } else {
            target = overviewSection; // nav_overview
        }

        if (target == currentSection) return;

        // The other sections are hidden only after the fade-out ends, and currentSection is
        // updated in the same end action.
        fadeOut(currentSection, () -> {
            overviewSection.setVisibility(View.GONE);
            clientSection.setVisibility(View.GONE);
            hostSection.setVisibility(View.GONE);
            walletSection.setVisibility(View.GONE);

            target.setVisibility(View.VISIBLE);
            fadeIn(target);
            currentSection = target;
        });
    }

    private void fadeIn(View view) {
        // Alpha is set to zero before the animator runs so the section does not appear at full
        // opacity for a frame; the fade lasts 200 ms on a decelerating curve.
        view.setAlpha(0f);
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        anim.setDuration(200);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
    }

    private void fadeOut(View view, Runnable onEnd) {
        // A missing or hidden view has nothing to fade, so the end action runs at once and the tab
        // switch still happens. A faded-out view keeps alpha zero, which fadeIn resets when it is
        // shown again.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            onEnd.run();
            return;
        }
        view.animate().alpha(0f).setDuration(150).withEndAction(onEnd).start();
    }

    private void copyToClipboard(String label, String text) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText(label, text);
        // The toast appears only when the clipboard service was obtained and the text was placed
        // on it.
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, label + " copied to clipboard", Toast.LENGTH_SHORT).show();
        }
    }

    private void setupRecyclerView() {
        // The adapter receives the shared discoveredHotspots list and this activity as its click
        // listener.
        hotspotRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        hotspotAdapter = new HotspotAdapter(discoveredHotspots, this);
        hotspotRecyclerView.setAdapter(hotspotAdapter);
    }

    // --- LOCATION PERMISSIONS ---

    private boolean checkAndRequestLocationPermission() {
        // Returns true only when every needed permission is already held. Otherwise it fires the
        // request and returns false; because the result handler only shows a toast, the user must
        // retry the action after granting. From API 33 both fine location and nearby Wi-Fi are
        // needed; below that, fine location alone.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            boolean fineLoc = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean nearbyWifi = ActivityCompat.checkSelfPermission(this, Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED;
            
            if (!fineLoc || !nearbyWifi) {
                ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.NEARBY_WIFI_DEVICES
                    }, PERMISSION_REQUEST_LOCATION);
                return false;
            }
            return true;
        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
                return false;
            }
            return true;
        }
    }

    /**
     * An empty result array, as from an interrupted request, counts as denied. Only the camera
     * branch resumes its action on a grant; the location branch just reports the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            boolean allGranted = true;
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            } else {
                allGranted = false;
            }
            if (allGranted) {
                Toast.makeText(this, "Required permissions granted.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Location and Nearby Wi-Fi permissions are required for Wi-Fi discovery and Sharing.", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == CAMERA_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doStartQrScan(); // Camera permission just granted — proceed immediately
            } else {
                Toast.makeText(this, "Camera permission is required to scan the host's QR code.", Toast.LENGTH_LONG).show();
            }
        }
    }

    // --- NETWORK UTILS ---

    private void fetchUserProfile() {
        // Read cached balances as immediate fallback (from last successful API fetch)
        double cachedWefts = Double.longBitsToDouble(prefs.getLong("cached_weft_balance", Double.doubleToLongBits(0.0)));
        // SharedPreferences has no double type, so balances are stored as the raw bit pattern from
        // doubleToLongBits and read back with longBitsToDouble; a missing key yields 0.0.
        double cachedEarnings = Double.longBitsToDouble(prefs.getLong("cached_earnings_balance", Double.doubleToLongBits(0.0)));

        // Initialize live state with cached values
        clientStartBalance = cachedWefts;
        // The live bases take the cached values first, so the live formulas have a starting point
        // before the server answers.
        hostStartEarnings = cachedEarnings;

        // Show cached values immediately while network request is in flight
        if (isConnected) {
            // While a role is active, its card shows the live value derived from the base plus
            // current traffic, not the raw cached balance.
            WeftShareVpnService service = WeftShareVpnService.getInstance();
            updateClientRealTimeBalance(service != null ? service.getTotalBytes() : 0);
        } else if (cardWeftsBalance != null) {
            cardWeftsBalance.setText(String.format(Locale.US, "%.2f", cachedWefts));
        }

        if (isSharing) {
            WeftShareProxyServer proxy = this.proxyServer;
            updateHostRealTimeEarnings(proxy != null ? proxy.getTotalBytesTransferred() : 0, hostConnectedClientsCount);
        } else if (cardEarningsBalance != null) {
            cardEarningsBalance.setText(String.format(Locale.US, "GH₵ %.2f", cachedEarnings));
        }

        // Only a response with success true changes anything; success false, a missing field or a
        // network error leaves the cached values on screen.
        WeftShareRequest profileRequest = new WeftShareRequest(
                Request.Method.GET,
                com.garnotro.weftshare.network.ApiConfig.PROFILE_URL,
                null,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            JSONObject data = response.getJSONObject("data");
                            JSONObject user = data.getJSONObject("user");
                            double wefts = user.getDouble("weft_wallet_balance");
                            double earnings = user.getDouble("earnings_wallet_balance");
                            
                            // Same first-word rule as in initViews, now applied to the server's
                            // display_name.
                            String displayName = user.optString("display_name", "");
                            if (tvGreeting != null) {
                                String firstName = displayName;
                                if (firstName.contains(" ")) {
                                    firstName = firstName.substring(0, firstName.indexOf(" "));
                                } else if (firstName.isEmpty()) {
                                    firstName = "there";
                                }
                                tvGreeting.setText("Hey, " + firstName + "!");
                            }
                            if (tvUserId != null) {
                                String email = user.optString("email", "");
                                tvUserId.setText(email);
                            }
                            // Update live base state with true server balances
                            clientStartBalance = wefts;
                            hostStartEarnings = earnings;

                            // Derive UI live values immediately to avoid the 30s wait for first sync
                            if (isConnected) {
                                WeftShareVpnService service = WeftShareVpnService.getInstance();
                                long bytes = service != null ? service.getTotalBytes() : 0;
                                updateClientRealTimeBalance(bytes);
                            } else if (cardWeftsBalance != null) {
                                cardWeftsBalance.setText(String.format(Locale.US, "%.2f", wefts));
                            }

                            if (isSharing) {
                                WeftShareProxyServer proxy = this.proxyServer;
                                long bytes = proxy != null ? proxy.getTotalBytesTransferred() : 0;
                                updateHostRealTimeEarnings(bytes, hostConnectedClientsCount);
                            } else if (cardEarningsBalance != null) {
                                cardEarningsBalance.setText(String.format(Locale.US, "GH₵ %.2f", earnings));
                            }

                            if (tvLastUpdated != null) {
                                // Formatted with the device locale as abbreviated month, day and
                                // 24-hour time.
                                String timestamp = new java.text.SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()).format(new java.util.Date());
                                tvLastUpdated.setText("Last updated: " + timestamp);
                            }
                            
                            // Cache for next launch
                            // Is premium check
                            boolean isPremium = user.optInt("is_premium", 0) == 1;
                            
                            // The premium flag written here is the one resolveHostModePrecheck
                            // reads; a profile without is_premium, or one never fetched, leaves
                            // the user treated as non-premium.
                            prefs.edit()
                                    .putLong("cached_weft_balance", Double.doubleToLongBits(wefts))
                                    .putLong("cached_earnings_balance", Double.doubleToLongBits(earnings))
                                    .putBoolean("is_premium", isPremium)
                                    .apply();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> { /* cached values already shown */ },
                this
        );
        // Volley delivers the response on the main thread, so the handlers above touch views
        // directly.
        VolleySingleton.getInstance(this).addToRequestQueue(profileRequest);
    }

    // --- HOST MODE ---

    private void toggleSharing() {
        if (isSharing) {
            stopSharing();
        } else {
            startSharing();
        }
    }

    /**
     * Checks permission, retakes the device snapshot and runs the host prechecks before the button
     * is disabled or the hotspot touched. On API 26 and later it asks for a local-only hotspot and
     * drops to manual tethering if the request fails or throws; older versions go straight to
     * manual tethering.
     */
    private void startSharing() {
        if (!checkAndRequestLocationPermission()) return;

        // Fresh device state snapshot for this action
        deviceState = NetworkStateDetector.snapshot(this);

        // Run the host-mode pre-checks
        if (!resolveHostModePrecheck()) return;

        // The button stays disabled until the backend answers or the manual fallback re-enables
        // it, which blocks repeated starts.
        startSharingBtn.setEnabled(false);
        startSharingBtn.setText("STARTING HOTSPOT...");
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Log.d("WeftShare", "Calling startLocalOnlyHotspot...");
            try {
                // Callbacks arrive on the main-looper handler passed below, so they can update
                // views directly.
                wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                    @Override
                    public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                        super.onStarted(reservation);
                        hotspotReservation = reservation;

                        // These defaults apply when the reservation's configuration gives no SSID;
                        // the default passphrase is the same one the client side assumes for hosts
                        // it only sees offline.
                        String ssid = "WeftShare_Host_" + prefs.getInt("user_id", 0);
                        String passphrase = "weftshare1234";

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                            SoftApConfiguration config = reservation.getSoftApConfiguration();
                            // On API 30 and later the passphrase is read only when an SSID is
                            // present; a missing SSID leaves both defaults in place.
                            if (config != null && config.getSsid() != null) {
                                ssid = config.getSsid();
                                if (config.getPassphrase() != null) {
                                    passphrase = config.getPassphrase();
                                }
                            }
                        } else {
                            // Older configurations may wrap the SSID and key in double quotes,
                            // which are removed so the displayed values are the bare name and key.
                            WifiConfiguration config = reservation.getWifiConfiguration();
                            if (config != null) {
                                if (config.SSID != null) ssid = config.SSID.replace("\"", "");
                                if (config.preSharedKey != null) passphrase = config.preSharedKey.replace("\"", "");
                            }
                        }

                        Log.d("WeftShare", "LocalOnlyHotspot started. SSID=[" + ssid + "]");
                        hostSsidDisplay.setText(ssid);
                        hostPassphraseDisplay.setText(passphrase);
                        hostDetailsLayout.setVisibility(View.VISIBLE);

                        // Start the local proxy before registering the session
                        startProxyServer();

                        Toast.makeText(MainActivity.this, "Hotspot active: " + ssid, Toast.LENGTH_LONG).show();
                        // On success, registerSessionOnBackend calls startProxyServer again, and
                        // that call returns early if this proxy already reports running.
                        registerSessionOnBackend(ssid, passphrase);
                    }

                    @Override
                    public void onFailed(int reason) {
                        super.onFailed(reason);
                        Log.e("WeftShare", "LocalOnlyHotspot onFailed reason=" + reason + " → falling back to manual tethering");
                        // The failure reason is only logged; every failure takes the manual
                        // tethering route.
                        fallbackManualSharing();
                    }
                }, new Handler(Looper.getMainLooper()));
            } catch (Exception e) {
                Log.e("WeftShare", "LocalOnlyHotspot API exception: ", e);
                fallbackManualSharing();
            }
        } else {
            // Pre-Android O — no API for this
            fallbackManualSharing();
        }
    }

    /**
     * Used when the local-only hotspot cannot be opened. The user is told to configure the system
     * hotspot with a fixed name pattern and a newly generated passphrase, then confirms through
     * the repurposed start button. Registration waits for that confirmation, and updateHostUI
     * later restores the button's normal toggle listener.
     */
    private void fallbackManualSharing() {
        // With a cached user id of 42 the name is WeftShare_Host_42, and a missing id gives
        // WeftShare_Host_0; buildOfflineHotspotList on the client side parses the number back out
        // of this pattern.
        String ssid = "WeftShare_Host_" + prefs.getInt("user_id", 0);
        String passphrase = generateSessionPassphrase();

        Log.d("WeftShare", "fallbackManualSharing: SSID=[" + ssid + "]");

        hostSsidDisplay.setText(ssid);
        hostPassphraseDisplay.setText(passphrase);
        hostDetailsLayout.setVisibility(View.VISIBLE);

        hostStatusText.setText(
                "Step 1: Open Hotspot Settings below.\n" +
                "Step 2: Set hotspot name to \"" + ssid + "\"\n" +
                "Step 3: Set password to \"" + passphrase + "\"\n" +
                "Step 4: Enable your hotspot, then come back and tap \"MY HOTSPOT IS READY\"."
        );

        startSharingBtn.setText("MY HOTSPOT IS READY");
        startSharingBtn.setEnabled(true);
        startSharingBtn.setOnClickListener(v -> confirmFallbackHotspotActive(ssid, passphrase));

        openHotspotSettings();
    }

    /**
     * Builds "WEFT-" plus six characters drawn with SecureRandom from a 32-symbol alphabet that
     * leaves out I, O, 0 and 1, giving 32^6 = 1,073,741,824 possible 11-character codes. A new
     * code is made on every fallback, so a retried start shows a different passphrase.
     */
    private String generateSessionPassphrase() {
        StringBuilder sb = new StringBuilder("WEFT-");
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        java.security.SecureRandom rand = new java.security.SecureRandom();
        for (int i = 0; i < 6; i++) {
            sb.append(chars.charAt(rand.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private void confirmFallbackHotspotActive(String ssid, String passphrase) {
        // Re-snapshot just to confirm hotspot is now on
        deviceState = NetworkStateDetector.snapshot(this);
        // The snapshot is retaken because the user has been in Settings. When the hotspot state
        // cannot be read through reflection, the code cannot tell, so it proceeds to registration
        // as if the hotspot were on.
        if (deviceState.hotspotOnReflectionFailed || deviceState.hotspotOn) {
            startSharingBtn.setEnabled(false);
            startSharingBtn.setText("REGISTERING...");
            registerSessionOnBackend(ssid, passphrase);
        } else {
            Toast.makeText(this, "Your hotspot doesn't appear to be on yet. Enable it in Settings first.", Toast.LENGTH_LONG).show();
            openHotspotSettings();
        }
    }

    private void openHotspotSettings() {
        // Tries the internet connectivity panel on API 29 and later, then the tethering screen by
        // class name, then wireless settings, and finally a toast; each failed launch falls
        // through to the next option.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            try {
                startActivity(new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY));
                return;
            } catch (Exception ignored) {}
        }
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setClassName("com.android.settings", "com.android.settings.TetherSettings");
            startActivity(i);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            } catch (Exception e2) {
                Toast.makeText(this, "Please enable Wi-Fi Hotspot in System Settings.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Registers the hotspot as a session with fixed coordinates and is_hidden false. On success it
     * records the session id, persists the sharing state and brings up the proxy, the UI and the
     * host service in that order. On a rejection, a parse error or a network error it closes the
     * hotspot, stops the proxy and clears the persisted flags, so no half-started session remains.
     */
    private void registerSessionOnBackend(String ssid, String passphrase) {
        JSONObject data = new JSONObject();
        try {
            data.put("ssid", ssid);
            data.put("passphrase", passphrase);
            data.put("latitude", 5.6037);
            data.put("longitude", -0.1870);
            data.put("is_hidden", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WeftShareRequest request = new WeftShareRequest(Request.Method.POST, com.garnotro.weftshare.network.ApiConfig.START_SESSION_URL, data,
                response -> {
                    // Re-enabled on each response path here; the error path does the same
                    // separately.
                    startSharingBtn.setEnabled(true);
                    try {
                        if (response.getBoolean("success")) {
                            JSONObject respData = response.getJSONObject("data");
                            activeSessionId = respData.getInt("session_id");

                            Log.i("WeftShare", "registerSessionOnBackend success. Session ID: " + activeSessionId + ", SSID: " + ssid);

                            isSharing = true;
                            // Set baseline host earnings for this session
                            hostStartEarnings = Double.longBitsToDouble(prefs.getLong("cached_earnings_balance", Double.doubleToLongBits(0.0)));
                            // Earnings restart from the cached balance with zero clients; a later
                            // profile fetch replaces this base with the server value.
                            hostConnectedClientsCount = 0;

                            // Persist sharing state so it can be restored on activity recreation
                            prefs.edit()
                                    .putBoolean("is_sharing", true)
                                    .putInt("active_session_id", activeSessionId)
                                    .putString("last_ssid", ssid)
                                    .putString("last_passphrase", passphrase)
                                    .apply();

                            // On the local-only path the proxy is already up, so this only starts
                            // one on the manual path; updateHostUI then fills the QR fields and
                            // starts the host stats loop.
                            startProxyServer();
                            updateHostUI();
                            // Start the foreground service last — hotspot and proxy are already live
                            startHostService();
                        } else {
                            String msg = response.optString("message", "Unknown server error");
                            Log.e("WeftShare", "registerSessionOnBackend backend rejected: " + msg);
                            startSharingBtn.setText("START SHARING");
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            closePhysicalHotspot();
                            stopProxyServer();
                            isSharing = false;
                            prefs.edit().putBoolean("is_sharing", false).remove("active_session_id").apply();
                            updateHostUI();
                        }
                    } catch (JSONException e) {
                        // The button label is left to updateHostUI, which resets it to START
                        // SHARING because isSharing is false.
                        Log.e("WeftShare", "registerSessionOnBackend JSON parse error: ", e);
                        closePhysicalHotspot();
                        stopProxyServer();
                        isSharing = false;
                        prefs.edit().putBoolean("is_sharing", false).remove("active_session_id").apply();
                        updateHostUI();
                    }
                },
                error -> {
                    // A Volley error may carry a null message, in which case the error's own
                    // toString is logged.
                    String errMsg = error.getMessage() != null ? error.getMessage() : error.toString();
                    Log.e("WeftShare", "registerSessionOnBackend Volley error (no data / backend unreachable): " + errMsg);
                    Toast.makeText(this,
                            "Cannot start sharing: unable to reach the WeftShare server. " +
                            "Please check your mobile data connection and try again.",
                            Toast.LENGTH_LONG).show();
                    closePhysicalHotspot();
                    stopProxyServer();
                    isSharing = false;
                    prefs.edit().putBoolean("is_sharing", false).remove("active_session_id").apply();
                    startSharingBtn.setEnabled(true);
                    startSharingBtn.setText("START SHARING");
                    updateHostUI();
                },
                this);
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * With no reservation this does nothing, so stopSharing, handleLogout and onDestroy can all
     * call it. The close call is limited to API 26 and later, where the reservation type exists.
     */
    private void closePhysicalHotspot() {
        if (hotspotReservation != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                hotspotReservation.close();
            }
            hotspotReservation = null;
            Log.d("WeftShare", "LocalOnlyHotspot reservation closed.");
        }
    }

    /**
     * Starts WeftShareHostService as a foreground service.
     * Called after the hotspot and proxy are already live.
     */
    private void startHostService() {
        // On API 26 and later startForegroundService is used, which requires the service to enter
        // the foreground shortly after starting; any exception is logged, and sharing continues
        // without the service.
        try {
            Intent serviceIntent = new Intent(this, WeftShareHostService.class);
            serviceIntent.setAction(WeftShareHostService.ACTION_START);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
            Log.d("WeftShare", "Started WeftShareHostService foreground service.");
        } catch (Exception e) {
            Log.e("WeftShare", "Failed to start WeftShareHostService: ", e);
        }
    }

    /**
     * Stops WeftShareHostService.
     */
    private void stopHostService() {
        try {
            // Stopping is sent as an ACTION_STOP intent through startService rather than
            // stopService, so the service runs its own shutdown for that action.
            Intent serviceIntent = new Intent(this, WeftShareHostService.class);
            serviceIntent.setAction(WeftShareHostService.ACTION_STOP);
            startService(serviceIntent);
            Log.d("WeftShare", "Stopped WeftShareHostService foreground service.");
        } catch (Exception e) {
            Log.e("WeftShare", "Failed to stop WeftShareHostService: ", e);
        }
    }

    private void startProxyServer() {
        // A second start while a proxy is running is ignored, so the restore path and both
        // registration paths can each call this.
        if (this.proxyServer != null && this.proxyServer.isRunning()) {
            Log.d("WeftShare", "Proxy server already running.");
            return;
        }
        this.proxyServer = new WeftShareProxyServer();
        // updateHostRealTimeEarnings posts its view changes with runOnUiThread, so this listener
        // may be invoked from the proxy's own thread.
        this.proxyServer.setListener(totalBytes -> {
            // Update live host earnings from the forwarded byte count
            Log.d("WeftShare", "Proxy: total bytes forwarded = " + totalBytes);
            updateHostRealTimeEarnings(totalBytes, hostConnectedClientsCount);
        });
        // start() runs on a named background thread, and a failure is only logged.
        new Thread(() -> {
            try {
                this.proxyServer.start();
                Log.i("WeftShare", "Proxy server started on port 8888");
            } catch (Exception e) {
                Log.e("WeftShare", "Proxy server failed to start: ", e);
            }
        }, "WeftShare-ProxyStart").start();
    }

    private void stopProxyServer() {
        // Clearing the field after stop makes later byte reads fall back to 0 and lets this be
        // called again without effect.
        if (this.proxyServer != null) {
            this.proxyServer.stop();
            this.proxyServer = null;
        }
    }

    // --- VPN HANDLING ---

    /**
     * Entry-point called after the physical hotspot is confirmed connected.
     * Prepares VPN if permission is needed; otherwise starts tunnel immediately.
     */
    private void startVpnForHotspot(Hotspot hotspot) {
        // VpnService.prepare returns null when consent was already given, so the tunnel starts at
        // once; otherwise the hotspot is kept in pendingVpnHotspot until onActivityResult.
        Intent vpnPrepIntent = VpnService.prepare(this);
        if (vpnPrepIntent != null) {
            // Need user permission — show system dialog
            pendingVpnHotspot = hotspot;
            startActivityForResult(vpnPrepIntent, VPN_PERMISSION_REQUEST);
        } else {
            // Permission already granted
            launchVpnService();
            registerConnectionOnBackend(hotspot);
        }
    }

    private void launchVpnService() {
        // The proxy address and port come from the service's own constants and are passed as
        // extras; the log line below names the same address.
        Intent vpnIntent = new Intent(this, WeftShareVpnService.class);
        vpnIntent.setAction(WeftShareVpnService.ACTION_START);
        vpnIntent.putExtra(WeftShareVpnService.EXTRA_PROXY_HOST, WeftShareVpnService.PROXY_HOST);
        vpnIntent.putExtra(WeftShareVpnService.EXTRA_PROXY_PORT, WeftShareVpnService.PROXY_PORT);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            startForegroundService(vpnIntent);
        } else {
            startService(vpnIntent);
        }
        Log.i("WeftShare", "WeftShareVpnService launched. Routing via 192.168.49.1:8888");
    }

    private void stopVpnService() {
        // Sent even when no tunnel is running; several teardown paths call this, some more than
        // once per disconnect.
        Intent vpnIntent = new Intent(this, WeftShareVpnService.class);
        vpnIntent.setAction(WeftShareVpnService.ACTION_STOP);
        startService(vpnIntent);
        Log.d("WeftShare", "WeftShareVpnService stop requested.");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On denial the connection is still registered: registerConnectionOnBackend waits for the
        // service only while VPN consent is held, so without consent registration goes ahead at
        // once and no tunnel exists. pendingVpnHotspot is cleared after either outcome.
        if (requestCode == VPN_PERMISSION_REQUEST) {
            if (resultCode == RESULT_OK && pendingVpnHotspot != null) {
                Log.d("WeftShare", "VPN permission granted.");
                launchVpnService();
                registerConnectionOnBackend(pendingVpnHotspot);
            } else {
                // User denied VPN — proceed without tunnel (traffic won't route through host)
                Log.w("WeftShare", "VPN permission denied. Proceeding without VPN tunnel (no internet sharing).");
                Toast.makeText(this, "VPN permission required for internet access via host. Connecting without tunnel.", Toast.LENGTH_LONG).show();
                // Still register with backend so billing can start
                if (pendingVpnHotspot != null) {
                    registerConnectionOnBackend(pendingVpnHotspot);
                }
            }
            pendingVpnHotspot = null;
        }
    }

    /**
     * Local teardown happens first and does not wait for the backend: flags and ids are reset,
     * then the hotspot, proxy and service stop in that order, preferences are cleared and the UI
     * redrawn. The stop request carries no body; its success refreshes the balances and its
     * failure is ignored.
     */
    private void stopSharing() {
        // The disabled state lasts only until updateHostUI below, which re-enables the button with
        // the START SHARING label.
        startSharingBtn.setEnabled(false);
        startSharingBtn.setText("STOPPING...");
        isSharing = false;
        activeSessionId = -1;

        closePhysicalHotspot();
        stopProxyServer();
        stopHostService(); // Service stops after hotspot and proxy are down

        // Clear persisted host state so buttons revert correctly after process death
        prefs.edit()
                .putBoolean("is_sharing", false)
                .remove("active_session_id")
                .apply();

        updateHostUI();

        WeftShareRequest request = new WeftShareRequest(Request.Method.POST, com.garnotro.weftshare.network.ApiConfig.STOP_SESSION_URL, null,
                response -> {
                    fetchUserProfile();
                },
                error -> { },
                this);
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    // --- UI UPDATES ---

    /**
     * Updates the Overview tab's live stat cards with the current operational state.
     */
    private void refreshOverviewStats() {
        // Returns quietly before initViews has run. In client mode the traffic figure uses the
        // last synced byte count, so it lags live traffic by up to one heartbeat; 52,428,800
        // bytes, for example, shows as 50.00 MB.
        if (statusCurrentStateText == null) return; // Not yet initialised

        if (isSharing) {
            statusCurrentStateText.setText("Sharing (Host)");
            statusActiveNetworkText.setText(hostSsidDisplay != null ? hostSsidDisplay.getText().toString() : "Active");
            statusTunnelText.setText("N/A (Host)");
            // In host mode the traffic card shows the client count instead of bytes.
            statusSessionTrafficText.setText(String.format(Locale.US, "%d Clients", hostConnectedClientsCount));
        } else if (isConnected) {
            statusCurrentStateText.setText("Connected (Client)");
            statusActiveNetworkText.setText(currentHostSsid != null ? currentHostSsid : "Active");
            statusTunnelText.setText(WeftShareVpnService.getInstance() != null ? "Active" : "Inactive");
            statusSessionTrafficText.setText(String.format(Locale.US, "%.2f MB", clientLastSyncedBytes / (1024.0 * 1024.0)));
        } else {
            statusCurrentStateText.setText("Disconnected");
            statusActiveNetworkText.setText("None");
            statusTunnelText.setText("Inactive");
            statusSessionTrafficText.setText("0.00 MB");
        }
    }

    /**
     * Redraws the Host tab from isSharing. While sharing it reloads the saved SSID and passphrase
     * into the display and QR fields and restarts the host stats loop, so each call resets that
     * loop's two-second first poll. When idle it hides the details and the QR button and stops the
     * loop.
     */
    private void updateHostUI() {
        if (isSharing) {
            startSharingBtn.setText("STOP SHARING");
            startSharingBtn.setBackgroundTintList(getColorStateList(R.color.danger));
            startSharingBtn.setOnClickListener(v -> toggleSharing());
            startSharingBtn.setEnabled(true);
            hostStatusText.setText("Broadcasting hotspot network. Nearby clients can find and connect to your device.");
            hostDetailsLayout.setVisibility(View.VISIBLE);

            // Restore the SSID / passphrase and QR button after activity recreation
            String savedSsid = prefs.getString("last_ssid", "");
            String savedPass = prefs.getString("last_passphrase", "");
            // Empty saved values leave whatever the display already shows, such as the values set
            // by the hotspot callback.
            if (!savedSsid.isEmpty()) hostSsidDisplay.setText(savedSsid);
            if (!savedPass.isEmpty()) hostPassphraseDisplay.setText(savedPass);

            activeQrSsid      = savedSsid;
            activeQrPassphrase = savedPass;
            activeQrSessionId  = activeSessionId;
            showQrBtn.setVisibility(View.VISIBLE);

            startHostHeartbeat(activeSessionId);
            if (modeClientBtn != null) { modeClientBtn.setEnabled(false); modeClientBtn.setAlpha(0.5f); }
        } else {
            startSharingBtn.setText("START SHARING");
            startSharingBtn.setBackgroundTintList(getColorStateList(R.color.primary));
            startSharingBtn.setOnClickListener(v -> toggleSharing());
            startSharingBtn.setEnabled(true);
            hostStatusText.setText("Ready to share your internet connection. Nearby peers will find and connect to your device automatically.");
            hostDetailsLayout.setVisibility(View.GONE);
            showQrBtn.setVisibility(View.GONE);
            // Nulling both QR fields makes showQrCodeDialog refuse until sharing starts again.
            activeQrSsid = activeQrPassphrase = null;
            stopHostHeartbeat();
            if (modeClientBtn != null) { modeClientBtn.setEnabled(true); modeClientBtn.setAlpha(1.0f); }
        }
        refreshOverviewStats();
    }

    // =========================================================================
    // QR FALLBACK — HOST SIDE
    // After the host has started a session and has activeQrSsid/Passphrase,
    // showQrCodeDialog() generates a dismissible QR dialog.
    // =========================================================================

    private void showQrCodeDialog() {
        // The payload comes from the fields updateHostUI sets, so a code can only be shown while a
        // session is running.
        if (activeQrSsid == null || activeQrPassphrase == null) {
            Toast.makeText(this, "Start sharing first to generate a QR code.", Toast.LENGTH_SHORT).show();
            return;
        }

        // QR payload: JSON containing ssid + passphrase + session_id
        String qrPayload;
        // The JSON form is what handleQrScanResult parses when the text starts with a brace; the
        // pipe-joined fallback matches its other branch, which splits on "|".
        try {
            JSONObject payload = new JSONObject();
            payload.put("ssid",       activeQrSsid);
            payload.put("passphrase", activeQrPassphrase);
            payload.put("session_id", activeQrSessionId);
            qrPayload = payload.toString();
        } catch (JSONException e) {
            // Fallback: plain ssid|passphrase|session_id string
            qrPayload = activeQrSsid + "|" + activeQrPassphrase + "|" + activeQrSessionId;
        }

        // Generate QR bitmap via zxing BarcodeEncoder
        try {
            BarcodeEncoder encoder = new BarcodeEncoder();
            // The code is drawn square at 75% of the screen width, for example 810 px on a display
            // 1080 px wide.
            int size = (int) (getResources().getDisplayMetrics().widthPixels * 0.75f);
            Bitmap qrBitmap = encoder.encodeBitmap(qrPayload, BarcodeFormat.QR_CODE, size, size);

            ImageView qrImageView = new ImageView(this);
            qrImageView.setImageBitmap(qrBitmap);
            // 16 dp of padding converted to pixels, for example 44 px at density 2.75.
            int pad = (int)(16 * getResources().getDisplayMetrics().density);
            qrImageView.setPadding(pad, pad, pad, pad);

            new AlertDialog.Builder(this)
                    .setTitle("Show this QR to a nearby client")
                    .setMessage("The client taps \"Scan Host QR Code\" to connect without needing internet.")
                    .setView(qrImageView)
                    .setPositiveButton("Done", null)
                    .show();

            Log.d("WeftShare", "QR code shown. SSID=" + activeQrSsid + " SessionId=" + activeQrSessionId);
        } catch (Exception e) {
            Log.e("WeftShare", "QR generation failed: ", e);
            Toast.makeText(this, "Could not generate QR code: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    // =========================================================================
    // QR FALLBACK — CLIENT SIDE
    // Scans the host's QR code to obtain SSID + passphrase directly, then
    // connects to the physical WiFi hotspot.
    // =========================================================================

    private void startQrScan() {
        // Camera permission is required — request it if not already granted
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d("WeftShare", "Camera permission not granted — requesting.");
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.CAMERA },
                    CAMERA_PERMISSION_REQUEST);
            // Scan will not start here — onRequestPermissionsResult will re-trigger it
            return;
        }
        doStartQrScan();
    }

    /**
     * Launches the scanner in portrait through PortraitCaptureActivity, limited to QR codes; the
     * result comes back through the qrScanLauncher callback, which onCreate must have registered
     * before this runs.
     */
    private void doStartQrScan() {
        Log.d("WeftShare", "QR scan initiated via ScanContract.");
        ScanOptions options = new ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("Point camera at the host's QR code")
                .setCaptureActivity(PortraitCaptureActivity.class)
                .setBeepEnabled(true)
                .setOrientationLocked(true);
        qrScanLauncher.launch(options);
    }

    /**
     * Called when ScanContract returns a result. Parses the JSON QR payload,
     * then routes through proceedWithPhysicalConnection.
     */
    private void handleQrScanResult(String rawContent) {
        // Accepts two formats. Text starting with "{" is parsed as JSON: a missing ssid or
        // passphrase throws, and a missing session_id becomes -1. Other text is split on "|", so
        // "Net|key|42" gives SSID Net, passphrase key and session 42, while "Net" alone gives an
        // empty passphrase and -1. A non-numeric session part throws NumberFormatException, and
        // every such failure ends in the invalid-code toast.
        if (rawContent == null || rawContent.isEmpty()) return;

        try {
            String ssid;
            String passphrase;
            int sessionId;
            if (rawContent.startsWith("{")) {
                JSONObject qrJson = new JSONObject(rawContent);
                ssid = qrJson.getString("ssid");
                passphrase = qrJson.getString("passphrase");
                sessionId = qrJson.optInt("session_id", -1);
            } else {
                String[] parts = rawContent.split("\\|");
                ssid = parts[0];
                passphrase = parts.length > 1 ? parts[1] : "";
                sessionId = parts.length > 2 ? Integer.parseInt(parts[2]) : -1;
            }

            Log.d("WeftShare", "QR parsed: SSID=[" + ssid + "], SessionId=" + sessionId);
            Toast.makeText(this, "QR scanned! Connecting to " + ssid + "...", Toast.LENGTH_SHORT).show();

            // Construct a minimal Hotspot object and feed into the standard connection flow
            Hotspot hotspot = new Hotspot(sessionId, 0, ssid, null, ssid, passphrase, 0.0, 0.0, 0.0);
            // The hotspot goes straight to proceedWithPhysicalConnection and skips
            // connectSession's balance check and server-side session check. An empty passphrase is
            // not null, so it is kept rather than replaced with the default.
            proceedWithPhysicalConnection(hotspot);
        } catch (Exception e) {
            Log.e("WeftShare", "QR parse failed: ", e);
            Toast.makeText(this, "Invalid QR code. Please ask the host to regenerate it.", Toast.LENGTH_LONG).show();
        }
    }

    // --- WIFI SCANNING (client discovery) ---

    // =========================================================================
    // PRECHECK — Host Mode (runs before any enforcement triggers)
    // =========================================================================

    /**
     * Runs the host-mode pre-checks in order.
     * Returns true if it is safe to proceed.
     * Shows a Toast and returns false on the first blocking check.
     */
    private boolean resolveHostModePrecheck() {
        // Already connected as a client? (unconditional block)
        if (isConnected) {
            Toast.makeText(this,
                    "Disconnect from your active session before starting host mode.",
                    Toast.LENGTH_LONG).show();
            return false;
        }

        // Location Services (GPS) Check for Hotspot & Discovery (Unconditional block)
        android.location.LocationManager lm =
                (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on if either the GPS or the network provider is enabled; an exception
        // from either check, including one from a null LocationManager, reads as off.
        boolean isLocationEnabled = false;
        try {
            isLocationEnabled = lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {}
        if (!isLocationEnabled) {
            try {
                isLocationEnabled = lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
            } catch (Exception ignored) {}
        }

        if (!isLocationEnabled) {
            Toast.makeText(this,
                    "Location services (GPS) must be enabled to start the hotspot.",
                    Toast.LENGTH_LONG).show();
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } catch (Exception ex) {
                Toast.makeText(this, "Please enable Location Services in system settings.", Toast.LENGTH_LONG).show();
            }
            // Called from startSharing, this runs before the button has been disabled, so these
            // resets only restore its normal label.
            startSharingBtn.setEnabled(true);
            startSharingBtn.setText("START SHARING");
            return false;
        }

        // Internet availability hint (non-blocking)
        if (!deviceState.hasMobileInternet() && !deviceState.isWifiConnected()) {
            Toast.makeText(this,
                    "No internet connection detected. WeftShare will start your hotspot, " +
                    "but peers will have no internet to use.",
                    Toast.LENGTH_LONG).show();
        }

        // Existing hotspot active (non-blocking)
        if (!deviceState.hotspotOnReflectionFailed && deviceState.hotspotOn) {
            Toast.makeText(this, "Turning off your existing hotspot to start WeftShare sharing...",
                    Toast.LENGTH_SHORT).show();
        }

        // Premium status: sharing a Wi-Fi connection is a paid feature
        if (deviceState.isWifiConnected()) {
            // Premium is needed only when the device is on Wi-Fi, so sharing over mobile data
            // alone passes. The flag comes from the cached profile, so a profile that has not
            // loaded counts as non-premium.
            boolean isPremium = prefs.getBoolean("is_premium", false);
            if (!isPremium) {
                Toast.makeText(this,
                        "Sharing a Wi-Fi connection requires a Premium account. " +
                        "Upgrade to unlock this feature.",
                        Toast.LENGTH_LONG).show();
                startSharingBtn.setEnabled(true);
                startSharingBtn.setText("START SHARING");
                return false;
            }
            // Device cannot run station and AP at once — warn about the Wi-Fi drop
            if (!deviceState.staApConcurrentSupported) {
                Toast.makeText(this,
                        "Your device will temporarily disconnect from Wi-Fi to broadcast the WeftShare hotspot.",
                        Toast.LENGTH_LONG).show();
            }
        }

        return true;
    }

    // =========================================================================
    // PRECHECK — Scanner / Client Discovery
    // =========================================================================

    /**
     * Pre-check for discovery: no enforcement triggers here.
     * Blocks discovery if phone is already a hotspot host (unconditional UX rule).
     */
    private boolean resolveClientModePrecheck() {
        // Unconditional UX block: can't scan while broadcasting
        if (isSharing) {
            Toast.makeText(this,
                    "Stop sharing before switching to client mode.",
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        // Location Services (GPS) Check for peer discovery (Unconditional block)
        android.location.LocationManager lm =
                (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isLocationEnabled = false;
        try {
            isLocationEnabled = lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {}
        if (!isLocationEnabled) {
            try {
                isLocationEnabled = lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
            } catch (Exception ignored) {}
        }

        if (!isLocationEnabled) {
            Toast.makeText(this,
                    "Location services (GPS) must be enabled to scan for nearby networks.",
                    Toast.LENGTH_LONG).show();
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } catch (Exception ex) {
                Toast.makeText(this, "Please enable Location Services in system settings.", Toast.LENGTH_LONG).show();
            }
            // No button reset is needed, because scanNetworks calls this before changing the scan
            // button.
            return false;
        }
        return true;
    }

    /**
     * Refuses to scan while connected, without permission, or when the precheck fails; only the
     * precheck shows a message. If Wi-Fi is off the code asks to enable it and scans two seconds
     * later whatever the outcome; on API 29 and later ordinary apps cannot switch Wi-Fi on this
     * way, so the delayed scan still runs.
     */
    private void scanNetworks() {
        if (isConnected) return;
        if (!checkAndRequestLocationPermission()) return;
        deviceState = NetworkStateDetector.snapshot(this);
        if (!resolveClientModePrecheck()) return;

        scanBtn.setText("SCANNING...");
        scanBtn.setEnabled(false);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (!wifiManager.isWifiEnabled()) {
            // Turn Wi-Fi on, then scan after a short delay
            wifiManager.setWifiEnabled(true);
            android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
            handler.postDelayed(this::startWifiScan, 2000);
        } else {
            startWifiScan();
        }
    }

    private void startWifiScan() {
        // The receiver is registered before startScan so a fast results broadcast is not missed.
        // When startScan returns false, as under system scan throttling, or throws, the results
        // the system already holds are processed at once.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            registerReceiver(wifiScanReceiver, intentFilter);
            boolean success = wifiManager.startScan();
            if (!success) {
                processScanResults();
            }
        } catch (Exception e) {
            e.printStackTrace();
            processScanResults();
        }
    }

    /**
     * Unregistering first means a later broadcast cannot rerun this, and the exception from an
     * unregistered receiver is ignored. Candidates are names containing "WeftShare" or starting
     * with "AndroidShare_"; a name heard from several access points is added once per scan result.
     */
    private void processScanResults() {
        try {
            unregisterReceiver(wifiScanReceiver);
        } catch (Exception ignored) { }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        @SuppressWarnings("deprecation") List<ScanResult> results = wifiManager.getScanResults();
        List<String> offlineDetectedSsids = new ArrayList<>();
        if (results != null) {
            for (ScanResult result : results) {
                if (result.SSID != null && (result.SSID.contains("WeftShare") || result.SSID.startsWith("AndroidShare_"))) {
                    offlineDetectedSsids.add(result.SSID);
                }
            }
        }

        // With no candidates the button is reset here, because no backend request follows to reset
        // it.
        if (offlineDetectedSsids.isEmpty()) {
            scanBtn.setText("SCAN NETWORKS");
            scanBtn.setEnabled(true);
            discoveredHotspots.clear();
            hotspotAdapter.updateList(discoveredHotspots);
            noHotspotsText.setVisibility(View.VISIBLE);
            noHotspotsText.setText("No WeftShare networks detected nearby.");
            hotspotRecyclerView.setVisibility(View.GONE);
        } else {
            // Names containing "WeftShare" without the "WeftShare_Host_" prefix pass the filter
            // above but are dropped by buildOfflineHotspotList, so this list can still come out
            // empty. The offline list is shown at once, and the backend lookup then replaces it.
            List<Hotspot> offlineHotspots = buildOfflineHotspotList(offlineDetectedSsids);
            discoveredHotspots.clear();
            discoveredHotspots.addAll(offlineHotspots);
            hotspotAdapter.updateList(discoveredHotspots);
            noHotspotsText.setVisibility(offlineHotspots.isEmpty() ? View.VISIBLE : View.GONE);
            hotspotRecyclerView.setVisibility(offlineHotspots.isEmpty() ? View.GONE : View.VISIBLE);
            fetchDetailsForPhysicalSsids(offlineDetectedSsids, offlineHotspots);
        }
    }

    /**
     * Turns raw SSIDs into placeholder rows with session id -1, which makes connectSession skip
     * its server check, and the default passphrase. For "WeftShare_Host_42", splitting on "_"
     * gives the id 42 and the label "WeftShare Host #42"; "WeftShare_Host_" splits into two parts
     * and gets id 0; a non-numeric id throws and that name is skipped. "AndroidShare_" names keep
     * the SSID as their label, with host id 0.
     */
    private List<Hotspot> buildOfflineHotspotList(List<String> ssids) {
        List<Hotspot> list = new ArrayList<>();
        for (String ssid : ssids) {
            if (ssid.startsWith("WeftShare_Host_")) {
                try {
                    String[] parts = ssid.split("_");
                    int hostId = parts.length >= 3 ? Integer.parseInt(parts[2]) : 0;
                    Hotspot hotspot = new Hotspot(-1, hostId, "WeftShare Host #" + hostId, null,
                            ssid, "weftshare1234", 0.0, 0.0, 0.0);
                    list.add(hotspot);
                } catch (Exception ignored) { }
            } else if (ssid.startsWith("AndroidShare_")) {
                Hotspot hotspot = new Hotspot(-1, 0, ssid, null,
                        ssid, "weftshare1234", 0.0, 0.0, 0.0);
                list.add(hotspot);
            }
        }
        return list;
    }

    /**
     * Keeps the backend sessions whose SSID was actually heard, then adds a placeholder for each
     * heard name the backend does not list. For unlisted "WeftShare_Host_<number>" names it also
     * asks the backend to start a session for that host, and a successful request triggers a fresh
     * scan. A success-false reply leaves the offline list on screen, and any error only resets the
     * button.
     */
    private void fetchDetailsForPhysicalSsids(List<String> physicalSsids, List<Hotspot> existingHotspots) {
        WeftShareRequest refreshRequest = new WeftShareRequest(Request.Method.GET, com.garnotro.weftshare.network.ApiConfig.DISCOVER_SESSIONS_URL, null,
                response -> {
                    scanBtn.setText("SCAN NETWORKS");
                    scanBtn.setEnabled(true);
                    try {
                        if (response.getBoolean("success")) {
                            JSONArray array = response.getJSONArray("data");
                            String json = array.toString();
                            Gson gson = new Gson();
                            Type type = new TypeToken<List<Hotspot>>(){}.getType();
                            // Gson maps each JSON entry onto Hotspot fields. Every entry kept
                            // below has a non-null SSID, because contains(null) on the list of
                            // heard names is false, so the equals call in the next loop never
                            // meets a null.
                            List<Hotspot> backendList = gson.fromJson(json, type);

                            List<Hotspot> merged = new ArrayList<>();
                            for (Hotspot backendHotspot : backendList) {
                                if (physicalSsids.contains(backendHotspot.getSsid())) {
                                    merged.add(backendHotspot);
                                }
                            }
                            
                            // Add detected networks the backend does not know about
                            for (String physicalSsid : physicalSsids) {
                                boolean found = false;
                                for (Hotspot mergedHotspot : merged) {
                                    if (mergedHotspot.getSsid().equals(physicalSsid)) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    if (physicalSsid.startsWith("WeftShare_Host_") || physicalSsid.startsWith("AndroidShare_")) {
                                        // The placeholder built earlier for this name is reused,
                                        // keeping its default passphrase and host label.
                                        for (Hotspot hp : existingHotspots) {
                                            if (hp.getSsid().equals(physicalSsid)) {
                                                merged.add(hp);
                                                break;
                                            }
                                        }
                                        // Try registering physical offline Android host network on the backend dynamically
                                        try {
                                            if (physicalSsid.startsWith("WeftShare_Host_")) {
                                                String[] subParts = physicalSsid.split("_");
                                                if (subParts.length >= 3) {
                                                    int hostId = Integer.parseInt(subParts[2]);
                                                    clientHelperLogHost(hostId, physicalSsid);
                                                }
                                            }
                                        } catch (Exception ignored) {}
                                    }
                                }
                            }

                            discoveredHotspots.clear();
                            discoveredHotspots.addAll(merged);
                            hotspotAdapter.updateList(discoveredHotspots);
                            noHotspotsText.setVisibility(discoveredHotspots.isEmpty() ? View.VISIBLE : View.GONE);
                            hotspotRecyclerView.setVisibility(discoveredHotspots.isEmpty() ? View.GONE : View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    scanBtn.setText("SCAN NETWORKS");
                    scanBtn.setEnabled(true);
                },
                this);
        VolleySingleton.getInstance(this).addToRequestQueue(refreshRequest);
    }

    /**
     * Posts a start-session request for a host that was heard but not listed, giving the host id
     * parsed from its SSID and the default passphrase. Success reruns scanNetworks so the new
     * backend entry can be merged; failure is ignored.
     */
    private void clientHelperLogHost(int hostId, String ssid) {
        JSONObject data = new JSONObject();
        try {
            data.put("host_user_id", hostId);
            data.put("ssid", ssid);
            data.put("passphrase", "weftshare1234");
            data.put("latitude", 5.6037);
            data.put("longitude", -0.1870);
        } catch (JSONException e) { e.printStackTrace(); }

        WeftShareRequest request = new WeftShareRequest(Request.Method.POST, com.garnotro.weftshare.network.ApiConfig.START_SESSION_URL, data,
                response -> scanNetworks(),
                error -> { },
                this);
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    @Override
    public void onConnectClick(Hotspot hotspot) {
        // A tap on any row while connected ends the current session, whichever hotspot that row
        // shows.
        if (isConnected) {
            disconnectSession();
        } else {
            connectSession(hotspot);
        }
    }

    // --- CLIENT MODE (VPN approach) ---

    private void connectSession(Hotspot hotspot) {
        // Stops first on missing permission and on a cached Wefts balance of zero or less, which
        // is also what a never-fetched profile reads as. Hotspots with a positive session id are
        // checked against the discovery list; placeholders with -1 go straight to the physical
        // connection.
        if (!checkAndRequestLocationPermission()) {
            Log.w("WeftShare", "connectSession aborted: Location permission denied.");
            return;
        }

        // Check Wefts balance first
        double cachedWefts = Double.longBitsToDouble(prefs.getLong("cached_weft_balance", Double.doubleToLongBits(0.0)));
        Log.d("WeftShare", "connectSession started. Target SSID: " + hotspot.getSsid() + ", Cached Wefts: " + cachedWefts);
        if (cachedWefts <= 0.0) {
            Toast.makeText(this, "Insufficient Wefts balance. Please top up.", Toast.LENGTH_LONG).show();
            return;
        }

        // Pre-connect validation: verify the session is still active on the server
        if (hotspot.getSessionId() > 0) {
            Log.d("WeftShare", "Pre-connect: validating session " + hotspot.getSessionId() + " is still active...");
            WeftShareRequest checkRequest = new WeftShareRequest(
                    Request.Method.GET,
                    com.garnotro.weftshare.network.ApiConfig.DISCOVER_SESSIONS_URL,
                    null,
                    response -> {
                        try {
                            // A session counts as active only if its id appears as "id" in the
                            // discovery data; a missing array counts as inactive.
                            JSONArray data = response.optJSONArray("data");
                            boolean sessionActive = false;
                            if (data != null) {
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject s = data.getJSONObject(i);
                                    if (s.optInt("id", -1) == hotspot.getSessionId()) {
                                        sessionActive = true;
                                        break;
                                    }
                                }
                            }
                            if (sessionActive) {
                                Log.d("WeftShare", "Session " + hotspot.getSessionId() + " confirmed active. Proceeding.");
                                proceedWithPhysicalConnection(hotspot);
                            } else {
                                Log.e("WeftShare", "Session " + hotspot.getSessionId() + " no longer active on server.");
                                // Every row with that session id is removed, the list redrawn and
                                // a rescan queued for 1.5 seconds later.
                                discoveredHotspots.removeIf(h -> h.getSessionId() == hotspot.getSessionId());
                                hotspotAdapter.notifyDataSetChanged();
                                noHotspotsText.setVisibility(discoveredHotspots.isEmpty() ? View.VISIBLE : View.GONE);
                                hotspotRecyclerView.setVisibility(discoveredHotspots.isEmpty() ? View.GONE : View.VISIBLE);
                                Toast.makeText(MainActivity.this,
                                        "This host has ended their session. Refreshing network list...",
                                        Toast.LENGTH_LONG).show();
                                new android.os.Handler(android.os.Looper.getMainLooper())
                                        .postDelayed(() -> scanNetworks(), 1500);
                            }
                        } catch (Exception e) {
                            // Parse errors and network errors both let the connection proceed, so
                            // the check only stops a connection when the server's list omits the
                            // session.
                            Log.w("WeftShare", "Session pre-check parse error, proceeding anyway: ", e);
                            proceedWithPhysicalConnection(hotspot);
                        }
                    },
                    error -> {
                        // Network unavailable pre-check — proceed anyway (graceful degradation)
                        Log.w("WeftShare", "Session pre-check network error, proceeding offline: " + error.getMessage());
                        proceedWithPhysicalConnection(hotspot);
                    },
                    this);
            VolleySingleton.getInstance(this).addToRequestQueue(checkRequest);
        } else {
            proceedWithPhysicalConnection(hotspot);
        }
    }


    private void proceedWithPhysicalConnection(Hotspot hotspot) {
        // A null passphrase falls back to the default that offline placeholders use.
        String ssid = hotspot.getSsid();
        String passphrase = (hotspot.getPassphrase() != null) ? hotspot.getPassphrase() : "weftshare1234";
        
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // If Wi-Fi is off the code tries to enable it and, when that reports success, calls itself
        // again two seconds later. When it cannot, the Wi-Fi panel (API 29 and later) or a toast
        // asks the user, and the attempt ends until the user taps again.
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            boolean enabled = false;
            try {
                enabled = wifiManager.setWifiEnabled(true);
            } catch (Exception ignored) {
                // Restricted by Android version
            }
            if (enabled) {
                Toast.makeText(this, "Powering on Wi-Fi adapter...", Toast.LENGTH_SHORT).show();
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> proceedWithPhysicalConnection(hotspot), 2000);
            } else {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    try {
                        startActivity(new Intent(android.provider.Settings.Panel.ACTION_WIFI));
                    } catch (Exception e) {
                        Toast.makeText(this, "Please enable Wi-Fi in your system settings to connect.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "Please enable Wi-Fi in your system settings to connect.", Toast.LENGTH_LONG).show();
                }
            }
            return;
        }

        // The platform reports the SSID in quotes, so it is compared bare. "<unknown ssid>" is
        // what the platform reports when the name cannot be read, so it is not treated as another
        // network.
        WifiInfo currentInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        String currentSsid = "";
        if (currentInfo != null && currentInfo.getSSID() != null) {
            currentSsid = currentInfo.getSSID().replace("\"", "");
        }
        boolean alreadyConnectedToOther = !currentSsid.isEmpty() && !currentSsid.equals("<unknown ssid>") && !currentSsid.equals(ssid);

        // A confirmation appears only when a valid network id is attached and its name differs
        // from the target; cancelling ends the attempt with nothing changed.
        if (currentInfo != null && currentInfo.getNetworkId() != -1 && alreadyConnectedToOther) {
            // Already connected to a DIFFERENT WiFi network — warn before switching
            new AlertDialog.Builder(this)
                    .setTitle("Already Connected to Wi-Fi")
                    .setMessage("Your device is currently connected to \"" + currentSsid + "\".\n\n"
                            + "WeftShare needs to switch you to \"" + ssid + "\" to share the host's internet.\n\n"
                            + "Proceed? (You can reconnect to your current Wi-Fi after the session.)")
                    .setPositiveButton("Switch & Connect", (d, w) -> doPhysicalConnection(hotspot, ssid, passphrase))
                    .setNegativeButton("Cancel", (d, w) -> Log.d("WeftShare", "User cancelled WiFi switch."))
                    .show();
            return;
        }

        // If already on the target network or not connected — proceed directly
        doPhysicalConnection(hotspot, ssid, passphrase);
    }

    /**
     * Releases any earlier link and VPN first so a stale callback or tunnel cannot outlive the new
     * attempt, then shows the connecting overlay. API 29 and later request the peer network
     * through a WifiNetworkSpecifier, which brings up a system approval dialog; older versions use
     * connectSessionLegacy.
     */
    private void doPhysicalConnection(Hotspot hotspot, String ssid, String passphrase) {
        Log.d("WeftShare", "Preparing connection configuration. SSID: [" + ssid + "]");

        // First release any existing connection callbacks / physical Network bindings
        releasePhysicalNetwork();

        // Show branded "Connecting to X…" overlay, hide the Scan button
        setClientConnecting(true, ssid);

        // Connect to the physical hotspot using platform Wi-Fi APIs
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                    .setSsid(ssid)
                    .setWpa2Passphrase(passphrase)
                    .build();

            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(specifier)
                    .build();

            Log.d("WeftShare", "Requesting network via WifiNetworkSpecifier. Waiting for system dialog prompt...");
            
            // Fires after 45 seconds only if networkCallback is still set; onAvailable,
            // onUnavailable and onLost each clear the pending timeout, and releasePhysicalNetwork
            // nulls the callback.
            timeoutHandler.postDelayed(() -> {
                if (networkCallback != null) {
                    Log.e("WeftShare", "WifiNetworkSpecifier connection request timed out.");
                    releasePhysicalNetwork();
                    runOnUiThread(() -> {
                        setClientConnecting(false, null);
                        Toast.makeText(MainActivity.this,
                                "Connection request timed out. Ensure host is active, within range, and try again.",
                                Toast.LENGTH_LONG).show();
                    });
                }
            }, 45000); // 45 seconds timeout for system UI dialog prompt

            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    super.onAvailable(network);
                    Log.i("WeftShare", "WifiNetworkSpecifier onAvailable. Network: " + network);
                    timeoutHandler.removeCallbacksAndMessages(null);
                    // A network obtained through a specifier is not made the system default, so
                    // the process is bound to it to reach the host; registerConnectionOnBackend
                    // later unbinds it so traffic can follow the VPN.
                    connectivityManager.bindProcessToNetwork(network);
                    
                    // These network callbacks do not run on the main thread, so the UI work and
                    // the VPN start go through runOnUiThread.
                    runOnUiThread(() -> {
                        Toast.makeText(MainActivity.this, "Physical connection success! Starting VPN tunnel...", Toast.LENGTH_SHORT).show();
                        // Connection success — immediately start the VPN tunnel
                        startVpnForHotspot(hotspot);
                    });
                }

                @Override
                public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities);
                    Log.d("WeftShare", "WifiNetworkSpecifier Callback: onCapabilitiesChanged. Caps: " + networkCapabilities);
                }

                @Override
                public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                    super.onLinkPropertiesChanged(network, linkProperties);
                    Log.d("WeftShare", "WifiNetworkSpecifier Callback: onLinkPropertiesChanged. Properties: " + linkProperties);
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    // The diagnostics below only log; the overlay is then hidden so the user can
                    // retry.
                    timeoutHandler.removeCallbacksAndMessages(null);
                    
                    // Log diagnostics state
                    boolean isMobileDataOn = NetworkStateDetector.isMobileDataSettingOn(MainActivity.this);
                    WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    boolean isWifiOn = wm != null && wm.isWifiEnabled();
                    android.location.LocationManager lm = (android.location.LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    boolean isLocationOn = lm != null && lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);

                    Log.e("WeftShare", "WifiNetworkSpecifier Callback: onUnavailable. Connection timed out or was rejected.");
                    Log.e("WeftShare", "Diagnostics -> Mobile Data Setting On: " + isMobileDataOn +
                            ", Wi-Fi Enabled: " + isWifiOn +
                            ", Location/GPS Enabled: " + isLocationOn);
                    
                    runOnUiThread(() -> {
                        setClientConnecting(false, null);
                        Toast.makeText(MainActivity.this, "Connection timed out or was rejected. Ensure host is active, within range, and try again.", Toast.LENGTH_LONG).show();
                    });
                }

                @Override
                public void onLost(@NonNull Network network) {
                    // Losing the peer network ends a registered session; before registration there
                    // is nothing to end.
                    super.onLost(network);
                    Log.w("WeftShare", "WifiNetworkSpecifier Callback: onLost. Network: " + network);
                    timeoutHandler.removeCallbacksAndMessages(null);
                    runOnUiThread(() -> {
                        if (isConnected) {
                            disconnectSession();
                        }
                    });
                }
            };
            connectivityManager.requestNetwork(request, networkCallback);
        } else {
            // Fallback for legacy Android 9 and below
            Log.i("WeftShare", "Legacy Android version (Pre-Q). Initiating physical Wi-Fi connection...");
            connectSessionLegacy(hotspot);
        }
    }

    /**
     * Returns the first network with Wi-Fi transport, or null when none is known yet.
     */
    private Network getWifiNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return null;
        Network[] allNetworks = connectivityManager.getAllNetworks();
        if (allNetworks == null) return null;
        for (Network network : allNetworks) {
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return network;
            }
        }
        return null;
    }

    /**
     * Tries once and then up to retriesLeft more times, one second apart; with 10 that is up to 11
     * lookups over about ten seconds. A failed bind is logged and not retried.
     */
    private void bindProcessToWifiNetworkWithRetry(int retriesLeft) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return;

        Network wifiNetwork = getWifiNetwork();
        if (wifiNetwork != null) {
            try {
                connectivityManager.bindProcessToNetwork(wifiNetwork);
                Log.i("WeftShare", "Process bound to Wi-Fi network: " + wifiNetwork);
            } catch (Exception e) {
                Log.w("WeftShare", "Failed to bind process to network: ", e);
            }
        } else if (retriesLeft > 0) {
            Log.d("WeftShare", "Wi-Fi network not found in ConnectivityManager yet, retrying... (" + retriesLeft + " attempts left)");
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                bindProcessToWifiNetworkWithRetry(retriesLeft - 1);
            }, 1000);
        } else {
            Log.w("WeftShare", "bindProcessToWifiNetwork: Wi-Fi network not found after retries.");
        }
    }

    /**
     * Pre-Android 10 path: adds or reuses a saved network for the SSID, forces a reconnect to it,
     * then waits up to 15 seconds for a connected broadcast. On a match it binds the process to
     * Wi-Fi and starts the VPN flow.
     */
    private void connectSessionLegacy(Hotspot hotspot) {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            Toast.makeText(this, "Wi-Fi not supported on this device.", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!wifiManager.isWifiEnabled()) {
            Log.d("WeftShare", "Legacy Connect: Enabling Wi-Fi...");
            wifiManager.setWifiEnabled(true);
        }

        String ssid = hotspot.getSsid();
        String passphrase = (hotspot.getPassphrase() != null) ? hotspot.getPassphrase() : "weftshare1234";
        
        Log.d("WeftShare", "Legacy Connect configuration: SSID: [" + ssid + "]");
        Toast.makeText(this, "Connecting to Wi-Fi: " + ssid, Toast.LENGTH_SHORT).show();

        android.net.wifi.WifiConfiguration config = new android.net.wifi.WifiConfiguration();
        // The legacy configuration expects the SSID and an ASCII key wrapped in double quotes.
        config.SSID = "\"" + ssid + "\"";
        config.preSharedKey = "\"" + passphrase + "\"";

        int netId = wifiManager.addNetwork(config);
        // When addNetwork returns -1, the saved networks are searched for a matching quoted SSID
        // and that network id is reused.
        if (netId == -1) {
            Log.w("WeftShare", "addNetwork returned -1, searching config history...");
            java.util.List<android.net.wifi.WifiConfiguration> configured = wifiManager.getConfiguredNetworks();
            if (configured != null) {
                for (android.net.wifi.WifiConfiguration temp : configured) {
                    if (temp.SSID != null && temp.SSID.equals("\"" + ssid + "\"")) {
                        netId = temp.networkId;
                        break;
                    }
                }
            }
        }

        if (netId != -1) {
            Log.d("WeftShare", "Connecting to configured network ID: " + netId + " for SSID: [" + ssid + "]");
            // Disconnecting first and enabling with attemptConnect true makes the target the
            // network the system reconnects to.
            wifiManager.disconnect();
            wifiManager.enableNetwork(netId, true);
            wifiManager.reconnect();

            final int finalNetId = netId;

            // A one-element array lets the anonymous receiver and the timeout lambda share and
            // clear one reference while staying effectively final.
            BroadcastReceiver[] connectionReceiver = new BroadcastReceiver[1];
            connectionReceiver[0] = new BroadcastReceiver() {
                private boolean handled = false;
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Several state broadcasts can arrive; handled makes only the first matching
                    // one act.
                    if (handled) return;
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (networkInfo != null && networkInfo.isConnected()) {
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        if (wifiInfo != null) {
                            String connectedSsid = (wifiInfo.getSSID() != null) ? wifiInfo.getSSID().replace("\"", "") : "";
                            int connectedNetId = wifiInfo.getNetworkId();
                            
                            Log.d("WeftShare", "Legacy Receiver: Connected SSID: [" + connectedSsid + "], NetID: " + connectedNetId + ", Target SSID: [" + ssid + "], Target NetID: " + finalNetId);
                            
                            // Check match by SSID OR NetID to be completely robust
                            if (connectedSsid.equals(ssid) || (connectedNetId == finalNetId && finalNetId != -1)) {
                                handled = true;
                                // Clearing timeoutHandler cancels the 15-second timeout below.
                                timeoutHandler.removeCallbacksAndMessages(null);
                                try {
                                    unregisterReceiver(connectionReceiver[0]);
                                } catch (Exception ignored) {}
                                
                                Log.i("WeftShare", "Legacy Wi-Fi connected to target SSID/NetID. Binding process and starting VPN tunnel...");
                                runOnUiThread(() -> {
                                    bindProcessToWifiNetworkWithRetry(10);
                                    startVpnForHotspot(hotspot);
                                });
                            }
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(connectionReceiver[0], filter);
            // Kept in a field so cancelConnection can unregister it.
            legacyConnectionReceiver = connectionReceiver[0];

            // The slot is only cleared here; on success the timeout is cancelled through
            // removeCallbacksAndMessages, not by this null check.
            timeoutHandler.postDelayed(() -> {
                if (connectionReceiver[0] != null) {
                    try { unregisterReceiver(connectionReceiver[0]); } catch (Exception ignored) {}
                    connectionReceiver[0] = null;
                    Log.e("WeftShare", "Legacy Wi-Fi connection to [" + ssid + "] timed out after 15s.");
                    stopVpnService();
                    runOnUiThread(() -> setClientConnecting(false, null));
                    Toast.makeText(MainActivity.this, "Connection timed out. Check SSID, passphrase, and range.", Toast.LENGTH_LONG).show();
                }
            }, 15000);
        } else {
            Log.e("WeftShare", "Failed to configure Wi-Fi network for SSID: [" + ssid + "]. addNetwork returned -1.");
            Toast.makeText(this, "Failed to configure Wi-Fi network.", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Called after VPN tunnel is active. Registers the connection with the backend.
     */
    private void registerConnectionOnBackend(Hotspot hotspot) {
        // Wait until VPN service is started
        // (VPN start is asynchronous; small delay ensures service VPN process spins up)
        WeftShareVpnService service = WeftShareVpnService.getInstance();
        // Without VPN permission the service never starts, so the connection registers without it
        if (service == null && VpnService.prepare(this) == null) {
            // Retry after a short time
            Log.d("WeftShare", "registerConnectionOnBackend: VPN service not ready yet. Retrying in 500ms...");
            // Polls every 500 ms while consent is held and no service instance exists yet; without
            // consent it continues at once.
            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(
                    () -> registerConnectionOnBackend(hotspot), 500);
            return;
        }

        // Unbind the process from the physical Wi-Fi network so traffic routes through the VPN.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            try {
                connectivityManager.bindProcessToNetwork(null);
                Log.i("WeftShare", "registerConnectionOnBackend: Unbound process from physical network to enable VPN routing.");
            } catch (Exception e) {
                Log.w("WeftShare", "registerConnectionOnBackend: Failed to unbind process from network: ", e);
            }
        }

        JSONObject data = new JSONObject();
        try {
            data.put("session_id", hotspot.getSessionId());
            // Each connection asks for a fixed 500 MB data limit.
            data.put("data_limit_mb", 500);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WeftShareRequest request = new WeftShareRequest(Request.Method.POST,
                com.garnotro.weftshare.network.ApiConfig.CONNECT_SESSION_URL, data,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            JSONObject respData = response.getJSONObject("data");
                            activeConnectionId = respData.getInt("connection_id");

                            Log.i("WeftShare", "registerConnectionOnBackend success. Connection ID: " + activeConnectionId);

                            // isConnected turns true only here, after the backend issued a
                            // connection id. The ids are persisted under the same keys the host
                            // side uses, and the prechecks keep both roles from being active
                            // together.
                            isConnected = true;
                            currentHostSsid = hotspot.getSsid();
                            // Populate live billing fields from the backend response
                            clientRatePerGb       = respData.optDouble("weft_rate_per_gb_ghs", 4.0);
                            clientLastSyncedBytes = 0;
                            clientUnsettledCost   = 0.0;
                            // Base balance: re-read prefs at the moment of connect for accuracy
                            clientStartBalance    = Double.longBitsToDouble(prefs.getLong("cached_weft_balance", Double.doubleToLongBits(0.0)));
                            // Persist connected state so it survives activity recreation
                            prefs.edit()
                                .putBoolean("is_connected", true)
                                .putInt("active_connection_id", activeConnectionId)
                                .putInt("active_session_id", hotspot.getSessionId())
                                .apply();
                            // updateClientUI finds the just-saved session id and, when no
                            // heartbeat is running, starts one and attaches the VPN listener; the
                            // explicit calls below then replace that heartbeat and attach the
                            // listener again.
                            updateClientUI();

                            // Attach live traffic listener to the running service
                            setupVpnListenerIfRunning();
                            startSessionHeartbeat(hotspot.getSessionId());

                        } else {
                            String msg = response.optString("message", "Unknown server error");
                            Log.e("WeftShare", "registerConnectionOnBackend backend rejected: " + msg);
                            releasePhysicalNetwork();
                            runOnUiThread(() -> {
                                setClientConnecting(false, null);
                                Toast.makeText(this, "Connection rejected: " + msg, Toast.LENGTH_LONG).show();
                            });
                        }
                    } catch (JSONException e) {
                        Log.e("WeftShare", "registerConnectionOnBackend JSON parse error: ", e);
                        releasePhysicalNetwork();
                        runOnUiThread(() -> setClientConnecting(false, null));
                    }
                },
                error -> {
                    // For a 4xx response the server's "message" field is shown, or for example
                    // "Connection failed (HTTP 403)" when the body has none, and the attempt ends.
                    // Any other failure, such as a timeout or a 5xx, is retried every three
                    // seconds while connected or while the overlay is visible, so cancelling stops
                    // these retries.
                    String errMsg = error.getMessage() != null ? error.getMessage() : error.toString();
                    // Enhance error output with network response body if available
                    String backendError = null;
                    boolean isClientError = false;
                    if (error.networkResponse != null) {
                        int code = error.networkResponse.statusCode;
                        isClientError = (code >= 400 && code < 500);
                        if (error.networkResponse.data != null) {
                            try {
                                // The body is decoded as UTF-8 and appended to the log message; a
                                // body that is not JSON leaves backendError null.
                                String bodyStr = new String(error.networkResponse.data, "utf-8");
                                errMsg += " | Body: " + bodyStr;
                                try {
                                    org.json.JSONObject errJson = new org.json.JSONObject(bodyStr);
                                    backendError = errJson.optString("message", null);
                                } catch (Exception ignored) {}
                            } catch (Exception ignored) {}
                        }
                    }
                    Log.e("WeftShare", "registerConnectionOnBackend Volley error: " + errMsg);

                    if (isClientError) {
                        final String finalBackendError = backendError != null ? backendError
                                : "Connection failed (HTTP " + error.networkResponse.statusCode + ")";
                        releasePhysicalNetwork();
                        runOnUiThread(() -> {
                            setClientConnecting(false, null);
                            Toast.makeText(this, finalBackendError, Toast.LENGTH_LONG).show();
                        });
                    } else {
                        // Transient network error (no data recovery, etc.) - Retry in the background without blocking the UI button
                        if (isConnected || connectingLayout == null || connectingLayout.getVisibility() == View.VISIBLE) {
                            new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> registerConnectionOnBackend(hotspot), 3000);
                        }
                    }
                },
                this);
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Stops the VPN, unbinds the process and unregisters any pending network request, in that
     * order. It runs at the start of each attempt and on cancel, timeout, rejection, disconnect,
     * logout and destroy, and it works when nothing is active.
     */
    private void releasePhysicalNetwork() {
        stopVpnService();
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            try {
                connectivityManager.bindProcessToNetwork(null);
                Log.i("WeftShare", "Process unbound from network.");
            } catch (Exception e) {
                Log.w("WeftShare", "Failed to unbind process from network: ", e);
            }
        }
        if (networkCallback != null) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
            networkCallback = null;
        }
    }

    /**
     * Attaches the traffic listener to the running VPN service instance.
     * Safe to call any number of times (idempotent) — re-assigning listener is fine.
     * Called both on connect and on Activity resume.
     */
    private void setupVpnListenerIfRunning() {
        // Does nothing when the service has no instance. The listener moves to the main thread,
        // updates the consumed-data line and recomputes the balance; the same is done once right
        // away so the card reflects bytes counted before the listener was attached.
        WeftShareVpnService service = WeftShareVpnService.getInstance();
        if (service != null) {
            service.setListener(totalBytes -> runOnUiThread(() -> {
                double mb = totalBytes / (1024.0 * 1024.0);
                if (noHotspotsText != null && isConnected) {
                    noHotspotsText.setText(String.format(Locale.US,
                            "Currently connected to active session.\nData Consumed: %.2f MB", mb));
                }
                updateClientRealTimeBalance(totalBytes);
            }));
            // Immediately populate the stat card with the bytes already counted
            double mb = service.getTotalBytes() / (1024.0 * 1024.0);
            if (noHotspotsText != null && isConnected) {
                noHotspotsText.setText(String.format(Locale.US,
                        "Currently connected to active session.\nData Consumed: %.2f MB", mb));
            }
            updateClientRealTimeBalance(service.getTotalBytes());
        }
    }

    // =========================================================================
    // SESSION HEARTBEAT — CLIENT SIDE
    // A local timer drives periodic VPN stats reads and posts them to the
    // backend sync endpoint.
    // =========================================================================

    /**
     * Starts the client-side heartbeat timer. Syncs bytes to the backend every 30s.
     * The backend returns current_balance and unsettled_cost so the card updates each cycle.
     */
    private void startSessionHeartbeat(int sessionId) {
        // Starts a loop that posts the VPN byte total with the connection id every 30 seconds and
        // adopts the server's balance, unsettled cost and rate. A session_active or
        // sufficient_balance of false disconnects the client, and so does the third consecutive
        // request failure: with failures at 30, 60 and 90 seconds, the third one disconnects.
        // Missing fields default to true, so a reply without data just reschedules.
        consecutiveHeartbeatFailures = 0; // Reset on new connection
        stopSessionHeartbeat(); // Safety: clear any existing heartbeat
        heartbeatHandler  = new android.os.Handler(android.os.Looper.getMainLooper());
        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                // Returning without rescheduling ends the loop once the client is no longer
                // connected.
                if (!isConnected) return; // Stop if disconnected externally

                WeftShareVpnService service = WeftShareVpnService.getInstance();
                // With no service instance the total is 0, and that is what the server receives
                // for this tick.
                long totalBytes = (service != null) ? service.getTotalBytes() : 0;

                JSONObject data = new JSONObject();
                try {
                    data.put("connection_id", activeConnectionId);
                    data.put("data_consumed_bytes", totalBytes);
                } catch (JSONException ignored) {}

                Log.d("WeftShare", "Heartbeat: syncing data (" + totalBytes + " bytes) for conn " + activeConnectionId +
                        ", vpnInstanceIsNotNull=" + (service != null));
                WeftShareRequest syncRequest = new WeftShareRequest(Request.Method.POST,
                        com.garnotro.weftshare.network.ApiConfig.SYNC_SESSION_URL, data,
                        response -> {
                            Log.d("WeftShare", "Heartbeat sync response: " + response.toString());
                            consecutiveHeartbeatFailures = 0; // Server responded, so reset failures counter
                            boolean sufficientBalance = true;
                            boolean sessionActive     = true;
                            if (response.optJSONObject("data") != null) {
                                JSONObject respData   = response.optJSONObject("data");
                                sufficientBalance     = respData.optBoolean("sufficient_balance", true);
                                sessionActive         = respData.optBoolean("session_active", true);

                                // Update live balance anchor and sync to real-time layout
                                clientStartBalance    = respData.optDouble("current_balance", clientStartBalance);
                                clientUnsettledCost   = respData.optDouble("unsettled_cost", 0.0);
                                clientRatePerGb       = respData.optDouble("weft_rate_per_gb_ghs", clientRatePerGb);
                                // The synced total becomes the point from which
                                // updateClientRealTimeBalance prices new traffic locally.
                                clientLastSyncedBytes = totalBytes;
                                updateClientRealTimeBalance(totalBytes);
                            }
                            // Session end is checked before balance, so when both are false the
                            // host-ended message is shown.
                            if (!sessionActive) {
                                Log.w("WeftShare", "Heartbeat: session " + sessionId + " no longer active. Auto-disconnecting.");
                                runOnUiThread(() -> {
                                    Toast.makeText(MainActivity.this,
                                            "The host has ended their session. You have been disconnected.",
                                            Toast.LENGTH_LONG).show();
                                    stopVpnService();
                                    disconnectSession();
                                });
                            } else if (!sufficientBalance) {
                                Log.w("WeftShare", "Heartbeat: Out of balance. Auto-disconnecting.");
                                runOnUiThread(() -> {
                                    Toast.makeText(MainActivity.this,
                                            "You have run out of Wefts. Connection disconnected.",
                                            Toast.LENGTH_LONG).show();
                                    stopVpnService();
                                    disconnectSession();
                                });
                            } else if (heartbeatRunnable == this) {
                                // Reschedule next tick, unless the heartbeat was stopped meanwhile
                                heartbeatHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
                            }
                        },
                        error -> {
                            consecutiveHeartbeatFailures++;
                            String errMsg = error.getMessage() != null ? error.getMessage() : error.toString();
                            Log.e("WeftShareDiagnostics", "Heartbeat sync error (consecutive failures: " + consecutiveHeartbeatFailures + "): " + errMsg);

                            if (consecutiveHeartbeatFailures >= 3) {
                                Log.w("WeftShareDiagnostics", "Heartbeat: Max consecutive failures reached. Host is unreachable or not minding client. Auto-disconnecting.");
                                MainActivity.this.runOnUiThread(() -> {
                                    Toast.makeText(MainActivity.this,
                                            "Connection lost: Host is unreachable. You have been disconnected.",
                                            Toast.LENGTH_LONG).show();
                                    stopVpnService();
                                    disconnectSession();
                                });
                            } else if (heartbeatRunnable == this) {
                                // Transient network/Volley error — reschedule next tick to keep trying,
                                // unless the heartbeat was stopped meanwhile
                                heartbeatHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
                            }
                        }, MainActivity.this);
                VolleySingleton.getInstance(MainActivity.this).addToRequestQueue(syncRequest);
            }
        };
        // First tick fires after one full interval
        heartbeatHandler.postDelayed(heartbeatRunnable, HEARTBEAT_INTERVAL_MS);
        Log.d("WeftShare", "Session heartbeat started (interval: " + (HEARTBEAT_INTERVAL_MS / 1000) + "s).");
    }

    /**
     * Stops the client-side heartbeat timer.
     */
    private void stopSessionHeartbeat() {
        // Removing the pending tick and nulling both fields also keeps an in-flight response from
        // rescheduling, since its identity check then fails.
        if (heartbeatHandler != null && heartbeatRunnable != null) {
            heartbeatHandler.removeCallbacks(heartbeatRunnable);
            Log.d("WeftShare", "Session heartbeat stopped.");
        }
        heartbeatHandler  = null;
        heartbeatRunnable = null;
    }

    /**
     * Polls the session stats endpoint every 30s and updates the host stat card.
     * Called from updateHostUI() while sharing.
     */
    private void startHostHeartbeat(int sessionId) {
        // Polls the session stats endpoint with the session id in the query, first after two
        // seconds and then every 30 seconds. Each success refreshes the pricing fields and the
        // client count and redraws earnings from the larger of the server and proxy byte totals.
        // Successes and failures alike reschedule while sharing and a handler exists.
        stopHostHeartbeat();
        hostHeartbeatHandler = new android.os.Handler(android.os.Looper.getMainLooper());
        hostHeartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isSharing) return;
                WeftShareRequest request = new WeftShareRequest(
                        Request.Method.GET,
                        com.garnotro.weftshare.network.ApiConfig.STATS_SESSION_URL + "?session_id=" + sessionId,
                        null,
                        response -> {
                            Log.d("WeftShare", "Host heartbeat response: " + response.toString());
                            try {
                                if (response.getBoolean("success")) {
                                    JSONObject data = response.getJSONObject("data");
                                    int activeClients = data.optInt("active_clients", 0);
                                    long bytes        = data.optLong("total_bytes", 0);

                                    // Snapshot billing config from backend
                                    hostPricingType  = data.optString("gb_pricing_type", hostPricingType);
                                    hostShareFlat    = data.optDouble("gb_host_share_flat", hostShareFlat);
                                    hostSharePercent = data.optDouble("gb_host_share_percent", hostSharePercent);
                                    hostShareWefts   = data.optDouble("gb_host_share_wefts", hostShareWefts);
                                    weftsPerGhs      = data.optDouble("wefts_per_ghs", weftsPerGhs);
                                    hostRatePerGb    = data.optDouble("weft_rate_per_gb_ghs", hostRatePerGb);

                                    // Prefer the larger of the proxy and server byte counts
                                    long proxyBytes = (proxyServer != null) ? proxyServer.getTotalBytesTransferred() : 0;
                                    // A server total of 300 MB and a proxy total of 320 MB, for
                                    // example, give 320 MB.
                                    if (proxyBytes > bytes) bytes = proxyBytes;

                                    updateHostRealTimeEarnings(bytes, activeClients);
                                }
                            } catch (Exception e) { /* swallow */ }
                            if (isSharing && hostHeartbeatHandler != null) {
                                hostHeartbeatHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
                            }
                        },
                        error -> {
                            String errMsg = error.getMessage() != null ? error.getMessage() : error.toString();
                            Log.e("WeftShare", "Host heartbeat error: " + errMsg);
                            if (isSharing && hostHeartbeatHandler != null) {
                                hostHeartbeatHandler.postDelayed(this, HEARTBEAT_INTERVAL_MS);
                            }
                        },
                        MainActivity.this);
                VolleySingleton.getInstance(MainActivity.this).addToRequestQueue(request);
            }
        };
        hostHeartbeatHandler.postDelayed(hostHeartbeatRunnable, 2000); // 2s initial delay
    }

    /** Stops the host heartbeat timer. */
    private void stopHostHeartbeat() {
        if (hostHeartbeatHandler != null && hostHeartbeatRunnable != null) {
            hostHeartbeatHandler.removeCallbacks(hostHeartbeatRunnable);
        }
        hostHeartbeatHandler  = null;
        hostHeartbeatRunnable = null;
    }

    /**
     * Local state is torn down before the backend hears about it: the heartbeat first, so a
     * pending tick cannot resync, then the network and VPN, then flags and preferences, the UI and
     * a fresh scan. The final report uses the connection id captured before the reset; its success
     * refreshes balances and its failure is ignored.
     */
    private void disconnectSession() {
        stopSessionHeartbeat(); // Stop periodic sync before teardown
        releasePhysicalNetwork(); // Stops VPN service and releases Wi-Fi binding

        final int endingConnectionId = activeConnectionId;
        isConnected      = false;
        activeConnectionId = -1;
        prefs.edit()
            .putBoolean("is_connected", false)
            .remove("active_connection_id")
            .apply();
        updateClientUI();
        scanNetworks(); // Restart scan so user can connect to another session immediately

        // Final byte tally from the VPN service
        WeftShareVpnService service = WeftShareVpnService.getInstance();
        // The count is read after the stop request was sent; if the service instance is already
        // gone, the report carries 0 bytes.
        long totalBytes = (service != null) ? service.getTotalBytes() : 0;

        JSONObject data = new JSONObject();
        try {
            data.put("connection_id", endingConnectionId);
            data.put("data_consumed_bytes", totalBytes);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WeftShareRequest request = new WeftShareRequest(Request.Method.POST,
                com.garnotro.weftshare.network.ApiConfig.DISCONNECT_SESSION_URL, data,
                response -> fetchUserProfile(),
                error -> { },
                this);
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    // =========================================================================
    // CLIENT CONNECTING OVERLAY
    // Replaces the Scan button with a branded "Connecting to X…" row
    // while the physical connection is being set up.
    // =========================================================================

    private void setClientConnecting(boolean isConnecting, String targetSsid) {
        // Returns quietly before initViews has run. Showing the overlay hides both scan buttons
        // and hiding it brings them back; updateClientUI calls the hiding form each time client
        // state settles.
        if (scanBtn == null || connectingLayout == null) return;
        if (isConnecting) {
            scanBtn.setVisibility(View.GONE);
            if (scanQrBtn != null) scanQrBtn.setVisibility(View.GONE);
            connectingLayout.setVisibility(View.VISIBLE);
            if (connectingStatusText != null && targetSsid != null) {
                connectingStatusText.setText("Connecting to " + targetSsid + "…");
            }
            if (modeHostBtn != null) { modeHostBtn.setEnabled(false); modeHostBtn.setAlpha(0.5f); }
        } else {
            connectingLayout.setVisibility(View.GONE);
            scanBtn.setVisibility(View.VISIBLE);
            if (scanQrBtn != null) scanQrBtn.setVisibility(View.VISIBLE);
            if (modeHostBtn != null && !isConnected) { modeHostBtn.setEnabled(true); modeHostBtn.setAlpha(1.0f); }
        }
    }

    /**
     * Undoes every stage of an attempt: stops the VPN, releases the network request and binding,
     * clears all pending timeouts and unregisters the legacy receiver. Hiding the overlay also
     * stops registerConnectionOnBackend's three-second retries for a client not yet connected.
     */
    private void cancelConnection() {
        Log.d("WeftShare", "User cancelled connection.");
        stopVpnService();
        releasePhysicalNetwork();
        timeoutHandler.removeCallbacksAndMessages(null);
        if (legacyConnectionReceiver != null) {
            try { unregisterReceiver(legacyConnectionReceiver); } catch (Exception ignored) {}
            legacyConnectionReceiver = null;
        }
        setClientConnecting(false, null);
        Toast.makeText(this, "Connection cancelled.", Toast.LENGTH_SHORT).show();
    }

    // --- UI UPDATE ---

    private void updateClientUI() {
        // Always clear the connecting overlay when client state settles
        setClientConnecting(false, null);
        // When connected, the scan button becomes a danger-tinted DISCONNECT button and the list
        // gives way to the consumed-data text; when not, the scan listener and the list come back.
        if (isConnected) {
            scanBtn.setText("DISCONNECT");
            scanBtn.setBackgroundTintList(getColorStateList(R.color.danger));
            scanBtn.setEnabled(true);
            scanBtn.setOnClickListener(v -> disconnectSession());
            hotspotRecyclerView.setVisibility(View.GONE);
            noHotspotsText.setVisibility(View.VISIBLE);

            // Resume heartbeat hooks if they were stopped by activity recreation
            // (Heartbeat timer lives in-process; it is stopped if the OS kills the process)
            int restoredSessionId = prefs.getInt("active_session_id", -1);
            // Restarts the heartbeat only when a session id is saved and none is running, so
            // repeated calls do not stack loops.
            if (restoredSessionId != -1 && heartbeatHandler == null) {
                startSessionHeartbeat(restoredSessionId);
            }

            // Wire the VPN byte-counter listener to the still-running VPN service.
            setupVpnListenerIfRunning();

            // Lock to Client Mode Pill
            if (modeHostBtn != null) { modeHostBtn.setEnabled(false); modeHostBtn.setAlpha(0.5f); }
        } else {
            scanBtn.setText("SCAN NETWORKS");
            scanBtn.setBackgroundTintList(getColorStateList(R.color.primary));
            scanBtn.setOnClickListener(v -> scanNetworks());
            hotspotRecyclerView.setVisibility(View.VISIBLE);
            noHotspotsText.setVisibility(View.GONE);
            if (modeHostBtn != null) { modeHostBtn.setEnabled(true); modeHostBtn.setAlpha(1.0f); }
        }
        refreshOverviewStats();
    }

    /**
     * Recomputes client cost every VPN traffic callback and updates the Wefts card.
     * balance = clientStartBalance - backendUnsettledCost - estimatedCurrentCost.
     * Never goes below 0.
     */
    private void updateClientRealTimeBalance(long totalBytes) {
        // Worked example: a base of 20.00, unsettled cost 0.50 and rate 4.0, with 1,073,741,824
        // bytes at the last sync and 1,610,612,736 now, gives a delta of 0.5 GB, a cost of 2.00
        // and a shown balance of 17.50. A negative result shows 0.00, and nothing changes while
        // not connected.
        if (!isConnected) return;
        long deltaBytes    = totalBytes - clientLastSyncedBytes;
        double deltaGb     = deltaBytes / (1024.0 * 1024.0 * 1024.0);
        double currentCost = deltaGb * clientRatePerGb;
        double liveBalance = clientStartBalance - clientUnsettledCost - currentCost;
        if (liveBalance < 0) liveBalance = 0;
        final double display = liveBalance;
        runOnUiThread(() -> {
            if (cardWeftsBalance != null) {
                cardWeftsBalance.setText(String.format(Locale.US, "%.2f", display));
            }
        });
    }

    /**
     * Recomputes host earnings every proxy byte update and updates the GH₵ card live.
     * Applies the configured pricing type (flat_money / percentage / otherwise wefts share).
     */
    private void updateHostRealTimeEarnings(long totalBytes, int connectedClients) {
        // The flat type pays hostShareFlat per GB. The percentage type prices the traffic at
        // hostRatePerGb, divides by weftsPerGhs and takes hostSharePercent of that. Any other type
        // divides hostShareWefts per GB by weftsPerGhs. For 2 GB with the defaults: flat gives
        // 6.30, percentage gives 2 × 4 / 10 × 0.9 = 0.72, and the wefts share gives 2 × 31.5 / 10
        // = 6.30.
        if (!isSharing) return;
        hostConnectedClientsCount = connectedClients;

        double totalGb      = totalBytes / (1024.0 * 1024.0 * 1024.0);
        double sessionEarned;
        switch (hostPricingType) {
            case "flat_money":
                sessionEarned = totalGb * hostShareFlat;
                break;
            case "percentage":
                double gbGhs = totalGb * hostRatePerGb;
                sessionEarned = (gbGhs / weftsPerGhs) * (hostSharePercent / 100.0);
                break;
            default: // wefts share
                sessionEarned = (totalGb * hostShareWefts) / weftsPerGhs;
                break;
        }
        double liveEarnings = hostStartEarnings + sessionEarned;
        runOnUiThread(() -> {
            // The host stat views are looked up on each call and skipped if absent.
            TextView clientsValue = findViewById(R.id.hostConnectedClients);
            TextView dataValue    = findViewById(R.id.hostDataShared);
            if (clientsValue != null) clientsValue.setText(String.valueOf(connectedClients));
            if (dataValue != null) dataValue.setText(String.format(Locale.US, "%.2f MB", totalBytes / (1024.0 * 1024.0)));
            if (cardEarningsBalance != null) {
                cardEarningsBalance.setText(String.format(Locale.US, "GH₵ %.2f", liveEarnings));
            }
        });
    }

    /**
     * Shows a number-only password field; the trimmed entry is compared with a fixed code, and
     * only a match opens the backend URL dialog.
     */
    private void showServerSettingsPinDialog() {
        final android.widget.EditText input = new android.widget.EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint("Enter Admin PIN");

        new AlertDialog.Builder(this)
                .setTitle("Admin Settings")
                .setMessage("Enter PIN to configure backend URL.")
                .setView(input)
                .setPositiveButton("Verify", (dialog, which) -> {
                    String pin = input.getText().toString().trim();
                    if ("8800".equals(pin)) {
                        showServerSettingsUrlDialog();
                    } else {
                        Toast.makeText(this, "Incorrect PIN", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * presets and urls are parallel arrays indexed by spinner position, so they must keep the same
     * length and order. Choosing a preset overwrites the text field, which starts with the current
     * base URL and can also be edited freely.
     */
    private void showServerSettingsUrlDialog() {
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setPadding(40, 20, 40, 20);

        final android.widget.EditText input = new android.widget.EditText(this);
        input.setHint("Backend URL (e.g., https://...)");
        input.setText(com.garnotro.weftshare.network.ApiConfig.BASE_URL);
        layout.addView(input);

        final String[] presets = {
            "Online (server.example)",
            "Localhost (192.168...)",
            "Ngrok (Placeholder)"
        };
        final String[] urls = {
            "https://api.server.example/api",
            "http://192.168.43.155/minewebs/WeftShare/backend/api",
            "https://tunnel.example/minewebs/WeftShare/backend/api"
        };

        android.widget.Spinner spinner = new android.widget.Spinner(this);
        android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, presets);
        spinner.setAdapter(adapter);
        layout.addView(spinner);

        spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                input.setText(urls[position]);
            }
            @Override
            public void onNothingSelected(android.widget.AdapterView<?> parent) {}
        });

        new AlertDialog.Builder(this)
                .setTitle("Set Backend URL")
                .setView(layout)
                .setPositiveButton("Save & Restart", (dialog, which) -> {
                    // An empty entry closes the dialog with nothing changed. A non-empty one is
                    // saved, applied to ApiConfig and followed by logout, which keeps this saved
                    // URL for the next login.
                    String url = input.getText().toString().trim();
                    if (!url.isEmpty()) {
                        prefs.edit().putString("pref_backend_url", url).apply();
                        com.garnotro.weftshare.network.ApiConfig.updateBaseUrl(url);
                        Toast.makeText(this, "URL updated. Logging out to apply changes...", Toast.LENGTH_LONG).show();
                        handleLogout();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void handleLogout() {
        // End an active session on the backend while the token is still held
        if (isSharing) stopSharing();
        if (isConnected) disconnectSession();
        // These run again after the session calls above; both cope with having nothing left to
        // release.
        closePhysicalHotspot();
        releasePhysicalNetwork();

        // Keep the custom backend URL across logout
        String customUrl = prefs.getString("pref_backend_url", null);

        // Everything but the backend URL is wiped, the token included; commit writes
        // synchronously, so the cleared state is stored before LoginActivity starts.
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        if (customUrl != null) {
            editor.putString("pref_backend_url", customUrl);
        }
        editor.commit();

        Toast.makeText(this, "Logged out", Toast.LENGTH_SHORT).show();
        startLogin();
    }

    private void startLogin() {
        // finish removes this activity so Back from the login screen cannot return to it; after a
        // logout, onDestroy then finds both role flags already cleared.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void switchMode(boolean isHost) {
        // Disabled in single-panel layout
    }
}
