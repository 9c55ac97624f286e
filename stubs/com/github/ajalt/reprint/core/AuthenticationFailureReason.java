// Stand-in for Reprint's AuthenticationFailureReason (com.github.ajalt:reprint, not served by the
// registry): only the reason the stand-in reports.
package com.github.ajalt.reprint.core;

public enum AuthenticationFailureReason {
    NO_HARDWARE
}
