/*
 * Application subclass that keeps the application context in a static field for code that has no
 * Context of its own. At startup it also initializes Reprint with a logger that forwards its
 * messages and exceptions to Logger.
 */
package com.jalbevio.dnotes;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import com.jalbevio.dnotes.utils.Logger;
import com.github.ajalt.reprint.core.Reprint;

public class DNApplication extends Application {
  private static final String TAG = "DNApplication";
  @SuppressLint("StaticFieldLeak")
  private static Context appContext;

  /**
   * Returns null until onCreate has run.
   */
  public static Context getAppContext() {
    return appContext;
  }

  static String getTag() {
    return TAG;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Logger.debug(TAG, "onCreate() ");
    appContext = getApplicationContext();

    Reprint.initialize(this, new Reprint.Logger() {
      @Override
      public void log(String message) {
        Logger.debug(getTag() + " - Reprint", message);
      }

      @Override
      public void logException(Throwable throwable, String message) {
        Logger.error(getTag() + " - Reprint", message, throwable);
      }
    });
  }
}
