/*
 * When the system locale changes, logs the event and stores 1 under "locale_changed" in the
 * Cocos2d-x key-value store, where other code can read it to detect the change.
 */
package com.belveria.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belveria.lib.EPLog;

import org.cocos2dx.lib.Cocos2dxHelper;

public class EPLocaleChangedReceiver extends BroadcastReceiver {
	private static final String TAG = "EPLocaleChangedReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		EPLog.i(TAG, "locale changed");
		Cocos2dxHelper.setIntegerForKey("locale_changed", 1);
	}
}
