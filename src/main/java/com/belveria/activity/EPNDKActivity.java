package com.belveria.activity;

import android.os.Bundle;
import android.view.WindowManager;

import com.easyndk.classes.AndroidNDKHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

public class EPNDKActivity extends Cocos2dxActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Registered again in onResume so NDK messages reach whichever instance is in front.
        AndroidNDKHelper.SetNDKReciever(this);

	    // Keeps the display awake while this window is shown.
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume(){
        super.onResume();
        AndroidNDKHelper.SetNDKReciever(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }  


}
