/*
 * Checks the Android entry points under Robolectric: StartActivity hands over to AppActivity, a
 * boot-completed broadcast starts AppActivity in a new task, and LogTask dismisses its progress
 * dialog whether it finishes or is cancelled.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startActivityOpensAppActivity() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).create().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void bootCompletedOpensAppActivityInNewTask() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, which must be idled before the started
        // activity can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), next.getComponent().getClassName());
        // Starting an activity from a receiver's context, not an activity, requires
        // FLAG_ACTIVITY_NEW_TASK on the intent.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void logTaskDismissesItsDialog() throws Exception {
        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.show();
        LogTask task = new LogTask(activity, dialog);
        task.execute();
        // get waits for the background work; the idle then runs the completion step posted to the
        // main looper, where the dialog is dismissed.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cancelledLogTaskDismissesItsDialog() throws Exception {
        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.show();
        LogTask task = new LogTask(activity, dialog);
        task.execute();
        // After cancel(true) the task ends through its cancelled path; the loop idles the main
        // looper until the status is FINISHED or 10 s pass.
        task.cancel(true);
        long end = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertFalse(dialog.isShowing());
    }
}
