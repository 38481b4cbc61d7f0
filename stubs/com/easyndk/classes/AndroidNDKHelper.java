/*
 * Stand-in for the bridge to the cocos2d-x engine's C++ side, which is not here: the receiver is
 * kept, and each message to the C++ side is only logged (its name and JSON) with android.util.Log.
 */
package com.easyndk.classes;

import android.util.Log;

import org.json.JSONObject;

public class AndroidNDKHelper {
    private static final String TAG = "AndroidNDKHelper";
    private static Object sReceiver;

    public static void SetNDKReciever(Object receiver) {
        sReceiver = receiver;
    }

    public static void SendMessageWithParameters(String methodToCall, JSONObject parameters) {
        Log.i(TAG, methodToCall + " " + parameters);
    }
}
