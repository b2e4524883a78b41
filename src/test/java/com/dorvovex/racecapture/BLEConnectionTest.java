/*
 * Checks BLEConnection against Robolectric's stock Bluetooth shadows, where a GATT is created but
 * never reports a connection, so only device listing, the refusals in openConnection and the
 * connect timeout with its retry limit can be exercised. startApp, shared with
 * BLEConnectionLinkTest, builds the host activity, clears the static instance, turns the adapter
 * on and bonds one LE device named NAME; each test then creates its own connection.
 */
package com.dorvovex.racecapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kivy.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

// What runs without a device: Robolectric's own GATT shadow never connects by itself
@RunWith(RobolectricTestRunner.class)
public class BLEConnectionTest {
    /**
     * Name of the bonded device that both test classes open.
     */
    static final String NAME = "logger";

    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    // The app's start: the host's activity is up, Bluetooth is on and one LE device is bonded
    static BluetoothDevice startApp() {
        // Creating the activity runs its onCreate, which sets PythonActivity.mActivity for
        // BLEConnection to read.
        Robolectric.buildActivity(PythonActivity.class).setup();
        // The instance is static and would outlive a test
        ReflectionHelpers.setStaticField(BLEConnection.class, "g_instance", null);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = bond(adapter, "00:00:00:00:00:01", NAME, BluetoothDevice.DEVICE_TYPE_LE);
        // Replaces the bonded set with this one device; a test that needs more calls
        // setBondedDevices again.
        shadowOf(adapter).setBondedDevices(Set.of(device));
        return device;
    }

    /**
     * Gets the adapter's device for the address and sets its name and type; the device counts as
     * bonded only once it is put into setBondedDevices.
     */
    private static BluetoothDevice bond(BluetoothAdapter adapter, String address, String name, int type) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(type);
        return device;
    }

    @Before
    public void setUp() {
        device = startApp();
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Test
    public void listsBondedLeAndDualModeDevicesOnly() {
        // The classic headset must be left out; the names are sorted because a set has no order.
        shadowOf(adapter).setBondedDevices(Set.of(device,
                bond(adapter, "00:00:00:00:00:02", "dual", BluetoothDevice.DEVICE_TYPE_DUAL),
                bond(adapter, "00:00:00:00:00:03", "headset", BluetoothDevice.DEVICE_TYPE_CLASSIC)));
        String[] names = BLEConnection.createInstance().getAvailableDevices();
        Arrays.sort(names);
        assertArrayEquals(new String[] {"dual", NAME}, names);
    }

    @Test
    public void openConnectionRefusesBluetoothOffAndUnknownNames() {
        BLEConnection connection = BLEConnection.createInstance();
        try {
            connection.openConnection("other");
            fail("a name that is not bonded is refused");
        } catch (RuntimeException e) {
            // startsWith allows more text after the name.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Device not found among bonded devices: other"));
        }
        // The name is bonded here, so the refusal can only come from the adapter being off.
        shadowOf(adapter).setEnabled(false);
        try {
            connection.openConnection(NAME);
            fail("Bluetooth off is refused");
        } catch (RuntimeException e) {
            assertEquals("Bluetooth not available or disabled", e.getMessage());
        }
        // Neither refusal leaves the connection open.
        assertFalse(connection.isOpen());
    }

    @Test
    public void deviceThatNeverAnswersIsTriedThreeTimesThenGivenUp() {
        BLEConnection connection = BLEConnection.createInstance();
        connection.openConnection(NAME);
        assertTrue(connection.isOpen());
        // Timeline: open at 0, timed out at 6 s, retried by 7 s; after 60 more seconds the
        // connection is closed and the device holds three GATTs, one per attempt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse("the first attempt times out after 6 s", connection.isOpen());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue("and is retried", connection.isOpen());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertFalse(connection.isOpen());
        assertEquals(3, shadowOf(device).getBluetoothGatts().size());
        // Opened again, it gets its own three attempts
        connection.openConnection(NAME);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // Three more GATTs, six in all, so the attempt count starts again on each open.
        assertEquals(6, shadowOf(device).getBluetoothGatts().size());
    }
}
