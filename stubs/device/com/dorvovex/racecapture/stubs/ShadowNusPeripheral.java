// Stand-in for the data-logging device: a BLE peripheral with the Nordic UART Service, seen
// through a Robolectric shadow of BluetoothGatt. It connects by itself, calls back later on the
// main looper as Android does (never from inside a call, never after close()), acknowledges
// writes and echoes each complete line it receives back in notifications.
package com.dorvovex.racecapture.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowNusPeripheral extends ShadowBluetoothGatt {
    private static final UUID SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID WRITE_UUID   = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID NOTIFY_UUID  = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    private static final UUID CCCD_UUID    = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    // The largest MTU this device supports
    public static final int MTU = 247;
    // Status of a link lost to range (GATT_CONN_TIMEOUT)
    private static final int LINK_LOST_STATUS = 8;

    // Time the device takes to answer a connect; tests lengthen it for a slow device
    public static long connectDelayMs = 50;
    // Tests clear it for a device that lacks the service
    public static boolean offersNus = true;
    // The GATT made last, so that a test can reach the device behind the current link
    public static ShadowNusPeripheral latest = null;

    @RealObject
    private BluetoothGatt gatt;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothGattCallback callback;
    private BluetoothGattService service;
    private BluetoothGattCharacteristic notify;
    private boolean connected = false;
    private boolean closed = false;
    private boolean discovered = false;
    private boolean notifying = false;
    private int mtu = 23;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();

    // What the tests look at
    public final List<Integer> writeSizes = new ArrayList<>();
    public int connectCalls = 0;
    public int discoveries = 0;

    // The settings above are static and outlive a test, so each test resets them first
    public static void reset() {
        connectDelayMs = 50;
        offersNus = true;
        latest = null;
    }

    // connectGatt hands the new GATT its callback: the device in range answers shortly after
    @Override
    public void setGattCallback(BluetoothGattCallback cb) {
        super.setGattCallback(cb);
        callback = cb;
        latest = this;
        if (offersNus) {
            service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            notify = new BluetoothGattCharacteristic(NOTIFY_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
        }
        later(connectDelayMs, () -> {
            connected = true;
            callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    // The device goes out of range
    public void dropLink() {
        connected = false;
        later(0, () -> callback.onConnectionStateChange(gatt, LINK_LOST_STATUS, BluetoothProfile.STATE_DISCONNECTED));
    }

    @Implementation
    @Override
    protected boolean connect() {
        connectCalls++;
        return !closed;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (!connected) return;
        connected = false;
        later(0, () -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    @Implementation
    @Override
    protected void close() {
        closed = true;
        connected = false;
    }

    @Implementation
    @Override
    protected boolean requestMtu(int wanted) {
        mtu = Math.min(wanted, MTU);
        later(0, () -> callback.onMtuChanged(gatt, mtu, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        discoveries++;
        later(0, () -> {
            discovered = true;
            callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        return discovered && service != null && service.getUuid().equals(uuid) ? service : null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return characteristic == notify;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        // Unlike Android, this stub accepts a descriptor write while another operation is pending.
        if (descriptor.getCharacteristic() != notify) return false;
        notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        later(0, () -> callback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Unlike Android, which refuses a new GATT operation while one is still pending, this stub
        // accepts writes back to back.
        if (!connected || !WRITE_UUID.equals(characteristic.getUuid())) return false;
        byte[] value = characteristic.getValue();
        writeSizes.add(value.length);
        rx.write(value, 0, value.length);
        // A write still in flight when the link drops is never acknowledged
        later(0, () -> {
            if (connected) callback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
        echoLines();
        return true;
    }

    // Each complete line goes back as it came, in notifications of at most MTU - 3 bytes
    private void echoLines() {
        byte[] all = rx.toByteArray();
        int end = all.length;
        while (end > 0 && all[end - 1] != '\n') end--;
        if (end == 0) return;
        rx.reset();
        rx.write(all, end, all.length - end);
        if (!notifying) return;
        for (int offset = 0; offset < end; offset += mtu - 3) {
            byte[] chunk = Arrays.copyOfRange(all, offset, Math.min(end, offset + mtu - 3));
            later(0, () -> {
                notify.setValue(chunk);
                callback.onCharacteristicChanged(gatt, notify, chunk);
            });
        }
    }

    // Callbacks come later on the main looper, and none once the GATT is closed
    private void later(long delayMs, Runnable r) {
        mainHandler.postDelayed(() -> {
            if (!closed) r.run();
        }, delayMs);
    }
}
