package com.belveria.BLE;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.belveria.Start;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Plays the breath-alcohol tester with Robolectric's Bluetooth shadows, against the started app. */
class Tester {
    static final UUID DATA_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Starts the app through its launcher, which starts scanning; returns the scan callback. */
    static BluetoothAdapter.LeScanCallback launchApp() throws Exception {
        Start.launch();
        return shadowOf(adapter()).getSingleLeScanCallback();
    }

    /** A scan result from a tester; returns the gatts that the app has opened to that address. */
    static List<BluetoothGatt> found(BluetoothAdapter.LeScanCallback scan, String name, String address) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        scan.onLeScan(device, -60, new byte[0]);
        idle();
        return gatts(address);
    }

    static List<BluetoothGatt> gatts(String address) {
        return shadowOf(adapter().getRemoteDevice(address)).getBluetoothGatts();
    }

    static BluetoothGattCallback callback(BluetoothGatt gatt) {
        return shadowOf(gatt).getGattCallback();
    }

    static void connectionChange(BluetoothGatt gatt, int status, int newState) {
        callback(gatt).onConnectionStateChange(gatt, status, newState);
        idle();
    }

    /** The tester notifies a value on its data characteristic. */
    static void notify(BluetoothGatt gatt, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        data.setValue(value);
        callback(gatt).onCharacteristicChanged(gatt, data);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The parameters of each message of this name that reached the C++ side. */
    static List<JSONObject> sent(String message) throws Exception {
        List<JSONObject> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidNDKHelper")) {
            if (item.msg.startsWith(message + " ")) {
                sent.add(new JSONObject(item.msg.substring(message.length() + 1)));
            }
        }
        return sent;
    }
}
