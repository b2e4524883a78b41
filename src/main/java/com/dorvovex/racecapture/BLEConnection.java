/*
 * Drives a single Bluetooth LE link to a bonded peripheral and presents it to callers as a
 * line-oriented text stream. openConnection finds the device by name and starts connectGatt on the
 * main thread. The GATT callback then chains connection, service discovery, an MTU request that
 * legacy stacks skip, and the notification descriptor write; only a successful descriptor write
 * marks the link ready. write splits UTF-8 text into MTU-sized chunks on txQueue, and drainTx
 * sends them one at a time, each completion callback sending the next. Incoming notifications are
 * reassembled into newline-terminated lines that readLine polls, while all timeouts, retries,
 * backoff reconnects and priority drops are timed on the main-thread Handler.
 */
package com.dorvovex.racecapture;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import org.kivy.android.PythonActivity;

/**
 * Instances come only from createInstance, because the constructor is private. State here is
 * shared between caller threads, the GATT callback and main-thread tasks. For that reason several
 * flags are volatile and buffer access goes through lock.
 */
public class BLEConnection {
    private static final String TAG = "BLEConnection";

    // NUS UUIDs
    private static final UUID SERVICE_UUID   = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID WRITE_UUID     = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E"); // TX to peripheral (use Write No Response)
    private static final UUID NOTIFY_UUID    = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E"); // RX from peripheral (Notify)
    /**
     * Client Characteristic Configuration descriptor. enableNotifications writes
     * ENABLE_NOTIFICATION_VALUE to it, and onDescriptorWrite treats a successful write to it as
     * the point where the link becomes ready.
     */
    private static final UUID CCCD_UUID      = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Single shared instance; it stays null until the first createInstance call.
     */
    private static BLEConnection g_instance = null;

    // GATT
    private volatile BluetoothGatt bluetoothGatt;
    /**
     * Guards rxBuffer, txQueue, pendingChunk and txInProgress, plus the open, close and timeout
     * paths. Every drainTx call in this class runs while holding it.
     */
    private final Object lock = new Object();

    // Diagnostics/session
    private int sessionSeq = 0;
    /**
     * Taken from an increment of sessionSeq on each open and each timeout retry. It is used only
     * to tag log lines, so the messages of one attempt can be told apart.
     */
    private int currentSessionId = 0;
    /**
     * Time base for the elapsed-ms figures in the connection and discovery logs; it is reset
     * together with the session id.
     */
    private long openStartMs = 0L;

    // State
    private volatile int mtu = 23;
    /**
     * Set true only by a successful CCCD write in onDescriptorWrite. Cleared on service discovery,
     * on disconnect, on a failed CCCD write and in closeConnection.
     */
    private volatile boolean ready = false; // notifications enabled
    private volatile boolean isConnected = false; // connected GATT but not necessarily ready
    /**
     * Bytes per queued TX chunk. It starts at 20, the default ATT MTU of 23 minus the 3-byte write
     * header, is recomputed only in onMtuChanged, and goes back to 20 on each successful
     * discovery.
     */
    private volatile int chunkSize = DEFAULT_WRITE_CHUNK_SIZE;

    /**
     * True between a started requestMtu and either onMtuChanged or the MTU timeout, both of which
     * clear it. The timeout task proceeds only while it is still set.
     */
    private volatile boolean mtuRequestPending = false;
    /**
     * Latch so that scheduleEnableNotifications posts the descriptor work once per discovery.
     * onServicesDiscovered clears it, and both the MTU callback and its timeout pass through it.
     */
    private volatile boolean notificationsStarted = false;
    /**
     * Counts CCCD write retries after failed statuses; it is reset on each successful discovery
     * and capped by MAX_CCCD_RETRY.
     */
    private int cccdRetryCount = 0;
    private static final int MAX_CCCD_RETRY = 3;

    private static final int DEFAULT_WRITE_CHUNK_SIZE = 20;
    /**
     * Upper bound on chunkSize even when the MTU allows more. With the preferred MTU of 517, 517 -
     * 3 = 514 is capped to 512.
     */
    private static final int MAX_WRITE_CHUNK_SIZE = 512;
    /**
     * MTU requested from requestMtu on non-legacy stacks.
     */
    private static final int PREFERRED_MTU = 517;

    /**
     * The timeout chain makes at most three connectGatt calls in total: the first attempt, a retry
     * after timeout 1 and a retry after timeout 2. A third timeout stops the chain.
     */
    private static final int MAX_INITIAL_CONNECT_ATTEMPTS = 3;
    /**
     * Wait after each connectGatt call before the timeout task tears down a GATT that has not
     * connected. Any connection state change cancels it.
     */
    private static final int CONNECTION_TIMEOUT_MS = 6000;
    /**
     * How long requestMtuThenEnableNotifications waits for onMtuChanged before enabling
     * notifications with the current chunk size.
     */
    private static final int MTU_REQUEST_TIMEOUT_MS = 500;
    /**
     * Wait between scheduleEnableNotifications and the descriptor work: 700 ms on legacy stacks,
     * 500 ms otherwise.
     */
    private static final int CCCD_DELAY_LEGACY_MS = 700;
    private static final int CCCD_DELAY_MODERN_MS = 500;
    /**
     * API 23 and below counts as the legacy stack. There MTU negotiation is skipped, autoConnect
     * is chosen unless a quirk says otherwise, and extra connect nudges are scheduled.
     */
    private static final int LEGACY_STACK_MAX_API = 23;
    /**
     * Delay from a confirmed connection to discoverServices, longer on legacy stacks.
     */
    private static final int DISCOVERY_DELAY_LEGACY_MS = 500;
    private static final int DISCOVERY_DELAY_MODERN_MS = 200;
    /**
     * Delay of the extra gatt.connect() that openConnection posts on legacy stacks when the
     * aggressive-nudges quirk is off.
     */
    private static final int LEGACY_NUDGE_DELAY_MS = 800;
    private static final int GATT_ERROR_133 = 133; // GATT_ERROR, which the SDK does not name

    /**
     * Main-looper Handler that runs every delayed task in this class: timeouts, nudges, retries,
     * backoff reconnects and priority drops.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Tracks connection attempts count for this session
    private int initialConnectAttempts = 0;

    // Pending connection timeout
    private Runnable connectionTimeoutRunnable = null;

    // RX/TX priority management
    private boolean rxBoostActive = false;
    /**
     * Returns the link to balanced priority after a quiet spell. onCharacteristicChanged reposts
     * this 2000 ms after each notification, so it fires only once notifications stop for that
     * long.
     */
    private final Runnable rxDropRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (bluetoothGatt != null) {
                    bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                }
            } catch (Throwable ignored) {
            }
            // Cleared even when the request threw, so the next notification raises HIGH priority
            // again.
            rxBoostActive = false;
        }
    };

    // On the legacy stack, if connectGatt was attempted but no connection is confirmed yet,
    // tell the GATT to retry the connection itself.
    private final Runnable legacyConnectNudge = new Runnable() {
        @Override
        public void run() {
            try {
                // Does nothing once connected, or after a disconnect has nulled the GATT. A
                // disconnect also removes any pending post of this runnable.
                if (isLegacyStack() && bluetoothGatt != null && !isConnected) {
                    Log.w(TAG, "Legacy connect nudge: calling gatt.connect()");
                    bluetoothGatt.connect();
                }
            } catch (Throwable t) {
                Log.w(TAG, "Legacy connect nudge failed: " + t.getMessage());
            }
        }
    };

    // Connection parameters
    private BluetoothDevice lastDevice = null;
    /**
     * Gates both the backoff reconnect scheduled on disconnect and reconnectLast itself.
     */
    private boolean autoReconnect = true;
    /**
     * Consecutive reconnect attempts after disconnects. Reset on each successful connection and on
     * open, it sets the backoff as 1000 << attempts ms.
     */
    private int reconnectAttempts = 0;
    private static final int MAX_RECONNECT_ATTEMPTS = 5;

    // RX buffering
    private final StringBuilder rxBuffer = new StringBuilder();
    /**
     * Complete lines from the peripheral, without their line ending, in arrival order. Text not
     * yet ending in a newline stays in rxBuffer until more arrives.
     */
    private final LinkedBlockingQueue<String> lineQueue = new LinkedBlockingQueue<>();

    // TX buffering
    private final LinkedBlockingQueue<byte[]> txQueue = new LinkedBlockingQueue<>();
    /**
     * True from a started characteristic write until onCharacteristicWrite. drainTx sends nothing
     * while it is set, so only one write is outstanding at a time; disconnect and close clear it.
     */
    private volatile boolean txInProgress = false;
    /**
     * drainTx sends this before anything from txQueue, so chunk order is kept across a failed
     * start.
     */
    private byte[] pendingChunk = null; // Buffer for the last chunk if TX setup fails

    // PHY/priority
    private boolean boostActive = false;
    /**
     * Allows one cache refresh and rediscovery per connection when the service is missing; reset
     * on each successful connect.
     */
    private boolean serviceRediscoverAttempted = false;

    /**
     * Adapter used for cache clearing by reflection and to re-resolve the device address in the
     * reflection connect path.
     */
    private BluetoothAdapter bluetoothAdapter = null;

    // Private constructor
    private BLEConnection() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Quirks are fixed once per instance, from Build values read at construction.
        quirks = DeviceQuirks.detect();
    }

    // Per-environment quirks
    private final DeviceQuirks quirks;

    /**
     * Immutable per-environment switches chosen from the manufacturer and API level; each flag
     * alters one step of opening or connecting.
     */
    private static final class DeviceQuirks {
        final boolean useReflectionConnect;
        final boolean preferImmediateConnect;
        final boolean aggressiveConnectNudges;
        final boolean preConnectScanNudge;
        final boolean clearServiceCacheOnOpen;

        private DeviceQuirks(boolean reflection, boolean immediate, boolean nudges, boolean scan, boolean clearCache) {
            this.useReflectionConnect = reflection;
            this.preferImmediateConnect = immediate;
            this.aggressiveConnectNudges = nudges;
            this.preConnectScanNudge = scan;
            this.clearServiceCacheOnOpen = clearCache;
        }

        /**
         * When Build.MANUFACTURER equals one specific value (ignoring case), all five flags are
         * on. Otherwise only the scan flag can be on, and only on legacy API levels. A null
         * manufacturer is treated as an empty string, which matches nothing.
         */
        static DeviceQuirks detect() {
            String manuf = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
            boolean isAmazonKF = manuf.equalsIgnoreCase("Amazon");
            boolean legacy = Build.VERSION.SDK_INT <= LEGACY_STACK_MAX_API;
            boolean reflection = isAmazonKF; // Enable reflection for Amazon devices
            boolean immediate = isAmazonKF; // Prefer immediate connect on Amazon
            boolean nudges = isAmazonKF; // Aggressive nudges on Amazon
            boolean scan = legacy || isAmazonKF; // Keep scan for legacy and Amazon
            boolean clear = isAmazonKF; // Clear cache on Amazon
            return new DeviceQuirks(reflection, immediate, nudges, scan, clear);
        }

        /**
         * Used in the per-session quirks log line in openConnection.
         */
        @Override
        public String toString() {
            return "DeviceQuirks{" +
                    "reflection=" + useReflectionConnect +
                    ", immediateConnect=" + preferImmediateConnect +
                    ", aggressiveNudges=" + aggressiveConnectNudges +
                    ", scanNudge=" + preConnectScanNudge +
                    ", clearCacheOnOpen=" + clearServiceCacheOnOpen +
                    "}";
        }
    }

    private boolean isLegacyStack() {
        return Build.VERSION.SDK_INT <= LEGACY_STACK_MAX_API;
    }

    // Clear device GATT cache to avoid stale services/state
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        // Calls the hidden refresh method on the GATT object. A missing method throws and is
        // caught, giving false, as does any invoke failure.
        if (gatt == null) return false;
        try {
            Method m = gatt.getClass().getMethod("refresh");
            if (m != null) {
                boolean ok = (boolean) m.invoke(gatt);
                Log.i(TAG, "Gatt cache refresh result=" + ok);
                return ok;
            }
        } catch (Throwable t) {
            Log.w(TAG, "Gatt cache refresh failed: " + t.getMessage());
        }
        return false;
    }

    // Clear the adapter-level service cache via reflection
    private void clearServiceCache() {
        // Reaches a hidden adapter method, then a hidden clearCache on the object it returns. Any
        // missing method or access failure is only logged, so callers cannot tell whether clearing
        // happened.
        try {
            if (bluetoothAdapter != null) {
                Method getService = bluetoothAdapter.getClass().getDeclaredMethod("getBluetoothService");
                getService.setAccessible(true);
                Object service = getService.invoke(bluetoothAdapter);
                if (service != null) {
                    Method clear = service.getClass().getDeclaredMethod("clearCache");
                    clear.setAccessible(true);
                    clear.invoke(service);
                    Log.i(TAG, "Bluetooth service cache cleared");
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Clear service cache failed: " + t.getMessage());
        }
    }

    // Connect GATT on the main thread, applying per-device quirks
    private void connectGattOnMain(BluetoothDevice device, boolean autoConnect) {
        // A null device is a no-op.
        if (device == null) return;
        Runnable r = () -> {
            try {
                // Connects only when no GATT is held, so a call while one exists does nothing. The
                // timeout path nulls the field before retrying, and reconnectLast checks it first.
                if (bluetoothGatt == null) {
                    Log.i(TAG, "Session " + currentSessionId + ": connectGattOnMain(autoConnect=" + autoConnect + ", api=" + Build.VERSION.SDK_INT + ") thread=" + Thread.currentThread().getName());
                    // Reflection path: re-resolves the device from its address and calls a
                    // four-argument connectGatt with TRANSPORT_LE and autoConnect false, ignoring
                    // the autoConnect argument. On failure it falls back to the public
                    // three-argument call, first on the re-resolved device and then on the
                    // original.
                    if (quirks.useReflectionConnect) {
                        // Attempt hidden API call with TRANSPORT_LE
                        try {
                            BluetoothDevice dev = bluetoothAdapter.getRemoteDevice(device.getAddress());
                            Method m = dev.getClass().getDeclaredMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                            if (m != null) {
                                bluetoothGatt = (BluetoothGatt) m.invoke(dev, PythonActivity.mActivity, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                                Log.i(TAG, "Quirks: reflection-based connectGatt called with TRANSPORT_LE");
                            } else {
                                // Fallback to public connectGatt
                                bluetoothGatt = dev.connectGatt(PythonActivity.mActivity, false, gattCallback);
                            }
                        } catch (Throwable t) {
                            Log.w(TAG, "Quirks: reflection connect failed: " + t.getMessage());
                            // Fallback to standard path
                            try {
                                BluetoothDevice dev = bluetoothAdapter.getRemoteDevice(device.getAddress());
                                bluetoothGatt = dev.connectGatt(PythonActivity.mActivity, false, gattCallback);
                            } catch (Throwable t2) {
                                bluetoothGatt = device.connectGatt(PythonActivity.mActivity, false, gattCallback);
                            }
                        }
                    } else {
                        // Generic behavior
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Always use TRANSPORT_LE on API 23+
                            bluetoothGatt = device.connectGatt(PythonActivity.mActivity, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
                        } else {
                            // Below API 23 the public connectGatt takes no transport argument.
                            bluetoothGatt = device.connectGatt(PythonActivity.mActivity, autoConnect, gattCallback);
                        }
                    }
                    // A null result is only logged; the timeout task also acts only on a non-null
                    // GATT.
                    if (bluetoothGatt == null) {
                        Log.e(TAG, "Session " + currentSessionId + ": connectGatt returned null");
                    } else {
                        Log.i(TAG, "Session " + currentSessionId + ": connectGatt returned gatt=" + bluetoothGatt.hashCode());
                        // Aggressive quirk: connect() at once, then five more nudges at 400, 800,
                        // 1200, 1600 and 2000 ms. Each nudge is skipped once isConnected is true
                        // or the GATT is gone.
                        if (quirks.aggressiveConnectNudges) {
                            try { bluetoothGatt.connect(); Log.i(TAG, "Quirks: immediate connect() called"); } catch (Throwable ignored) {}
                            for (int i = 1; i <= 5; i++) {
                                // Copy for the lambda, which needs an effectively final value.
                                final int attempt = i;
                                mainHandler.postDelayed(() -> {
                                    try {
                                        if (bluetoothGatt != null && !isConnected) {
                                            Log.i(TAG, "Quirks nudge " + attempt + ": calling gatt.connect()");
                                            bluetoothGatt.connect();
                                        }
                                    } catch (Throwable ignored) {}
                                }, i * 400);
                            }
                        } else if (isLegacyStack()) {
                            // Legacy stacks without the aggressive quirk get one nudge at 500 ms
                            // here.
                            mainHandler.postDelayed(() -> {
                                try {
                                    if (bluetoothGatt != null && !isConnected) {
                                        Log.i(TAG, "Session " + currentSessionId + ": Legacy connect nudge: calling gatt.connect()");
                                        bluetoothGatt.connect();
                                    }
                                } catch (Throwable ignored) {}
                            }, 500);
                        }
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "connectGatt error: " + t.getMessage());
            }
        };
        // Runs inline when already on the main thread, otherwise posts to it, so bluetoothGatt is
        // always assigned from the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else mainHandler.post(r);
    }

    /**
     * Lazily creates the shared instance; later calls return the same object.
     */
    public static BLEConnection createInstance() {
        Log.i(TAG, "Create Instance");
        if (g_instance == null) {
            g_instance = new BLEConnection();
        }
        return g_instance;
    }

    /**
     * Finds a bonded device by exact name, starts the first connect attempt and arms the timeout
     * chain. Throws RuntimeException when Bluetooth is unavailable or off, or when no bonded
     * device matches; returns silently if a GATT already exists. Connecting is asynchronous, so
     * success shows later through isReady.
     */
    public void openConnection(String name) {
        Log.i(TAG, "Open Connection " + name);
        synchronized (lock) {
            if (bluetoothGatt != null) return; // already opening/open
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                throw new RuntimeException("Bluetooth not available or disabled");
            }

            adapter.cancelDiscovery();

            BluetoothDevice found = null;
            for (BluetoothDevice dev : adapter.getBondedDevices()) {
                // A case-sensitive match: a device with a null name never matches, and a null name
                // argument throws NullPointerException.
                if (name.equals(dev.getName())) {
                    found = dev;
                    break;
                }
            }
            // lastDevice is stored before the not-found check, so a failed lookup also clears the
            // device that reconnects use.
            lastDevice = found;
            reconnectAttempts = 0;
            initialConnectAttempts = 0;

            if (found == null) {
                throw new RuntimeException("Device not found among bonded devices: " + name + ". Implement BLE scan if needed.");
            }
        }
        // Each open starts a new session number and timer for the logs that follow.
        currentSessionId = ++sessionSeq;
        openStartMs = SystemClock.elapsedRealtime();
        Log.i(TAG, "Session " + currentSessionId + ": env sdk=" + Build.VERSION.SDK_INT + ", manuf=" + Build.MANUFACTURER + ", model=" + Build.MODEL);
        Log.i(TAG, "Session " + currentSessionId + ": quirks=" + quirks);
        try {
            BluetoothDevice target = lastDevice;
            if (target != null) {
                String nm = target.getName();
                String addr = target.getAddress();
                boolean bonded = target.getBondState() == BluetoothDevice.BOND_BONDED;
                Log.i(TAG, "Session " + currentSessionId + ": target name=" + nm + ", addr=" + addr + ", bonded=" + bonded);
            }
        } catch (Throwable ignored) {}

        // Optional quick scan to ensure the target is seen in scan
        if (isLegacyStack() || quirks.preConnectScanNudge) {
            // The scan runs 1000 ms when preConnectScanNudge is set, else 600 ms. Its callback
            // only logs a sighting of the target address, and the connect below does not wait for
            // it.
            try {
                BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
                if (a != null && a.isEnabled()) {
                    Log.i(TAG, "Session " + currentSessionId + ": starting LE scan nudge");
                    BluetoothAdapter.LeScanCallback cb = new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                            if (device != null && device.getAddress().equals(lastDevice.getAddress())) {
                                Log.i(TAG, "Target device found in scan: rssi=" + rssi);
                            }
                        }
                    };
                    a.startLeScan(cb);
                    mainHandler.postDelayed(() -> {
                        try { a.stopLeScan(cb); Log.i(TAG, "Session " + currentSessionId + ": stopped LE scan nudge"); } catch (Throwable ignored) {}
                    }, quirks.preConnectScanNudge ? 1000 : 600);
                }
            } catch (Throwable t) {
                Log.w(TAG, "Scan nudge failed: " + t.getMessage());
            }
        }

        // Clear adapter service cache before connecting when the quirk asks for it
        if (quirks.clearServiceCacheOnOpen) {
            clearServiceCache();
            // The sleep blocks the calling thread for 200 ms between clearing the cache and
            // connecting.
            try { Thread.sleep(200); } catch (InterruptedException ignored) {}
        }

        // Decide autoConnect per quirks
        boolean autoConnect = false;
        // Example: API 22 with default quirks gives autoConnect true; API 30 gives false.
        if (isLegacyStack() && !quirks.preferImmediateConnect) {
            autoConnect = true;
        }
        Log.i(TAG, "Session " + currentSessionId + ": connectGatt(autoConnect=" + autoConnect + ")");
        connectGattOnMain(lastDevice, autoConnect);
        // The 2000 ms and 5000 ms checks only log; they change no state.
        mainHandler.postDelayed(() -> {
            if (bluetoothGatt != null && !isConnected) {
                Log.w(TAG, "Session " + currentSessionId + ": still not CONNECTED after 2000ms; gatt=" + bluetoothGatt.hashCode());
            }
        }, 2000);
        // Check at 5s as well
        mainHandler.postDelayed(() -> {
            if (bluetoothGatt != null && !isConnected) {
                Log.w(TAG, "Session " + currentSessionId + ": still not CONNECTED after 5000ms; gatt=" + bluetoothGatt.hashCode());
            }
        }, 5000);
        // Legacy: add a nudge shortly after initial connect if still not connected
        if (isLegacyStack() && !quirks.aggressiveConnectNudges) {
            // With default quirks on a legacy stack, the first attempt thus gets nudges at both
            // 500 ms and 800 ms.
            mainHandler.postDelayed(() -> {
                try {
                    if (bluetoothGatt != null && !isConnected) {
                        Log.i(TAG, "Session " + currentSessionId + ": Legacy connect nudge: calling gatt.connect()");
                        bluetoothGatt.connect();
                    }
                } catch (Throwable ignored) {}
            }, LEGACY_NUDGE_DELAY_MS);
        }

        // Set connection timeout
        connectionTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Runs under lock and does nothing if the link came up or the GATT is already
                    // gone. Otherwise the GATT is disconnected, closed and nulled, so that
                    // connectGattOnMain will build a new one.
                    if (!isConnected && bluetoothGatt != null) {
                        Log.w(TAG, "Session " + currentSessionId + ": Connection timeout after " + CONNECTION_TIMEOUT_MS + "ms");
                        initialConnectAttempts++;
                        try {
                            bluetoothGatt.disconnect();
                            bluetoothGatt.close();
                        } catch (Throwable ignored) {}
                        bluetoothGatt = null;
                        if (initialConnectAttempts < MAX_INITIAL_CONNECT_ATTEMPTS) {
                            Log.i(TAG, "Retrying initial connection, attempt " + (initialConnectAttempts + 1));
                            // Clear cache before retry when the quirk asks for it
                            if (quirks.clearServiceCacheOnOpen) clearServiceCache();
                            // The retry waits 2000 ms with aggressive nudges, else 1000 ms, and
                            // starts a fresh session.
                            mainHandler.postDelayed(() -> {
                                if (lastDevice != null) {
                                    // Alternate autoConnect based on preference
                                    boolean auto = !quirks.preferImmediateConnect && (initialConnectAttempts % 2 == 0);
                                    currentSessionId = ++sessionSeq;
                                    openStartMs = SystemClock.elapsedRealtime();
                                    Log.i(TAG, "Session " + currentSessionId + ": Retry with autoConnect=" + auto);
                                    connectGattOnMain(lastDevice, auto);
                                    // Re-schedule timeout for retry
                                    connectionTimeoutRunnable = this;
                                    mainHandler.postDelayed(connectionTimeoutRunnable, CONNECTION_TIMEOUT_MS);
                                }
                            }, quirks.aggressiveConnectNudges ? 2000 : 1000);
                        } else {
                            Log.e(TAG, "Failed to connect after " + MAX_INITIAL_CONNECT_ATTEMPTS + " attempts");
                        }
                    }
                }
            }
        };
        // First arming of the timeout; it re-arms itself for each retry.
        mainHandler.postDelayed(connectionTimeoutRunnable, CONNECTION_TIMEOUT_MS);
    }

    /**
     * Tears down the GATT and drops buffered RX text, queued lines, queued TX chunks and the
     * pending chunk. It does nothing when no GATT is held, and it leaves lastDevice unchanged.
     */
    public void closeConnection() {
        synchronized (lock) {
            Log.i(TAG, "Session " + currentSessionId + ": closeConnection; gatt=" + (bluetoothGatt != null ? bluetoothGatt.hashCode() : 0));
            if (bluetoothGatt != null) {
                // Logs the call stack so the caller that closed the link can be identified.
                Log.w(TAG, "Session " + currentSessionId + ": closeConnection stack=\n" + Log.getStackTraceString(new Throwable()));
                bluetoothGatt.disconnect();
                bluetoothGatt.close();
                bluetoothGatt = null;
                rxBuffer.setLength(0);
                lineQueue.clear();
                txQueue.clear();
                pendingChunk = null;
                txInProgress = false;
                ready = false;
                isConnected = false;
            }
        }
    }

    /**
     * True from the start of a connect attempt, not only once connected; isReady reports a usable
     * link.
     */
    public boolean isOpen() {
        return bluetoothGatt != null;
    }

    /**
     * Non-blocking: returns the oldest complete line, or null when none is queued.
     */
    public String readLine() {
        return lineQueue.poll();
    }

    /**
     * Queues data's UTF-8 bytes in chunks of the chunkSize read at entry, and returns false only
     * when no GATT exists. Before the link is ready the chunks wait for onDescriptorWrite to drain
     * them. Example: 45 bytes with chunkSize 20 become chunks of 20, 20 and 5.
     */
    public boolean write(String data) {
        synchronized (lock) {
            if (bluetoothGatt == null) return false;
            if (!ready) {
                Log.i(TAG, "TX queued; link not ready");
            }
            final int size = chunkSize;
            byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
            int offset = 0;
            while (offset < bytes.length) {
                int len = Math.min(size, bytes.length - offset);
                byte[] chunk = new byte[len];
                System.arraycopy(bytes, offset, chunk, 0, len);
                txQueue.offer(chunk);
                offset += len;
            }
            // Priority is raised only for a ready link.
            if (ready) {
                boostConnectionPriority();
            }
            // Starts sending unless a write is outstanding, in which case onCharacteristicWrite
            // continues the chain.
            drainTx(bluetoothGatt);
            return true;
        }
    }

    /**
     * Sends at most one chunk per call, taking pendingChunk first. It returns without sending
     * while a write is in flight, before ready, or when the service or write characteristic is
     * missing; chunks stay queued then. Callers hold lock.
     */
    private void drainTx(BluetoothGatt gatt) {
        if (gatt == null || txInProgress) return;
        if (!ready) {
            Log.i(TAG, "TX deferred, notifications not enabled yet");
            return;
        }
        BluetoothGattService s = gatt.getService(SERVICE_UUID);
        if (s == null) return;
        BluetoothGattCharacteristic w = s.getCharacteristic(WRITE_UUID);
        if (w == null) return;

        byte[] chunk = pendingChunk != null ? pendingChunk : txQueue.poll();
        if (chunk == null) return;
        w.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        w.setValue(chunk);
        boolean ok = gatt.writeCharacteristic(w);
        // If the write fails to start, the same chunk is kept and drainTx runs again after 50 ms,
        // under lock, with this GATT.
        if (!ok) {
            // Save the chunk for retry
            pendingChunk = chunk;
            Log.e(TAG, "writeCharacteristic failed to start; retrying later");
            mainHandler.postDelayed(() -> {
                synchronized (lock) {
                    drainTx(gatt);
                }
            }, 50);
        } else {
            // The next chunk goes out from onCharacteristicWrite.
            txInProgress = true;
            pendingChunk = null;
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * From API 26 it asks for the 2M PHY in both directions. The outcome arrives only in
     * onPhyUpdate, which logs it.
     */
    private void requestPreferredPhy(BluetoothGatt gatt) {
        if (gatt == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_LE_2M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED);
            Log.i(TAG, "Requested 2M PHY");
        } catch (Throwable t) {
            Log.w(TAG, "setPreferredPhy 2M failed: " + t.getMessage());
        }
    }

    /**
     * Values other than the three named PHYs print as their number.
     */
    private String phyToStr(int phy) {
        switch (phy) {
            case BluetoothDevice.PHY_LE_1M:
                return "1M";
            case BluetoothDevice.PHY_LE_2M:
                return "2M";
            case BluetoothDevice.PHY_LE_CODED:
                return "Coded";
            default:
                return String.valueOf(phy);
        }
    }

    /**
     * Raises priority to HIGH for 1200 ms per burst of writes. While boostActive is set, further
     * calls do nothing, and the drop back to BALANCED clears it. Nothing happens unless connected.
     */
    private void boostConnectionPriority() {
        if (bluetoothGatt == null || boostActive) return;
        try {
            if (isConnected) {
                bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                boostActive = true;
                mainHandler.postDelayed(() -> {
                    try {
                        if (bluetoothGatt != null) {
                            bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                        }
                    } catch (Throwable ignored) {}
                    boostActive = false;
                }, 1200);
            }
        } catch (Throwable ignored) {}
    }

    // MTU negotiation: prefer PREFERRED_MTU on modern stacks, skip on legacy
    private void requestMtuThenEnableNotifications(BluetoothGatt gatt) {
        if (gatt == null) return;
        if (isLegacyStack()) {
            scheduleEnableNotifications(gatt);
            return;
        }
        try {
            // When requestMtu returns false, notifications are scheduled immediately below instead
            // of waiting.
            mtuRequestPending = gatt.requestMtu(PREFERRED_MTU);
            Log.i(TAG, "Session " + currentSessionId + ": requestMtu(" + PREFERRED_MTU + ") started=" + mtuRequestPending);
        } catch (Throwable t) {
            mtuRequestPending = false;
            Log.w(TAG, "requestMtu failed: " + t.getMessage());
        }
        // Whichever comes first, onMtuChanged or this timeout, schedules notifications.
        // notificationsStarted keeps the other from doing it a second time.
        if (mtuRequestPending) {
            // Fallback: if onMtuChanged doesn't arrive, proceed with default chunking
            mainHandler.postDelayed(() -> {
                // The bluetoothGatt == gatt check makes a timeout left over from an earlier
                // connection do nothing.
                if (mtuRequestPending && bluetoothGatt == gatt && !notificationsStarted) {
                    mtuRequestPending = false;
                    Log.w(TAG, "MTU request timed out; enabling notifications with mtu=" + mtu + ", chunkSize=" + chunkSize);
                    scheduleEnableNotifications(gatt);
                }
            }, MTU_REQUEST_TIMEOUT_MS);
        } else {
            scheduleEnableNotifications(gatt);
        }
    }

    /**
     * A GATT is active only if it is the one currently held and the link is connected. Delayed
     * tasks use this to drop work from a replaced or closed connection.
     */
    private boolean isActiveGatt(BluetoothGatt g) {
        return g != null && bluetoothGatt == g && isConnected;
    }

    private void scheduleEnableNotifications(BluetoothGatt gatt) {
        if (!isActiveGatt(gatt)) return;
        if (notificationsStarted) return;
        notificationsStarted = true;
        // Example: on API 23 the descriptor work runs 700 ms after this call; on API 30 it runs
        // after 500 ms.
        long delay = isLegacyStack() ? CCCD_DELAY_LEGACY_MS : CCCD_DELAY_MODERN_MS;
        mainHandler.postDelayed(() -> {
            if (isActiveGatt(gatt)) enableNotifications(gatt);
        }, delay);
    }

    /**
     * Enables notification delivery locally, then writes the CCCD so the peripheral starts
     * sending. The result arrives in onDescriptorWrite. A missing service, characteristic or
     * descriptor is only logged, leaving ready false.
     */
    private void enableNotifications(BluetoothGatt gatt) {
        if (!isActiveGatt(gatt)) return;
        BluetoothGattService s = gatt.getService(SERVICE_UUID);
        if (s == null) {
            Log.e(TAG, "NUS service not found");
            return;
        }
        BluetoothGattCharacteristic notify = s.getCharacteristic(NOTIFY_UUID);
        if (notify == null) {
            Log.e(TAG, "NUS notify characteristic not found");
            return;
        }
        boolean ok = gatt.setCharacteristicNotification(notify, true);
        Log.i(TAG, "Session " + currentSessionId + ": setCharacteristicNotification ok=" + ok);
        if (ok) {
            BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD_UUID);
            if (cccd != null) {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean wrote = gatt.writeDescriptor(cccd);
                Log.i(TAG, "Session " + currentSessionId + ": writeDescriptor(CCCD) started=" + wrote);
            } else {
                Log.e(TAG, "CCCD not found on RX characteristic");
            }
        } else {
            Log.e(TAG, "setCharacteristicNotification failed");
        }
    }

    /**
     * Reconnects to lastDevice only when autoReconnect is set, a device is known and no GATT is
     * held. It arms no connection timeout, so further retries come from the disconnect backoff.
     */
    private void reconnectLast() {
        try {
            if (!autoReconnect || lastDevice == null || bluetoothGatt != null) return;
            Log.i(TAG, "Attempting reconnect to " + lastDevice.getAddress());
            boolean autoConnect = isLegacyStack() && !quirks.preferImmediateConnect;
            connectGattOnMain(lastDevice, autoConnect);
            // Legacy: schedule one extra attempt shortly after the first reconnect call
            if (isLegacyStack()) {
                // On legacy stacks two nudges are posted at 1200 ms: this lambda and
                // legacyConnectNudge, which a disconnect cancels. Both skip once connected.
                mainHandler.postDelayed(() -> {
                    try {
                        if (bluetoothGatt != null && !isConnected) {
                            Log.i(TAG, "Legacy reconnect nudge: calling gatt.connect()");
                            bluetoothGatt.connect();
                        }
                    } catch (Throwable ignored) {}
                }, 1200);
            }
            // Legacy: add a delayed nudge as well
            if (isLegacyStack()) {
                mainHandler.postDelayed(legacyConnectNudge, 1200);
            }
        } catch (Throwable t) {
            Log.e(TAG, "Error during reconnect: " + t.getMessage());
        }
    }

    /**
     * Lists the names of bonded devices of LE or dual type, in the set's iteration order, leaving
     * out classic-only and unknown types. Throws NullPointerException when getDefaultAdapter
     * returns null.
     */
    public String[] getAvailableDevices() {
        Set<BluetoothDevice> set = BluetoothAdapter.getDefaultAdapter().getBondedDevices(); // Use default adapter
        List<String> devices = new ArrayList<>();
        for (BluetoothDevice device : set) {
            int t = device.getType();
            if (t == BluetoothDevice.DEVICE_TYPE_LE || t == BluetoothDevice.DEVICE_TYPE_DUAL) {
                devices.add(device.getName());
            }
        }
        return devices.toArray(new String[devices.size()]);
    }

    // GATT callback
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Elapsed time since the session's open or retry, for the log line only.
            long dt = SystemClock.elapsedRealtime() - openStartMs;
            Log.i(TAG, "Session " + currentSessionId + ": onConnectionStateChange status=" + status + ", newState=" + newState + ", elapsedMs=" + dt + ", gatt=" + (gatt != null ? gatt.hashCode() : 0));

            // Always cancel the pending connection timeout
            if (connectionTimeoutRunnable != null) {
                // Cancelling here also ends the timeout retry chain when a first attempt fails.
                // Recovery then depends on the disconnect branch's backoff.
                mainHandler.removeCallbacks(connectionTimeoutRunnable);
                connectionTimeoutRunnable = null;
            }

            // Only a successful connect adopts this gatt and resets the counters. Discovery
            // follows 500 ms later on legacy stacks, 200 ms otherwise.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                bluetoothGatt = gatt;
                reconnectAttempts = 0;
                initialConnectAttempts = 0;
                serviceRediscoverAttempted = false; // allow one retry on NUS not found
                isConnected = true;

                int delayMs = isLegacyStack() ? DISCOVERY_DELAY_LEGACY_MS : DISCOVERY_DELAY_MODERN_MS;
                mainHandler.postDelayed(() -> {
                    if (bluetoothGatt != null) {
                        boolean ok = bluetoothGatt.discoverServices();
                        long dt2 = SystemClock.elapsedRealtime() - openStartMs;
                        Log.i(TAG, "Session " + currentSessionId + ": discoverServices() called (ok=" + ok + ") at +" + dt2 + "ms");
                    }
                }, delayMs);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                ready = false;
                isConnected = false;
                // A write in flight is never acknowledged once the link is gone
                txInProgress = false;
                // Status 133 triggers a GATT cache refresh before the object is closed.
                if (status == GATT_ERROR_133) {
                    Log.w(TAG, "Disconnected with status=133; refreshing cache");
                    try { refreshDeviceCache(gatt); } catch (Throwable ignored) {}
                }
                if (gatt != null) gatt.close();
                bluetoothGatt = null;
                mainHandler.removeCallbacks(legacyConnectNudge);
                // The backoff doubles per attempt: 1000, 2000, 4000, 8000 and 16000 ms for
                // attempts 1 to 5. After the fifth, nothing is scheduled until a successful
                // connect resets the count.
                if (autoReconnect && lastDevice != null && reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
                    int backoff = 1000 * (1 << reconnectAttempts);
                    reconnectAttempts++;
                    Log.i(TAG, "Scheduling reconnect attempt " + reconnectAttempts + " in " + backoff + "ms");
                    mainHandler.postDelayed(() -> reconnectLast(), backoff);
                }
            } else {
                // Any other outcome, such as CONNECTED with a non-success status, closes the GATT
                // without scheduling a reconnect.
                if (status == GATT_ERROR_133) {
                    try { refreshDeviceCache(gatt); } catch (Throwable ignored) {}
                }
                if (gatt != null) gatt.close();
                bluetoothGatt = null;
                isConnected = false;
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int newMtu, int status) {
            // MTU callbacks for a GATT that has since been replaced are ignored.
            if (gatt == null || bluetoothGatt != gatt) {
                Log.w(TAG, "Ignoring stale MTU callback");
                return;
            }
            mtuRequestPending = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mtu = newMtu;
                // Chunk size is the MTU minus 3, kept within 20..512. MTU 185 gives 182, MTU 517
                // gives 512, and MTU 23 gives 20.
                chunkSize = Math.max(DEFAULT_WRITE_CHUNK_SIZE, Math.min(MAX_WRITE_CHUNK_SIZE, mtu - 3));
                Log.i(TAG, "MTU changed to " + mtu + ", chunkSize=" + chunkSize);
            } else {
                Log.w(TAG, "MTU request failed status=" + status + "; using chunkSize=" + chunkSize);
            }
            // Runs after both success and failure, so notifications are enabled either way. The
            // latch prevents a duplicate if the timeout already fired.
            scheduleEnableNotifications(gatt);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            Log.i(TAG, "PHY update tx=" + phyToStr(txPhy) + ", rx=" + phyToStr(rxPhy) + ", status=" + status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            long dt = SystemClock.elapsedRealtime() - openStartMs;
            Log.i(TAG, "Session " + currentSessionId + ": onServicesDiscovered status=" + status + ", elapsedMs=" + dt);
            // Per-discovery state below is reset only after a successful discovery.
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            ready = false;
            cccdRetryCount = 0;
            // MTU and chunk size return to their defaults because a new MTU exchange follows.
            mtu = 23;
            chunkSize = DEFAULT_WRITE_CHUNK_SIZE;
            mtuRequestPending = false;
            notificationsStarted = false;

            BluetoothGattService s = gatt.getService(SERVICE_UUID);
            if (s == null) {
                // One refresh-and-rediscover is allowed per connection, after 600 ms on legacy
                // stacks or 300 ms otherwise; a second miss only logs.
                if (!serviceRediscoverAttempted) {
                    serviceRediscoverAttempted = true;
                    Log.w(TAG, "NUS service not found; refreshing cache and rediscovering");
                    try { refreshDeviceCache(gatt); } catch (Throwable ignored) {}
                    int delay = isLegacyStack() ? 600 : 300;
                    mainHandler.postDelayed(() -> {
                        if (bluetoothGatt != null) bluetoothGatt.discoverServices();
                    }, delay);
                } else {
                    Log.e(TAG, "NUS service still not found after rediscovery");
                }
                return;
            }

            requestMtuThenEnableNotifications(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Only the CCCD write matters; writes to other descriptors are ignored.
            if (CCCD_UUID.equals(descriptor.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    ready = true;
                    Log.i(TAG, "Notifications enabled: true, status=" + status);
                    // After ready, the 2M PHY is requested and queued TX is drained 300 ms later
                    // under lock.
                    requestPreferredPhy(gatt);
                    mainHandler.postDelayed(() -> {
                        synchronized (lock) {
                            drainTx(gatt);
                        }
                    }, 300);
                } else {
                    ready = false;
                    Log.i(TAG, "Notifications enabled: false, status=" + status + ", retry=" + cccdRetryCount);
                    // Retry delays grow with the count: 300, 600 and 900 ms for retries 1 to 3,
                    // after which ready stays false.
                    if (cccdRetryCount < MAX_CCCD_RETRY) {
                        cccdRetryCount++;
                        mainHandler.postDelayed(() -> enableNotifications(gatt), 300L * cccdRetryCount);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (!NOTIFY_UUID.equals(characteristic.getUuid())) return;
            try {
                // The first notification after a quiet spell raises priority to HIGH. Each
                // notification pushes rxDropRunnable another 2000 ms out.
                if (!rxBoostActive) {
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    rxBoostActive = true;
                }
            } catch (Throwable ignored) {}
            mainHandler.removeCallbacks(rxDropRunnable);
            mainHandler.postDelayed(rxDropRunnable, 2000);
            byte[] value = characteristic.getValue();
            if (value == null || value.length == 0) return;

            String chunk = new String(value, StandardCharsets.UTF_8);
            synchronized (lock) {
                rxBuffer.append(chunk);
                int idx;
                // Extracts every complete line: text up to each newline, minus one trailing
                // carriage return, is queued, and the rest stays buffered. For example, buffered
                // "ok\r\nval" queues "ok" and keeps "val".
                while ((idx = rxBuffer.indexOf("\n")) >= 0) {
                    String line = rxBuffer.substring(0, idx);
                    if (line.endsWith("\r")) {
                        line = line.substring(0, line.length() - 1);
                    }
                    rxBuffer.delete(0, idx + 1);
                    lineQueue.offer(line);
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Every write completion, whatever its status, frees the single in-flight slot and
            // sends the next chunk.
            synchronized (lock) {
                txInProgress = false;
                drainTx(gatt);
            }
        }
    };
}
