// Stand-in for Reprint's AuthenticationListener (com.github.ajalt:reprint, not served by the registry).
package com.github.ajalt.reprint.core;

public interface AuthenticationListener {
    void onSuccess(int moduleTag);

    void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage, int moduleTag,
                   int errorCode);
}
