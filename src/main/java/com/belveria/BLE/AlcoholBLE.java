/*
 * Turns raw Bluetooth LE notifications from a breath-alcohol device into callbacks. It registers
 * itself as the EPBLE delegate and appends each notification to a shared byte cache. It then cuts
 * complete packages off the front of that cache and sends each one, by its first byte, to a
 * status, measurement or extended-info handler. Every result reaches the single AlcoholBLEDelegate
 * through a Handler built in the constructor, so callbacks run on the looper of the thread that
 * first calls shared(). didConnect resets the cache and the incomplete-data flag, and noMoreData
 * flushes a partial data package. Scanning and init pass straight through to EPBLE.
 */
package com.belveria.BLE;

import android.content.Context;
import android.os.Handler;

import com.belveria.lib.EPLog;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;

public class AlcoholBLE implements EPBLE.EPBLEDelegate {

	public static final String TAG = "AlcoholBLE";
	static final int MEASURE_MAX = 100;
	
	/**
	 * Runs once, from shared(); new Handler() binds to the calling thread's Looper, and Android
	 * throws if that thread has none.
	 */
	protected AlcoholBLE() {
		
		EPBLE.shared().setDelegate(this);
		mCacheData = new ByteArrayBuffer(160);
		mHandler = new Handler();
	}

	private static AlcoholBLE sInstance;
	/**
	 * Synchronized lazy creation, so concurrent first calls still build one instance.
	 */
	public static synchronized AlcoholBLE shared() {

		if (sInstance == null) {
			sInstance = new AlcoholBLE();
		}
		return sInstance;
	}
	
	/**
	 * Bytes received but not yet cut into packages; the buffer starts at 160 bytes and grows as
	 * data is appended.
	 */
	private ByteArrayBuffer mCacheData;
	/**
	 * Set by noMoreData so that a data package is taken as the whole cache rather than the length
	 * its byte 2 gives; only didConnect clears it again.
	 */
	private boolean mIncompleteDataReceived;
	Handler mHandler;
	
	public void init(Context context) {
		
		EPBLE.shared().init(context);
	}
	
	public interface AlcoholBLEDelegate {
		
		public void didConnect();
		public void didDisconnect();
		public void statusChange(BTStatus status);
		public void didMeasure(HashMap<String,Object> dict);
		public void didUpdateUsageCount(int count);
		public void didEnterAutoCalibrationMode();
	}

	private AlcoholBLEDelegate mDelegate;
	
	public void setDelegate(AlcoholBLEDelegate delegate) {
		
		mDelegate = delegate;
	}
	
	public void startScan() {
		
		EPBLE.shared().scanLeDevice(true);
	}
	public void stopScan() {
		
		EPBLE.shared().scanLeDevice(false);
	}
	public boolean isScanning() {
		
		return EPBLE.shared().isScanning();
	}
	
	@Override
	public void isUnavailable() {

	}

	@Override
	public void didConnect() {
		
		// Drops leftovers from an earlier connection so they are not joined to the new stream.
		mCacheData.clear();
		mIncompleteDataReceived = false;
		if (mDelegate != null) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mDelegate.didConnect();
				}
			});
		}
		
	}

	@Override
	public void didDisconnect() {

		if (mDelegate != null) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mDelegate.didDisconnect();
				}
			});
		}
	}

	@Override
	public void didUpdateValue(byte[] data) {

		// Only one trailing newline is stripped; a newline elsewhere in the notification stays in
		// the stream.
		byte end = data[data.length-1];
		if (end == '\n') {
			
			data = Arrays.copyOfRange(data, 0, data.length - 1);
		}
		
		mCacheData.append(data, 0, data.length);

		//	extract each complete package from cache data; one notification may carry several
		while (mCacheData.length() >= 5) {

			byte[] pkg = packageFromData(mCacheData);
			// A null return means the next package is not fully buffered yet, so its bytes wait in
			// the cache for later notifications.
			if (pkg != null) {
				
				EPLog.i(TAG, "onCharacteristicRead:" + EPBLE.bytesToHex(pkg));
				processPackage(pkg);
			}
			else {

				break;
			}
		}
	}

	@Override
	public void noMoreData() {

		int cmd = mCacheData.byteAt(0);
		BTHeader header = BTHeader.valueOf(cmd);
		// byteAt does not check the length: an empty cache still holds the last package's header.
		if (header == BTHeader.BTHeaderData && !mCacheData.isEmpty()) {
			
			// Makes packageFromData take every cached byte as one package, because the length byte
			// promises more than will arrive.
			mIncompleteDataReceived = true;
			byte[] pkg = packageFromData(mCacheData);
			if (pkg != null) {
			
				EPLog.i(TAG, "onCharacteristicRead:" + EPBLE.bytesToHex(pkg));
				processPackage(pkg);
			}
		}
	}

	public enum BTHeader {
		
		BTHeaderUnknown(0xff),
		BTHeaderInformation(0x58),
		BTHeaderData(0x5A) ,
		BTHeaderStatus(0x5B) ,
		BTHeaderExtend(0x5D) ;
				
		private int header;
		BTHeader(int header) {
			this.header = header;
		}
		
		public int getHeader() {
			return this.header;
		}
		
		/**
		 * Exact match on a value read from a signed byte; every real header is below 0x80, so the
		 * sign never matters, and anything else (0xff read as -1 included) falls back to
		 * BTHeaderUnknown.
		 */
		public static BTHeader valueOf(int header) {
			
			BTHeader[] headers = BTHeader.values();
			for (BTHeader aHeader: headers) {
				if (aHeader.getHeader() == header)
					return aHeader;
			}
			
			return BTHeaderUnknown;
		}
	}
	
	public enum BTStatus {
		
		BTStatusUnknown(0x100),

		BTStatusHeatingError (0x01),
		BTStatusHeatingStart(0x02),
		BTStatusMeasureStart(0x04), // measure start status
		BTStatusLowBattery(0x08),
		BTStatusMeasureEnd(0x10), // breath measurement end status
		BTStatusTemperatureError(0x20),
		BTStatusReheating(0x40),
		;

		private final int status;
		BTStatus(int status) {
			this.status = status;
		}

		public int getStatus() {
			return this.status;
		}
		
		/**
		 * Bits are tested in declaration order and the first overlap wins, e.g. 0x06 skips
		 * HeatingError (0x01) and returns HeatingStart (0x02); 0 matches nothing and yields
		 * BTStatusUnknown.
		 */
		public static BTStatus valueOf(int status) {
			
			for (BTStatus s : BTStatus.values()) {
				if (s.isValueOf(status))
					return s;
			}
			
			return BTStatusUnknown;
		}
		
		public boolean isValueOf(int status) {
			
			return ((this.status & status) > 0);
		}
	}
	
	public enum BTExtend {
		BTExtendUnknown(0xff),

		BTExtendDummyRunFirmwareStart(0x00),
		BTExtendBatteryADCDataAndThermalADCData(0x01),
		BTExtendUsageCount(0x02),	// 사용 횟수 정보
		BTExtendCountryCode(0x03),
		BTExtendSensorHeatingADCData(0x04),
		BTExtendJudgeLevel(0x05),
		BTExtendDetectStatus(0x06),
		BTExtendDetectForHeating1(0x07),
		BTExtendDetectForHeating2(0x08),
		BTExtendDetectForBreath1(0x09),
		BTExtendDetectForBreath2(0x0B),
		BTExtendDetectForBreathSecond1(0x0C),
		BTExtendDetectForBreathSecond2(0x0D),
		BTExtendMaxADCDataAndCount(0x0E),
		BTExtendMinADCDataAndCount(0x0F),
		BTExtendOverDifferenceCountData(0x10),
		BTExtendThresholdData(0x11),
		BTExtendEEpromCal05ADCData(0x12),
		BTExtendRSHeatingADCData(0x13),
		BTExtendEnterAutoCalibrationMode(0x14),	//호기센서 자동 교정 모드 시작 알림
		BTExtendRepeatRSHeatingCommand(0x15),
		BTExtendEngineeringModeTestData1(0x16),
		BTExtendEngineeringModeTestData2(0x17),
		BTExtendEngineeringModeTestData3(0x18),
		BTExtendEngineeringModeTestData4(0x19),
		BTExtendEngineeringModeTestData5(0x1A),
		BTExtendEngineeringModeTestData6(0x1B),
		BTExtendEngineeringModeTestData7(0x1C),
		BTExtendEngineeringModeTestData8(0x1D),
		BTExtendEngineeringModeTestData9(0x1E),
		BTExtendEngineeringModeTestData10(0x1F),
		
		;

		private final int extend;
		BTExtend(int extend) {
			this.extend = extend;
		}

		public int getExtend() {
			return this.extend;
		}
		
		public static BTExtend valueOf(int extend) {
			
			for (BTExtend s : BTExtend.values()) {
				if (s.isValueOf(extend))
					return s;
			}
			
			return BTExtendUnknown;
		}
		
		public boolean isValueOf(int extend) {
			
			return ((this.extend & extend) > 0);
		}
	}

/*
0xFF(255)	enum	unknown
0x58(88)	enum	BTHeaderInformation
0x5A(90)	enum	BTHeaderData
0x5B(91)	enum	BTHeaderStatus
0x5D(93)	enum	BTHeaderExtend
*/
	
//	subdataWithRange
	byte[] subdataWithRange(ByteArrayBuffer data,int location,int length) {

		// The array is always length long; positions past the end of the buffer stay 0.
		byte[] out = new byte[length];
		for (int i=0; i<length && location+i<data.length(); i++) {

			out[i] = (byte) data.byteAt((location + i));
		}
		
		return out;
	}
	
	
	byte[] packageFromData(ByteArrayBuffer extractFrom) {

		// Status, information, extend and unknown headers all use this fixed 5-byte package.
		int extractLength = 5;
		byte[] data = null;

		int cmd = extractFrom.byteAt(0);
		BTHeader header = BTHeader.valueOf(cmd);
		
		if (header == BTHeader.BTHeaderData) {
			
			if (mIncompleteDataReceived) {

				extractLength  = extractFrom.length();
			}
			else {

				// Byte 2, read unsigned, plus 4 gives the total package length, e.g. 0x03 gives 7
				// bytes.
				extractLength = (extractFrom.byteAt(2) & 0xff) + 4;
			}
		}
		
		EPLog.i(TAG, "data length="+extractFrom.length() +", extract length = "+extractLength);

		// With too few bytes the method returns null and leaves the cache untouched.
		if (extractFrom.length()>=extractLength) {

			data = subdataWithRange(extractFrom, 0, extractLength);
			EPLog.i(TAG, "data:"+EPBLE.bytesToHex(data));

			if (extractFrom.length() > extractLength) {
				
				// Bytes after the package are copied out and put back at the front of the cache,
				// ready for the next call.
				byte[] newData = subdataWithRange(extractFrom, extractLength, extractFrom.length() - extractLength);
				
				extractFrom.clear();
				extractFrom.append(newData, 0, newData.length);
			}
			else {

				extractFrom.clear();
			}
		}
		
		return data;
	}
	
	void processPackage(byte[] data) {

		int cmd = data[0];
		BTHeader header = BTHeader.valueOf(cmd);
		
		switch (header) {
		case BTHeaderStatus:
			checkHeaderStatus(data);
			break;
			
		case BTHeaderData:
			processMeasuredData(data);
			break;
			
		case BTHeaderExtend:
			processExtend(data);
			break;
			
		// Discards everything still cached after an unknown header; this also ends the extraction
		// loop in didUpdateValue, since fewer than 5 bytes remain.
		default:
			mCacheData.clear();
			break;
		}
	}

	
	void processMeasuredData(byte[] data) {

		int dataLen = data.length - 3;
		// A package cut off at the header (only after noMoreData) holds no readings.
		if (dataLen < 1) {
			return;
		}

		// Readings run from byte 3 up to but not including the last byte, so a 7-byte package
		// yields 3 readings.
		byte[] result = resultFromData(Arrays.copyOfRange(data, 3, data.length - 1));
		
		int highest = highestFromResult(result);

		Date date = new Date();
		DateFormat dfDate = DateFormat.getDateInstance();
		DateFormat dfTime = DateFormat.getTimeInstance();
		String dateString = dfDate.format(date);
		String timeString = dfTime.format(date);
		// The highest capped reading divided by 100, to two decimals, e.g. 45 gives "0.45"; the
		// decimal separator follows the default locale.
		String highestString = String.format("%.2f", highest / 100.0);
		
		// Keys: "date" and "time" hold strings in the default locale format, "result" holds the
		// capped readings as byte[], and "highest" holds the formatted string.
		final HashMap<String,Object> dict = new HashMap<String,Object>();
		dict.put("date", dateString);
		dict.put("time", timeString);
		dict.put("result", result);
		dict.put("highest", highestString);
		
		EPLog.i(TAG, "processMeasuredData:"+dict);
		EPLog.i(TAG, "result:"+EPBLE.bytesToHex(result));
		
		if (mDelegate != null) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mDelegate.didMeasure(dict);
				}
			});
		}
	}
	
	/**
	 * For arrays from resultFromData every value lies in 0..100, so the signed bytes are never
	 * negative; an empty array gives 0.
	 */
	int highestFromResult(byte[] result) {

		int highest = 0;
		if (result.length >= 1) {

			for (int num : result) {

				if (num > highest)
					highest = num;
			}
		}
		
		return highest;
	}

	/**
	 * Truncated integer mean, e.g. {10, 20, 25} gives 55 / 3 = 18; an empty array gives 0.
	 */
	int avgFromResult(byte[] result) {

		int avg = 0;
		if (result.length >= 1) {

			for (int num : result) {

				avg += num;
			}

			avg /= result.length;
		}
		
		return avg;
	}
	
	byte[] resultFromData(byte[] data) {

		byte out[] = null;

		ByteArrayBuffer arr = new ByteArrayBuffer(MEASURE_MAX * 3 / 2 );
		
		if (data.length < 1) {

			out = arr.toByteArray();
		}
		else {

			int length = data.length;
			for (int i=0; i<length; i++) {
				
				// Each byte is read unsigned and capped at MEASURE_MAX, e.g. 0xC8 (200) becomes
				// 100.
				int num = data[i] & 0xff;
				int b = Math.min(MEASURE_MAX, num);
				arr.append(b);
			}
			
			out = arr.toByteArray();
		}
		
		return out;
	}
	
	void checkHeaderStatus(byte[] data) {

		if (data.length >= 3) {

			// Byte 2 carries the status bit flags that BTStatus.valueOf decodes.
			byte status = data[2];
			final BTStatus btStatus = BTStatus.valueOf(status);
			
			EPLog.i(TAG, "btStatus=" + btStatus);
			
			if (mDelegate != null) {
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						mDelegate.statusChange(btStatus);
					}
				});
			}
			
			switch (btStatus) {
			case BTStatusHeatingStart:
			case BTStatusMeasureStart:
				
				break;
				
			default:
				break;
			}
		}
	}
	
	void processExtend(byte[] data) {

		if (data.length >= 3) {

			// Byte 1 selects the extended item and is compared for an exact match with each
			// constant's value.
			byte status = data[1];
			
			if (status == BTExtend.BTExtendUsageCount.getExtend()) {
				
				// Big-endian 16-bit count from bytes 2 and 3, e.g. 0x01 0x2C gives 300;
				// packageFromData always cuts extend packages at 5 bytes, so index 3 is present.
				final int count = (((data[2] & 0xff) << 8) | (data[3] & 0xff));
				
				EPLog.i(TAG, "UsageCount=" + count);

				if (mDelegate != null) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							
							mDelegate.didUpdateUsageCount(count);
						}
					});
				}
			}
			else if (status == BTExtend.BTExtendEnterAutoCalibrationMode.getExtend()) {
			
				if (mDelegate != null) {
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							mDelegate.didEnterAutoCalibrationMode();
						}
					});
				}
			}
			else if (status == BTExtend.BTExtendRepeatRSHeatingCommand.getExtend()) {
				
			}
		}
	}
	
	/**
	 * Disconnects from a background thread after 5 seconds without blocking the caller; any
	 * exception, an interrupt during the sleep included, is swallowed.
	 */
	void postDelayDisconnect() {

	    new Thread() {
	        @Override
	        public void run() {
	            try {
	                this.sleep(5000);
					EPBLE.shared().disconnect();
	            } catch(Exception e){}
	        }
	    }.start();
	}
}
