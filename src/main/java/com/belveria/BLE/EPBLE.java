/*
 * A singleton drives Android BLE: it scans for peripherals whose advertised name matches, connects
 * to one over GATT, turns on notifications for what it finds, and forwards received bytes to a
 * delegate. init must run before scanning or connecting, because it stores the context, creates
 * the Handler and fetches the adapter, and the delegate should be set first since initBTAdapter
 * calls it when Bluetooth is off. Control runs from the scan callback to connect, then through the
 * GATT callback into deviceDidConnect, service discovery, queued descriptor writes and value
 * callbacks that reach the delegate. mConnectionState, mBTGatt, mBTDeviceAddress and mScanning are
 * plain fields shared by the caller, the Handler thread, the GATT callbacks and a delayed
 * reconnect thread.
 */
package com.belveria.BLE;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import com.belveria.EPApplication;
import com.belveria.lib.EPLog;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 蓝牙的单例
 */
public class EPBLE {

	/**
	 * One of three name rules in onLeScan; the other two are an exact name and a prefix written
	 * inline there.
	 */
	private static final String BT_NAME 		= "SerialSPP";

	private static final String TAG = "EPBLE";
	/**
	 * Only STATE_CONNECTING blocks connect(); STATE_CONNECTED is set in deviceDidConnect and read
	 * when a GATT error arrives, to tell a dropped link from a failed attempt.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING 	= 1;
	private static final int STATE_CONNECTED 	= 2;

	private static final long SCAN_PERIOD		= 10000;

	/**Singleton**/
	private static EPBLE gInstance = null;
	private Context				mContext;
	private BluetoothAdapter 	mBTAdapter;
	private EPBLEDelegate		mDelegate;
	private BluetoothGatt 		mBTGatt;
	private Handler				mHandler;

	private int     			mConnectionState 	= STATE_DISCONNECTED;
	private String 				mBTDeviceAddress;
	/**
	 * Set before startLeScan so repeated enable calls do not start a second scan with the same
	 * callback.
	 */
	private boolean 			mScanning;

	/**
	 * Creates the instance lazily under the class lock, so every caller gets the same object.
	 */
	public static EPBLE shared(){
		synchronized (EPBLE.class) {
			if(gInstance == null){
				gInstance = new EPBLE();
			}
		}
		return gInstance;
	}

	/**
	 * Masking with 0xff widens each byte to an int from 0 to 255, so it always prints as two
	 * lowercase digits, e.g. bytes {0x0A, -1} become "0aff"; null or empty input gives "".
	 */
	public static String bytesToHex(byte[] bytes) {
		String result = "";
	    if(bytes != null && bytes.length != 0){
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes)
            {
        		sb.append(String.format("%02x",0xff & b));
            }
            result = sb.toString();
	    }
        return result;
    }

	/**
	 * new Handler() binds to the calling thread's Looper, so init must run on a thread that has
	 * one; connect later posts connectGatt to that thread.
	 */
	public void init(Context context) {
		mContext = context.getApplicationContext();
		mHandler = new Handler();
		initBTAdapter();
	}

	public void setDelegate(EPBLEDelegate delegate) { mDelegate = delegate; }
	protected boolean isScanning() { return mScanning; }

	/**
	 * Ignored while the adapter is missing or off, leaving mScanning unchanged; disabling always
	 * calls stopLeScan even if no scan is running.
	 */
	public void scanLeDevice(boolean enable) {
		if(mBTAdapter == null || !mBTAdapter.isEnabled()){
			return;
		}
		
		EPLog.d(TAG,"scanLeDevice:"+enable);
		if (enable) {
			if(!mScanning) {
	        mScanning = true;
			mBTAdapter.startLeScan(mLeScanCallback);
			}
		} else {
			mScanning = false;
			mBTAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Only asks the stack to disconnect; the GATT object is closed later, when
	 * onConnectionStateChange reports the new state.
	 */
	public void disconnect() {
		EPLog.i(TAG,"disconnect:"+mBTGatt);
		if(mBTGatt!=null){
			mBTGatt.disconnect();
		}
	}
	
	/**
	 * 連接接Device BLE
	 * @param address 檢測到的device address, 意義為device UUID
	 */
	public boolean connect(final String address) {
		if (mBTAdapter == null || address == null) {
			EPLog.w(TAG,"BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// The do/while(false) block runs once and holds the fast path that reuses an existing GATT
		// object for the same address.
		do {
			if (mConnectionState == STATE_CONNECTING) {
				return false;
			}
			
			// Reuses the old GATT object only for the same address; the state becomes CONNECTING
			// only when gatt.connect() accepts the request.
			if (mBTDeviceAddress != null && address.equals(mBTDeviceAddress) && mBTGatt != null) {
				boolean conn = mBTGatt.connect();
				EPLog.i(TAG,"Trying to use an existing mBluetoothGatt for connection:"+conn);
				if(!conn){
					return false;
				}
				
				mConnectionState = STATE_CONNECTING;
				
				scanLeDevice(false);
				return true;
			}
		}while(false);

		final BluetoothDevice device = mBTAdapter.getRemoteDevice(address);
		if (device == null) {
			EPLog.w(TAG,"Device not found.  Unable to connect.");
			return false;
		}
		
		// State and address are set before the post, so further scan hits that call connect while
		// connectGatt is pending return false; autoConnect false asks for a direct connection.
		mConnectionState = STATE_CONNECTING;
		mBTDeviceAddress = address;
		mHandler.post(new Runnable() {
	        @Override
	        public void run() {
	    		mBTGatt = device.connectGatt(mContext, false, mGattCallback);
	    		EPLog.i(TAG,"Trying to create a new connection.");
	        }
	    });

		return true;
	}

	@SuppressWarnings("deprecation")
	private void initBTAdapter() {
		// mDelegate must already be set, as it is called here when the adapter is absent or
		// disabled.
		BluetoothManager bluetoothManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mBTAdapter = bluetoothManager.getAdapter();
        if (mBTAdapter == null || !mBTAdapter.isEnabled()) {
        	mDelegate.isUnavailable();
        }
	}

	private void dumpGattService(BluetoothGattService gattService){
		EPLog.d(TAG,"gattService getInstanceId:"+gattService.getInstanceId());
		EPLog.d(TAG,"gattService getUuid:"+gattService.getUuid());
		EPLog.d(TAG,"gattService getType:"+gattService.getType());
	}
	
	private void dumpGattCharacteristic(BluetoothGattCharacteristic gattCharacteristic){
		EPLog.d(TAG,"gattCharacteristic getInstanceId:"+gattCharacteristic.getInstanceId());
		EPLog.d(TAG,"gattCharacteristic getUuid:"+gattCharacteristic.getUuid());
		EPLog.d(TAG,"gattCharacteristic getProperties:"+gattCharacteristic.getProperties());
	}

	private void dumpGattDescriptor(BluetoothGattDescriptor gattDescriptor){
		EPLog.d(TAG,"gattDescriptor getUuid:"+gattDescriptor.getUuid());
		EPLog.d(TAG,"gattDescriptor getPermissions:"+gattDescriptor.getPermissions());
	}

	/**
	 * Scanning stops first so later scan results cannot start another connection; the delegate
	 * hears of the link before service discovery starts, and discoverServices' result is only
	 * logged.
	 */
	private void deviceDidConnect() {
		mConnectionState = STATE_CONNECTED;
		scanLeDevice(false);

		mDelegate.didConnect();
		EPLog.i(TAG,"Connected to GATT server.");
		// Attempts to discover services after successful connection.
		EPLog.i(TAG,"Attempting to start service discovery:" +
				mBTGatt.discoverServices());
	}
	
	/**
	 * The GATT object is closed and nulled so the next connect builds a fresh one; noMoreData
	 * fires at once, while didDisconnect and a new scan follow six seconds later on a background
	 * thread, and an interrupt skips both.
	 */
	private void deviceDidDisconnect() {
		closeGatt();

		//延迟自动连接设备
		new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(6000);
                    mDelegate.didDisconnect();
                    scanLeDevice(true);
                } catch (Exception e) { }
            }
        }.start();

		mDelegate.noMoreData();
	}
	
	/**
	 * Leaves the state DISCONNECTED even when there is no GATT object, so connect is no longer
	 * blocked.
	 */
	private void closeGatt(){
		mConnectionState 	= STATE_DISCONNECTED;
		
		if (mBTGatt != null) {
			EPLog.i(TAG,"going to close BTGatt...");
			mBTGatt.close();
			mBTGatt = null;
		}

	}
	
	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = 
			new BluetoothAdapter.LeScanCallback() {

	    @Override
	    public void onLeScan(final BluetoothDevice device, int rssi,byte[] scanRecord) {
	    	// Unnamed devices are skipped before any of the name checks below.
	    	if(device.getName() == null) return;

            if(device.getName().equals(BT_NAME) || device.getName().equals("Alcohol-BT") || device.getName().startsWith("PAB10")) {
	    	   EPLog.i(TAG, "device:"+device.getName()+","+device.getAddress()+",scanRecord:"+scanRecord);
	    	
	    		boolean bConnect = true;

			// With the lock on, the first matching device is saved when no address is stored yet
			// and is still connected; a later device with a different address is skipped and
			// logged. savedDeviceUuid must not be null here.
			boolean deviceLock = EPApplication.isDeviceLocked();

	    	String savedDeviceUuid = EPApplication.deviceUuid();
			String targetDeviceUuid = device.getAddress();

			if(targetDeviceUuid!=null) {

				if (deviceLock) {
					if (savedDeviceUuid.isEmpty()) {   //如果本地 sharedPreference 記錄的 device uuid 是空的, 就把目標端的 device uuid 記下來
						EPApplication.updateDeviceUuid(targetDeviceUuid);
					} else { //否則, 就來比較兩者 device uuid 是否一致, 不一致才不去連接對方.
						if (savedDeviceUuid.equals(targetDeviceUuid) == false) {
							bConnect = false;
						}
					}
				}

				if (bConnect) {
					// connect returns false while an attempt is pending, so repeated scan results
					// for the same device are dropped.
					EPBLE.this.connect(device.getAddress());
				} else {
					EPLog.w(TAG, "device locked S[" + savedDeviceUuid + "] T[" + targetDeviceUuid + "]");
				}
			}
	    	}

	    }
    };

    // Various callback methods defined by the BLE API.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
    	// Connection retries left; mRetryCount-- > 0 goes 2 to 1 and 1 to 0 as two retries, then 0
    	// fails, so a third failure only closes. Any success status resets it to 2.
    	int mRetryCount = 2;
    	// Only one GATT operation may be pending, so descriptor writes wait here and go one at a
    	// time, each after the previous one's onDescriptorWrite.
    	private final Queue<BluetoothGattDescriptor> mDescriptorWrites = new LinkedList<BluetoothGattDescriptor>();
    	
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState) {
        	if(status == BluetoothGatt.GATT_SUCCESS){
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                	deviceDidConnect();
                	EPLog.i(TAG,"Connected to GATT server.");
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                	deviceDidDisconnect();
                    EPLog.i(TAG,"Disconnected from GATT server.");
                }
                mRetryCount = 2;
        	}else{
        		// error occurred
        		EPLog.w(TAG,"onConnectionStateChange received status: "+status);
                // An error while connected is handled as a disconnect with the delayed rescan; an
                // error during an attempt closes the GATT object and may retry.
                if (mConnectionState==STATE_CONNECTED) {
                	// abnormal disconnect
                	deviceDidDisconnect();
                } else {
    	        	closeGatt();
    	        	// try again
    	        	if(mRetryCount-- > 0){
    	        		connect(mBTDeviceAddress);
    	        	}

                }
        		
        	}
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        	if (status == BluetoothGatt.GATT_SUCCESS) {
        		// Drops writes left from an earlier discovery so they are not sent on this
        		// connection.
        		mDescriptorWrites.clear();
        		List<BluetoothGattService> gattServices = gatt.getServices();
        		if(gattServices == null || gattServices.isEmpty()){
					EPLog.w(TAG,"onServicesDiscovered no service:"+gatt+",status="+status);
        			return;
        		}
        			
        		for(BluetoothGattService gattService : gattServices){
        			dumpGattService(gattService);
        			
        			List<BluetoothGattCharacteristic> gattCharacteristics;
        			gattCharacteristics = gattService.getCharacteristics();
	        		if(gattCharacteristics == null || gattCharacteristics.isEmpty()){
						EPLog.w(TAG,"onServicesDiscovered no characteristic:"+gattService);
	        			continue;
	        		}
	        		for(BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics){
            			dumpGattCharacteristic(gattCharacteristic);
            			
            			int chara_prop = gattCharacteristic.getProperties();
            			// Enables notification only locally for characteristics with the notify
            			// bit; the descriptor writes below tell the peripheral.
            			if((chara_prop & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0){
							EPLog.i(TAG, "onServicesDiscovered got notify char: " + gattCharacteristic);
            				gatt.setCharacteristicNotification(gattCharacteristic, true);
            			}
            			
            			List<BluetoothGattDescriptor> gattDescriptors = gattCharacteristic.getDescriptors();

		        		for(BluetoothGattDescriptor gattDescriptor : gattDescriptors){
		        			dumpGattDescriptor(gattDescriptor);
		        			
		        			// Every descriptor of every characteristic gets the
		        			// enable-notification value, not just those of notifying
		        			// characteristics.
		        			gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		        			mDescriptorWrites.add(gattDescriptor);
		        		}
        			}
	        		
        		}
        		// Starts the chain; each later write is issued from onDescriptorWrite.
        		writeNextDescriptor(gatt);
            } else {
            	EPLog.w(TAG,"onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        	// The status is ignored, so a failed write still moves on to the next queued
        	// descriptor.
        	writeNextDescriptor(gatt);
        }

        private void writeNextDescriptor(BluetoothGatt gatt) {
        	// poll returns null once the queue is empty, which ends the chain.
        	BluetoothGattDescriptor next = mDescriptorWrites.poll();
        	if (next != null) {
        		gatt.writeDescriptor(next);
        	}
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic,int status) {
        	if (status == BluetoothGatt.GATT_SUCCESS) {
				byte[] data = characteristic.getValue();
				EPLog.i(TAG, "onCharacteristicRead:" + bytesToHex(data));

				// Reads and notifications reach the delegate through the same didUpdateValue call.
				mDelegate.didUpdateValue(data);

        	} else {
        		EPLog.w(TAG,"onCharacteristicRead::error:" + status);
        	}
        }
        
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic) {
			byte[] data = characteristic.getValue();
			EPLog.i(TAG, "onCharacteristicChanged:" + bytesToHex(data));

			mDelegate.didUpdateValue(data);
        }
    };


	/**
	 * Callbacks may run on the GATT callback thread or on the delayed reconnect thread, not only
	 * on the thread that called init.
	 */
	public interface EPBLEDelegate {
		public void isUnavailable();

		public void didUpdateValue(byte[] data);
		public void noMoreData();
		public void didConnect();
		public void didDisconnect();
	}


}
