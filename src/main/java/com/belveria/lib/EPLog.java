/*
 * Logging facade. Each level call (t, d, i, w, e) writes to Android logcat. When DEBUG_MODE is
 * true, write also sends the message to a remote NSLogger host, appends it to a UTF-8 file on
 * external storage, and, once COCOS2D_READY is set, passes it to native code. Init resets
 * DEBUG_MODE and then listens for the "DEBUG" key in the Cocos2dx preferences to switch it. NEW
 * chooses the log file only while DEBUG_MODE is true. Native code sends its own messages back in
 * through ReceiveCPPLog. All state is static and shared.
 */
package com.belveria.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.util.Log;

import com.NSLogger.Debug;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.acra.ACRA;
import org.apache.commons.io.FileUtils;

public class EPLog {
    private static final String TAG = "EPLog";
    
	protected static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	protected static SimpleDateFormat SDF_FILE = new SimpleDateFormat("yyyyMMdd_HHmmss");
	private static String sourceDir;
	private static File file;
	/**
	 * Each level is a distinct bit value from 1 to 32. level turns a value into a bracket marker,
	 * and any value outside this set becomes "[T]".
	 */
	private static final int LL_FATAL =1;
	private static final int LL_ERROR =2;
	private static final int LL_WARNING =4;
	private static final int LL_INFO =8;
	private static final int LL_DEBUG =16;
	private static final int LL_TRACE =32;

	
	public static boolean DEBUG_MODE = false;
	public static boolean COCOS2D_READY = false;
	// SharedPreferences keeps its listeners only weakly: this reference keeps the DEBUG switch alive.
	private static SharedPreferences.OnSharedPreferenceChangeListener debugListener;
	 
    
    public static void Init(Context ctx){
        // Because DEBUG_MODE is set to false here, the NEW call below always returns at its guard,
        // so no file is chosen during Init.
        DEBUG_MODE = false;
        
        //Get Package Info.
        try {
    		PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0);
            
			// Any exception from the package or label lookup is swallowed, and NEW is then
			// skipped.
			int resId = ctx.getApplicationInfo().labelRes;
    		String appName = ctx.getString(resId);
    		String ver = pi.versionName;
    		
    		EPLog.NEW(appName, ver);
        }
        catch (Exception e) {
        }
        
		// Get Shared Preference
        SharedPreferences settings = ctx.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
        settings.registerOnSharedPreferenceChangeListener(debugListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
					String key) {
				if (key.equals("DEBUG")){
		            DEBUG_MODE = sharedPreferences.getBoolean(key, false);
		            // Sends level 0 to remoteDebug, which forwards it to the remote logger
		            // unchanged.
		            remoteDebug(0,"EPLog","DEBUG_MODE="+DEBUG_MODE);
				}
			}
		});
    	 
    }
    public static void NEW(String appName, String ver){
    	if (!DEBUG_MODE){
    		return;
    	}
   	 
   		 
   		sourceDir = Environment.getExternalStorageDirectory()+"/"+appName;
   		// The file name is "log_" followed by the current time as yyyyMMdd_HHmmss, placed under a
   		// folder named after the app on external storage.
   		file = new File(sourceDir+"/log_"+SDF_FILE.format(new Date())+".log");
   		 
   		write("####### "+appName+", ver="+ver+" #######"); 
    }
    public static void enableRemoteDebug(Context ctx,boolean _DebugMode, String sIP, int nPort){
    	if (_DebugMode){
    		// Enable Remote Debug
			Debug.enableDebug(ctx,false);
			Debug.L.setRemoteHost(sIP, nPort, true);
    	}else{
    		// Disable Remote Debug
			Debug.disableDebug();
    	}
    }
    public static float getAllocatedMemory(){//MB
    	// Heap in use is totalMemory minus freeMemory, shown in MB. For example, 52428800 bytes
    	// gives 50.0.
    	return (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())/1024/1024.0f;
    }
	 
	protected static void write(String sData){
		try {
			// Stays null until NEW runs with DEBUG_MODE true. Until then, lines are silently
			// dropped. The final true argument appends to the file instead of overwriting it.
			if (file!=null){
				FileUtils.writeStringToFile(file, sData+"\r\n", "UTF-8",true);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	 
	public static void write(int lod,String sTag,String sData){
		if (DEBUG_MODE){
			remoteDebug(lod,sTag,sData);			
			// Line shape is level marker, timestamp, bracketed tag, then the message, for example
			// "[D]<timestamp>[Tag]text".
			// SDF is shared by the UI and native threads and is not thread-safe.
			String sLine;
			synchronized (SDF) {
				sLine = level(lod)+SDF.format(new Date())+"["+sTag+"]"+sData;
			}
			EPLog.write(sLine);

			// The native side receives the already formatted line only once COCOS2D_READY is true.
			if (COCOS2D_READY){
				EPLog.CPPNativeLog(lod, sLine);
			}
		}
	}
	
	public static void t(String sTag,String sData){
		// A null message is ignored completely, while a non-null one always goes to logcat
		// whatever DEBUG_MODE is.
		if (sData != null){
			Log.v(sTag,sData);
			EPLog.write(LL_TRACE,sTag,sData);
		}
	}
	public static void d(String sTag,String sData){
		if (sData != null){
			Log.d(sTag,sData);
			EPLog.write(LL_DEBUG,sTag,sData);
		}		
	}
	public static void i(String sTag,String sData){
		if (sData != null){
			Log.i(sTag,sData);
			EPLog.write(LL_INFO,sTag,sData);
		}
		
	}
	public static void w(String sTag,String sData){
		if (sData != null){
			Log.w(sTag,sData);
			EPLog.write(LL_WARNING,sTag,sData);
		}
		
	}
	public static void e(String sTag,String sData){
		if (sData != null){
			Log.e(sTag,sData);
			EPLog.write(LL_ERROR,sTag,sData);
		}
	}
	public static void e(String sTag,String sData,Exception e){
		// The exception is reported to ACRA before the null check, so it is reported even when
		// sData is null.
		ACRA.getErrorReporter().handleSilentException(e);
		if (sData != null){
			Log.e(sTag,sData,e);
			EPLog.write(LL_ERROR, sTag, sData+"::"+e.toString());
		}
	}
	protected static String level(int lod){
		
		String s;
		switch (lod) {
		case LL_FATAL :
			s = "[F]";
			break;
		case LL_ERROR :
			s = "[E]";
			break;
		case LL_WARNING:
			s = "[W]";
			break;
		case LL_INFO :
			s = "[I]";
			break;
		case LL_DEBUG :
			s = "[D]";
			break;
		case LL_TRACE :
		default:  
			s = "[T]";
			break;
		}
		return s;
	}
	//Call by cpp.
	public static void ReceiveCPPLog(int level,String sTag,String sData){
		// LL_FATAL goes through e, so a native fatal line is written with the "[E]" marker, not
		// "[F]".
		switch (level) {
		case LL_FATAL :
			EPLog.e(sTag, sData);
			break;
		case LL_ERROR :
			EPLog.e(sTag, sData);
			break;
		case LL_WARNING:
			EPLog.w(sTag, sData);
			break;
		case LL_INFO :
			EPLog.i(sTag, sData);
			break;
		case LL_DEBUG :
			EPLog.d(sTag, sData);
			break;
		case LL_TRACE :
		default:  
			EPLog.t(sTag, sData);
			break;
		}
	}
	public static void remoteDebug(int level,String sTag,String sData){
		// Nothing is sent until the remote logger exists. The message gets a prefix with the heap
		// in MB, rounded to at most two decimals in the default locale, so 50.1234 becomes
		// "50.12::text".
		if (Debug.L != null){
			
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(2);
			String sMem = nf.format(EPLog.getAllocatedMemory());
			Debug.L.log(sTag,level,sMem+"::"+sData);
		}
		
	}
	protected static native void CPPNativeLog(int level,String sLine);
	
	
}
