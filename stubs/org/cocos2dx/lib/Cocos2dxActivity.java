/*
 * Stand-in for the cocos2d-x engine's activity, which is not rebuilt here: a plain Activity with
 * no GL scene that, on create, hands its context to Cocos2dxHelper.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
    }
}
