package com.githang.androidcrash.log;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Stand-in for the androidcrash library's CrashCatcher, which the registries do not serve:
 * only the two members that LogTask calls. readFromLogcat runs `logcat -d` and keeps its text.
 */
public class CrashCatcher {
    private static final CrashCatcher instance = new CrashCatcher();
    private String logText = "";

    public static CrashCatcher getInstance() {
        return instance;
    }

    /**
     * Blocks until the logcat process ends. Where logcat cannot be run, logs why and returns.
     */
    public void readFromLogcat() {
        StringBuilder text = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-d"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
            reader.close();
            process.waitFor();
        } catch (Exception e) {
            Log.e("CrashCatcher", "logcat failed: " + e);
            return;
        }
        logText = text.toString();
    }
}
