package com.jalbevio.dnotes.utils;

import android.app.Activity;
import android.content.Intent;

public class AppRestarter {

    /**
     * Starts the launcher activity in a new task, clearing the current one, and ends the process,
     * so the app comes back with a fresh database connection and fresh preferences.
     */
    public static void restart(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
