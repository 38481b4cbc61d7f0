/*
 * Feeds status and extend packages to a connected app and checks the messages they produce on the
 * C++ side, including a status package dropped along with an unknown header.
 */
package com.belveria.BLE;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PackageTest {

    @Test
    public void statusAndExtendPackagesReachCpp() throws Exception {
        BluetoothGatt gatt = Tester.found(Tester.launchApp(), "Alcohol-BT", "00:11:22:33:44:55").get(0);
        Tester.connectionChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);

        Tester.notify(gatt, 0x5B, 0x00, 0x10, 0x00, 0x00);
        Tester.notify(gatt, 0x5D, 0x02, 0x01, 0x2C, 0x00);
        Tester.notify(gatt, 0x5D, 0x14, 0x00, 0x00, 0x00);
        // An unknown header drops the whole cache, with the status package behind it.
        Tester.notify(gatt, 0x11, 0x00, 0x00, 0x00, 0x00, 0x5B, 0x00, 0x08, 0x00, 0x00);
        Tester.notify(gatt, 0x5B, 0x00, 0x02, 0x00, 0x00);

        List<JSONObject> statuses = Tester.sent("statusChange");
        // Two status changes, not three: the status package that followed the unknown header was
        // dropped with it.
        assertEquals(2, statuses.size());
        assertEquals(AlcoholBLE.BTStatus.BTStatusMeasureEnd.getStatus(), statuses.get(0).getInt("status"));
        assertEquals(AlcoholBLE.BTStatus.BTStatusHeatingStart.getStatus(), statuses.get(1).getInt("status"));
        // 300 is 0x012C, the bytes 0x01 and 0x2C taken high byte first.
        assertEquals(300, Tester.sent("didUpdateUsageCount").get(0).getInt("count"));
        assertEquals(1, Tester.sent("didEnterAutoCalibrationMode").size());
    }
}
