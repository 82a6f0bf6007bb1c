/*
 * Background task that runs CrashCatcher's logcat read off the UI thread. It then dismisses the
 * progress dialog it was given, both on normal completion and on cancellation. The caller creates
 * and shows the dialog, and this task only closes it.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.githang.androidcrash.log.CrashCatcher;

class LogTask extends AsyncTask<Void, Void, Void> {

    Activity activity;
    ProgressDialog progress;
    Process process;
    String logText;

    LogTask(Activity activity, ProgressDialog progress) {
        this.activity = activity;
        this.progress = progress;
    }

    //doInBackground方法内部执行后台任务,不可在此方法内修改UI
    @Override
    protected Void doInBackground(Void... params) {

        Log.e("crash", "doInBackground begin");
        // This runs on the worker thread and blocks until the read returns. Only after that does
        // onPostExecute run on the UI thread.
        CrashCatcher.getInstance().readFromLogcat();
        Log.e("crash", "doInBackground end");

        return null;
    }

    @Override
    protected void onPreExecute() {
        Log.i("crash", "onPreExecute() called");
    }

    @Override
    protected void onCancelled() {
        Log.e("crash", "onCancelled");
        // The null check lets cancellation go ahead when no process was set.
        if (process != null) {
            process.destroy();
        }
        progress.dismiss();
    }

    @Override
    protected void onPostExecute(Void result) {
        //执行完毕后，则更新UI
        Log.e("crash", "onPostExecute");
        progress.dismiss(); //关闭进度条
        Log.e("crash", "onPostExecute over");
    }
}
