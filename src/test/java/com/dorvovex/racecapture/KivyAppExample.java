package com.dorvovex.racecapture;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.dorvovex.racecapture.stubs.ShadowNusPeripheral;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kivy.android.PythonActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The Kivy app's part, as it calls BLEConnection through pyjnius, against the NUS device stand-in.
// Not a test: surefire's default run leaves it out; README gives the command that runs it.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNusPeripheral.class)
public class KivyAppExample {
    @Test
    public void run() {
        // The host starts the app, and the user has bonded the logger
        Robolectric.buildActivity(PythonActivity.class).setup();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice logger = adapter.getRemoteDevice("00:00:00:00:00:01");
        shadowOf(logger).setName("DataLogger");
        shadowOf(logger).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(adapter).setBondedDevices(Set.of(logger));

        BLEConnection connection = BLEConnection.createInstance();
        System.out.println("devices: " + Arrays.toString(connection.getAvailableDevices()));
        connection.openConnection("DataLogger");
        // The app's main loop, here the main looper run until the link is ready
        for (int i = 0; i < 100 && !connection.isReady(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("isReady: " + connection.isReady());
        connection.write("hello\n");
        connection.write("world\r\n");
        // 500 ms lets both writes go out and their echoes come back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String line;
        // readLine gives null once no whole line is left, which ends the loop.
        while ((line = connection.readLine()) != null) {
            System.out.println("read: " + line);
        }
        connection.closeConnection();
        System.out.println("isOpen: " + connection.isOpen());
    }
}
