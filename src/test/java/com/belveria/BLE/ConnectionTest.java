/*
 * Drives one tester address through the app's connection lifecycle: failed connects and their
 * retries, a full measurement and the delayed disconnect message, then rescanning and what the app
 * does with a package still cached at disconnect. Tester plays the device and reads back the
 * messages sent to the C++ side. Each stage reuses the scan callback and the growing list of gatts
 * from the stage before.
 */
package com.belveria.BLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    @Test
    public void failedConnectRetriedTwiceAndDisconnectFlushesThenRescans() throws Exception {
        BluetoothAdapter.LeScanCallback scan = Tester.launchApp();
        Tester.found(scan, "Alcohol-BT", ADDRESS);
        // Status 133 with a disconnect counts as a failed connect: each failure opens one more
        // gatt for the same address and closes the failed one.
        for (int attempt = 1; attempt <= 3; attempt++) {
            List<BluetoothGatt> gatts = Tester.gatts(ADDRESS);
            assertEquals(attempt, gatts.size());
            Tester.connectionChange(gatts.get(attempt - 1), 133, BluetoothProfile.STATE_DISCONNECTED);
            assertTrue(shadowOf(gatts.get(attempt - 1)).isClosed());
        }
        // The third failure opens no fourth gatt: two retries, then the app gives up on this scan
        // result.
        assertEquals(3, Tester.gatts(ADDRESS).size());

        // A whole measurement, then the tester goes away with nothing cached.
        BluetoothGatt gatt = Tester.found(scan, "Alcohol-BT", ADDRESS).get(3);
        Tester.connectionChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // No scan callback remains registered once a tester is connected.
        assertTrue(shadowOf(Tester.adapter()).getLeScanCallbacks().isEmpty());
        Tester.notify(gatt, 0x5A, 0x01, 0x0A, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0x33);
        Tester.connectionChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(1, Tester.sent("didMeasure").size());
        // didMeasure is already sent, but didDisconnect only comes after a delay.
        assertTrue(Tester.sent("didDisconnect").isEmpty());

        // The wait uses real time, idling the main looper after each 100 ms sleep, and stops after
        // 10 s so a missing message fails the assertion instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (Tester.sent("didDisconnect").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            Tester.idle();
        }
        assertEquals(1, Tester.sent("didDisconnect").size());
        // A single new scan callback shows that scanning restarted after didDisconnect.
        scan = shadowOf(Tester.adapter()).getSingleLeScanCallback();

        // A short data package still cached at the disconnect is handed on as a measurement.
        gatt = Tester.found(scan, "Alcohol-BT", ADDRESS).get(4);
        Tester.connectionChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        Tester.notify(gatt, 0x5A, 0x01, 0x0A, 45, 30);
        // Still one measurement: the short package stays cached while the tester is connected.
        assertEquals(1, Tester.sent("didMeasure").size());
        Tester.connectionChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // The higher of the readings 45 and 30 is 45, sent as 0.45.
        assertEquals("0.45", Tester.sent("didMeasure").get(1).getString("highest"));

        // Only a header and a code cached at the disconnect: no readings, so no measurement.
        gatt = Tester.found(scan, "Alcohol-BT", ADDRESS).get(5);
        Tester.connectionChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        Tester.notify(gatt, 0x5A, 0x01);
        Tester.connectionChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
        // Still two measurements, so the header and code alone produced none.
        assertEquals(2, Tester.sent("didMeasure").size());
    }
}
