package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game's own activity, started by StartActivity and BootRestartReceiver.
 */
public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartActivity.setGameActivity(this);
    }
}
