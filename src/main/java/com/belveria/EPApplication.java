/*
 * Loads the two native libraries when the class loads, before onCreate runs. On start it sets up
 * crash reporting and logging. It also reads and writes the device-lock flag and the device UUID
 * in Cocos2dxHelper's key-value store.
 */
package com.belveria;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.NSLogger.Debug;
import com.belveria.lib.EPLog;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.cocos2dx.lib.Cocos2dxHelper;

@ReportsCrashes
public class EPApplication extends Application {

	static {
		System.loadLibrary("cocos2dcpp");
		System.loadLibrary("epcpp");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
		
		EPLog.Init(this);
		// Debug logging is on only when the build is debuggable.
		EPLog.DEBUG_MODE = (this.getApplicationInfo().flags &ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		EPLog.enableRemoteDebug(this, true, "remote-log.example", 50000);
		
		Debug.L.LOG_MARK("Alcohol startup");
		Debug.L.LOG_APP(0, "##########");
	}
	
	public static boolean isDeviceLocked() {
		
		return Cocos2dxHelper.getBoolForKey("KEY_DEVICE_LOCKED", false);
	}
	
	public static String deviceUuid() {
		
		// Returns the empty string until updateDeviceUuid stores a value.
		return Cocos2dxHelper.getStringForKey("KEY_DEVICE_UUID", "");
	}
	
	public static void updateDeviceUuid(String uuid) {
		
		Cocos2dxHelper.setStringForKey("KEY_DEVICE_UUID", uuid);
	}
}
