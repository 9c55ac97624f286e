// Stand-in for Play services' ResultCallback (a sign-in/cloud service, not rebuilt).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
