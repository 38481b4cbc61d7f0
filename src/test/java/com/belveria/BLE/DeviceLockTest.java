/*
 * Checks the device lock: with "KEY_DEVICE_LOCKED" set, the first tester found is stored in
 * "KEY_DEVICE_UUID" and connected, and a tester with another address found later is ignored. The
 * lock is written before the app launches, and the scan callback from the launch then reports each
 * tester.
 */
package com.belveria.BLE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceLockTest {
    private static final String FIRST = "00:11:22:33:44:55";
    private static final String OTHER = "66:77:88:99:AA:BB";

    @Test
    public void lockedAppKeepsToFirstTester() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        // commit writes synchronously, so the lock is in place before launchApp reads the
        // preferences.
        prefs.edit().putBoolean("KEY_DEVICE_LOCKED", true).commit();
        BluetoothAdapter.LeScanCallback scan = Tester.launchApp();

        // found returns the GATT connections opened for the reported device; exactly one means the
        // app connected to it.
        List<BluetoothGatt> gatts = Tester.found(scan, "PAB1001", FIRST);
        assertEquals(1, gatts.size());
        assertEquals(FIRST, prefs.getString("KEY_DEVICE_UUID", ""));
        // The connection is reported as established before the second tester appears, so the lock
        // is tested while a tester is connected.
        Tester.connectionChange(gatts.get(0), BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        // Unlocked, the app would now open a connection to this tester too.
        assertTrue(Tester.found(scan, "PAB1001", OTHER).isEmpty());
        // The stored address stays FIRST, so a later device does not replace the locked one.
        assertEquals(FIRST, prefs.getString("KEY_DEVICE_UUID", ""));
    }
}
