/*
 * Broadcast receiver that, for any intent it receives, logs the action and launches AppActivity in
 * a new task.
 */
package org.cocos2dx.lua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootRestartReceiver extends BroadcastReceiver {
    private final String ACTION =  "android.intent.action.BOOT_COMPLETED";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ReceiveName", intent.getAction());
        // The game is started whatever the received action is
        if (intent.getAction().equals(ACTION)) {
        }
        Intent i = new Intent(context, AppActivity.class);
        // A receiver's context is not an activity, so Android needs the new-task flag to start an
        // activity from it.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        Log.d("BootRestartReceiver", "AutoStart");
    }
}
