/*
 * Drives a BLEConnection against the ShadowNusPeripheral GATT shadow, moving simulated time
 * forward on the main looper so that connects, discovery, notifications, writes and reconnect
 * timers fire in a known order. Each test starts from setUp, which clears the shadow's static
 * settings, runs BLEConnectionTest.startApp to create the host activity and bond one LE device,
 * then creates a connection. Tests check readiness, MTU-sized write chunks, line splitting of
 * echoed notifications, close and the reconnect back-off, using the connection's public state and
 * the counters kept on the shadow's latest GATT.
 */
package com.dorvovex.racecapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorvovex.racecapture.stubs.ShadowNusPeripheral;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

// The jobs of a link, with the NUS device stand-in answering
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowNusPeripheral.class)
public class BLEConnectionLinkTest {
    /**
     * Created in setUp after startApp has cleared the static g_instance field, so each test works
     * on a connection made for it.
     */
    private BLEConnection connection;

    @Before
    public void setUp() {
        // Must run before startApp and createInstance, since connectDelayMs, offersNus and latest
        // are static and an earlier test may have changed them, for example to a 3600000 ms delay.
        ShadowNusPeripheral.reset();
        BLEConnectionTest.startApp();
        connection = BLEConnection.createInstance();
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task due by then; run(0) runs
     * only what is already due, such as the shadow's zero-delay callbacks.
     */
    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * With the default 50 ms connect delay and zero-delay follow-up callbacks, 3000 ms is far past
     * the point where notifications are on; the assertion stops a test at once if the link never
     * got ready.
     */
    private void openReady() {
        connection.openConnection(BLEConnectionTest.NAME);
        run(3000);
        assertTrue(connection.isReady());
    }

    @Test
    public void openConnectsAndTurnsReadyWhenNotificationsAreOn() {
        connection.openConnection(BLEConnectionTest.NAME);
        // Open as soon as openConnection returns, before the device answers; ready only once
        // notifications are enabled.
        assertTrue(connection.isOpen());
        assertFalse(connection.isReady());
        run(3000);
        assertTrue(connection.isReady());
        assertTrue(connection.isOpen());
    }

    @Test
    public void deviceWithoutNusIsRediscoveredOnceAndStaysNotReady() {
        // getService then returns null after discovery, so the connection finds no NUS
        // characteristics; the test expects one retry of discovery (two in all) and a link left
        // open but never ready.
        ShadowNusPeripheral.offersNus = false;
        connection.openConnection(BLEConnectionTest.NAME);
        run(10000);
        assertEquals(2, ShadowNusPeripheral.latest.discoveries);
        assertFalse(connection.isReady());
        assertTrue(connection.isOpen());
    }

    @Test
    public void amazonDeviceConnectsThroughReflectionWithNudges() {
        ShadowBuild.setManufacturer("Amazon");
        // Quirks are read when the instance is made
        ReflectionHelpers.setStaticField(BLEConnection.class, "g_instance", null);
        connection = BLEConnection.createInstance();
        // A device slow enough to see the nudges at 400 and 800 ms
        ShadowNusPeripheral.connectDelayMs = 1000;
        connection.openConnection(BLEConnectionTest.NAME);
        // The open itself makes one connect call; by 900 ms the nudges at 400 and 800 ms add two
        // more, and none follow after the device answers at 1000 ms, so the count stays at 3.
        assertEquals(1, ShadowNusPeripheral.latest.connectCalls);
        run(900);
        assertEquals(3, ShadowNusPeripheral.latest.connectCalls);
        run(3000);
        assertTrue(connection.isReady());
        assertEquals(3, ShadowNusPeripheral.latest.connectCalls);
        // The hidden connectGatt with TRANSPORT_LE leaves no other trace under Robolectric
        assertTrue(ShadowLog.getLogsForTag("BLEConnection").stream()
                .anyMatch(item -> item.msg.equals("Quirks: reflection-based connectGatt called with TRANSPORT_LE")));
    }

    @Test
    public void writeIsRefusedWithoutLinkAndWaitsUntilReady() {
        // Refused while no link is open.
        assertFalse(connection.write("nothing\n"));
        connection.openConnection(BLEConnectionTest.NAME);
        // Connected and discovered, notifications not on yet
        run(400);
        assertFalse(connection.isReady());
        // Accepted while not ready but held back: the shadow records no write until notifications
        // are on, then the queued line is sent and echoed.
        assertTrue(connection.write("early\n"));
        assertTrue(ShadowNusPeripheral.latest.writeSizes.isEmpty());
        run(3000);
        assertEquals("early", connection.readLine());
    }

    @Test
    public void writeSendsChunksOfMtuMinusThreeInOrder() {
        openReady();
        char[] line = new char[600];
        // 600 letters cycling a to z; with the newline the line is 601 bytes.
        for (int i = 0; i < line.length; i++) line[i] = (char) ('a' + i % 26);
        connection.write(new String(line) + "\n");
        connection.write("next\n");
        run(100);
        int chunk = ShadowNusPeripheral.MTU - 3;
        // Chunks are MTU - 3 = 244 bytes, so 601 bytes go out as 244, 244 and 113, and the 5-byte
        // "next\n" follows only after them.
        assertEquals(Arrays.asList(chunk, chunk, 601 - 2 * chunk, 5), ShadowNusPeripheral.latest.writeSizes);
        // The echo of the long line comes back over three notifications
        assertEquals(new String(line), connection.readLine());
        assertEquals("next", connection.readLine());
    }

    @Test
    public void readLineSplitsNotificationsIntoLines() {
        openReady();
        // Nothing received yet, so readLine returns null instead of waiting.
        assertNull(connection.readLine());
        // The shadow echoes only up to the last newline, so "thr" waits until "ee\n" completes it;
        // the echoed "\r\n" and "\n" both end a line and neither is returned.
        connection.write("one\r\ntwo\nthr");
        run(100);
        assertEquals("one", connection.readLine());
        assertEquals("two", connection.readLine());
        assertNull(connection.readLine());
        connection.write("ee\n");
        run(100);
        assertEquals("three", connection.readLine());
        assertNull(connection.readLine());
    }

    @Test
    public void closeDropsQueuedTextAndNeverReconnects() {
        openReady();
        // The echo of this line sits unread in the read queue when close is called.
        connection.write("unread\n");
        run(100);
        connection.closeConnection();
        assertFalse(connection.isOpen());
        assertFalse(connection.isReady());
        assertNull(connection.readLine());
        // Writes after close are refused as before any open.
        assertFalse(connection.write("late\n"));
        ShadowNusPeripheral closed = ShadowNusPeripheral.latest;
        // A minute of simulated time brings no new GATT, so close leaves no reconnect pending.
        run(60000);
        assertFalse(connection.isOpen());
        assertSame(closed, ShadowNusPeripheral.latest);
        // Opened again on a device that never answers, it times out and retries as at first
        ShadowNusPeripheral.connectDelayMs = 3600000;
        connection.openConnection(BLEConnectionTest.NAME);
        // The device never answers, so this attempt ends by 6 s and a retry is open again within
        // the next second.
        run(6000);
        assertFalse(connection.isOpen());
        run(1000);
        assertTrue(connection.isOpen());
    }

    @Test
    public void linkLossReconnectsAfterOneSecondEachTime() {
        openReady();
        // A successful reconnect resets the count, so each loss waits 1 s again
        for (int loss = 0; loss < 2; loss++) {
            ShadowNusPeripheral before = ShadowNusPeripheral.latest;
            // A line is still in flight when the link drops
            connection.write("lost\n");
            // The loss reaches the connection on the next looper pass, and the 1 s reconnect wait
            // counts from there.
            before.dropLink();
            run(999);
            assertFalse(connection.isOpen());
            assertFalse(connection.isReady());
            run(1);
            assertTrue(connection.isOpen());
            assertNotSame(before, ShadowNusPeripheral.latest);
            run(3000);
            assertTrue(connection.isReady());
            connection.write("back\n");
            run(100);
            // Only one 5-byte write reached the new GATT, so the line in flight at the loss is not
            // sent again beside "back\n".
            assertEquals(Arrays.asList(5), ShadowNusPeripheral.latest.writeSizes);
        }
    }

    @Test
    public void failedReconnectsBackOffFiveTimesThenStop() {
        openReady();
        ShadowNusPeripheral.latest.dropLink();
        // Delivers the loss callback so the first reconnect wait starts now.
        run(0);
        // The wait doubles after each failed reconnect: 1, 2, 4, 8, then 16 s.
        for (long wait : new long[] {1000, 2000, 4000, 8000, 16000}) {
            ShadowNusPeripheral before = ShadowNusPeripheral.latest;
            // The new GATT appears exactly when the wait ends, not a millisecond earlier.
            run(wait - 1);
            assertSame(before, ShadowNusPeripheral.latest);
            run(1);
            assertNotSame(before, ShadowNusPeripheral.latest);
            // Lost again before it answers
            ShadowNusPeripheral.latest.dropLink();
            run(0);
        }
        ShadowNusPeripheral last = ShadowNusPeripheral.latest;
        // After five failed tries, two minutes bring no further GATT and the connection stays
        // closed.
        run(120000);
        assertSame(last, ShadowNusPeripheral.latest);
        assertFalse(connection.isOpen());
    }
}
