/*
 * Cocos2d-x activity that registers itself as the NDK message receiver and as AlcoholBLE's
 * delegate, then starts scanning in onCreate. It turns each delegate callback into a native
 * message of the same name with JSON parameters.
 */
package com.belveria.activity;

import android.os.Bundle;
import android.view.WindowManager;

import com.belveria.BLE.AlcoholBLE;
import com.belveria.lib.JSONObjectHelper;
import com.easyndk.classes.AndroidNDKHelper;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

import java.util.HashMap;

public class EPNDKActivity extends Cocos2dxActivity implements AlcoholBLE.AlcoholBLEDelegate {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        AndroidNDKHelper.SetNDKReciever(this);

	    // The screen stays on while this window is shown.
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	    // The delegate is set before init, which may already report to it.
	    AlcoholBLE.shared().setDelegate(this);
	    AlcoholBLE.shared().init(this);
	    AlcoholBLE.shared().startScan();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // The receiver is registered again on each resume as well as in onCreate.
        AndroidNDKHelper.SetNDKReciever(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }  

    @Override
    public void didConnect() {
        AndroidNDKHelper.SendMessageWithParameters("didConnect", new JSONObject());
    }

    @Override
    public void didDisconnect() {
        AndroidNDKHelper.SendMessageWithParameters("didDisconnect", new JSONObject());
    }

    @Override
    public void statusChange(AlcoholBLE.BTStatus status) {
        JSONObject prms = new JSONObject();
        JSONObjectHelper.put(prms, "status", status.getStatus());
        AndroidNDKHelper.SendMessageWithParameters("statusChange", prms);
    }

    @Override
    public void didMeasure(HashMap<String, Object> dict) {
        // date, time, result (the readings, as a JSON array) and highest.
        JSONObject prms = new JSONObject();
        for (String name : dict.keySet()) {
            // JSONObject.wrap turns collections, maps and arrays into JSON types, so the readings
            // list arrives as an array; values it cannot wrap become null.
            JSONObjectHelper.put(prms, name, JSONObject.wrap(dict.get(name)));
        }
        AndroidNDKHelper.SendMessageWithParameters("didMeasure", prms);
    }

    @Override
    public void didUpdateUsageCount(int count) {
        JSONObject prms = new JSONObject();
        // The count goes under the key "count" in a didUpdateUsageCount message.
        JSONObjectHelper.put(prms, "count", count);
        AndroidNDKHelper.SendMessageWithParameters("didUpdateUsageCount", prms);
    }

    @Override
    public void didEnterAutoCalibrationMode() {
        AndroidNDKHelper.SendMessageWithParameters("didEnterAutoCalibrationMode", new JSONObject());
    }
}
