/*
 * An empty activity that adds nothing to Cocos2dxActivity.
 */
package com.belveria.activity;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MainActivity extends Cocos2dxActivity {
}
