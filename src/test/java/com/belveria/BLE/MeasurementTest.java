/*
 * Follows a measurement from scan to C++: scan results are filtered by name, the app enables
 * notifications on the discovered characteristics one descriptor write at a time, and notified
 * bytes are assembled into didMeasure messages. The test swaps in its own gatt callback during
 * setup to hold back write acknowledgments, then restores the app's callback so Tester can feed it
 * packages.
 */
package com.belveria.BLE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    @Test
    public void measurementFromTesterReachesCpp() throws Exception {
        BluetoothAdapter.LeScanCallback scan = Tester.launchApp();
        // A device without a name, or with a name the app does not take for a tester, gets no
        // gatt.
        assertTrue(Tester.found(scan, null, "00:11:22:33:44:01").isEmpty());
        assertTrue(Tester.found(scan, "Headset", "00:11:22:33:44:02").isEmpty());
        List<BluetoothGatt> gatts = Tester.found(scan, "Alcohol-BT", ADDRESS);
        assertEquals(1, gatts.size());
        BluetoothGatt gatt = gatts.get(0);

        // The service and the second characteristic have random UUIDs; the app still enables both,
        // though only the data characteristic's UUID is known.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(Tester.DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        data.addDescriptor(new BluetoothGattDescriptor(CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        BluetoothGattCharacteristic changed = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        changed.addDescriptor(new BluetoothGattDescriptor(CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(changed);
        shadowOf(gatt).addDiscoverableService(service);

        // The tester takes one descriptor write at a time: each is acknowledged only when asked.
        BluetoothGattCallback app = Tester.callback(gatt);
        List<BluetoothGattDescriptor> written = new ArrayList<>();
        // This callback records the writes without acknowledging them and forwards only service
        // discovery to the app, so the test decides when each write completes.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { written.add(d); }
        });
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        Tester.idle();
        // After connecting and idling, only the first descriptor has been written: the app waits
        // for its acknowledgment before the next.
        assertEquals(List.of(data.getDescriptors().get(0)), written);
        app.onDescriptorWrite(gatt, written.get(0), BluetoothGatt.GATT_SUCCESS);
        // written.get(1) exists only because the app wrote the second descriptor inside the
        // previous acknowledgment, with no looper idle in between.
        app.onDescriptorWrite(gatt, written.get(1), BluetoothGatt.GATT_SUCCESS);
        assertEquals(List.of(data.getDescriptors().get(0), changed.getDescriptors().get(0)), written);
        // The last bytes written, to the indicate characteristic's descriptor, are
        // ENABLE_NOTIFICATION_VALUE.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        // The app's own callback is put back so that Tester.notify and later events reach it.
        shadowOf(gatt).setGattCallback(app);
        assertEquals(1, Tester.sent("didConnect").size());

        // Ten readings split across two notifications, the first ending in '\n'.
        Tester.notify(gatt, 0x5A, 0x01, 0x0A, 10, 20, 45, 30, '\n');
        // No measurement after the first part: the app waits for the rest of the package.
        assertTrue(Tester.sent("didMeasure").isEmpty());
        Tester.notify(gatt, 12, 5, 0, 8, 3, 1, 0x77);
        // A reading above 100 is capped at 100.
        Tester.notify(gatt, 0x5A, 0x01, 0x0A, 200, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0x33);

        List<JSONObject> measured = Tester.sent("didMeasure");
        assertEquals(2, measured.size());
        // 45, the largest of the ten readings, is sent divided by 100 with two decimals.
        assertEquals("0.45", measured.get(0).getString("highest"));
        // The '\n' and the trailing 0x77 are not among the readings; the ten values are the four
        // bytes before '\n' and the six before 0x77.
        assertEquals("[10,20,45,30,12,5,0,8,3,1]", measured.get(0).getJSONArray("result").toString());
        assertFalse(measured.get(0).getString("date").isEmpty());
        assertFalse(measured.get(0).getString("time").isEmpty());
        JSONArray capped = measured.get(1).getJSONArray("result");
        assertEquals(100, capped.getInt(0));
        // The capped 100 gives 1.00 as the highest.
        assertEquals("1.00", measured.get(1).getString("highest"));
    }
}
