// Stand-in for Reprint (com.github.ajalt:reprint), which the registry does not serve: a device
// without fingerprint hardware, so every authentication fails with NO_HARDWARE.
package com.github.ajalt.reprint.core;

import android.content.Context;

public final class Reprint {
    private static Logger logger;

    public interface Logger {
        void log(String message);

        void logException(Throwable throwable, String message);
    }

    public static void initialize(Context context, Logger logger) {
        Reprint.logger = logger;
    }

    public static boolean isHardwarePresent() {
        return false;
    }

    public static boolean hasFingerprintRegistered() {
        return false;
    }

    public static void authenticate(AuthenticationListener listener) {
        if (logger != null) {
            logger.log("No fingerprint hardware");
        }
        listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true, "Fingerprint hardware not available", 0, 0);
    }

    public static void cancelAuthentication() {
    }
}
