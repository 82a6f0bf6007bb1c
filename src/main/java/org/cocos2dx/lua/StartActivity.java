/*
 * Launcher activity that starts AppActivity as soon as it is created. It also holds static slots
 * where other code can register the game and crash activities.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StartActivity extends Activity {

    /**
     * These fields are static, so they are shared by all instances and outlive this activity. Each
     * setter overwrites any previous value.
     */
    private static Activity gameActivity = null;
    private static Activity crashActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startGame();
    }

    void startGame(){
        Intent gameIntent = new Intent(StartActivity.this, AppActivity.class);  
        StartActivity.this.startActivity(gameIntent);
    }

    static void setGameActivity(Activity activity){
        gameActivity = activity;
    }

    static void setCrashActivity(Activity activity){
        crashActivity = activity;
    }

    static void closeGame(){
    }

    static void crashGame(){
    }

}
