// Stand-in for Play services' OpenFileActivityBuilder (a cloud storage service, not rebuilt): the
// screen it returns lists the files of the Drive folder and hands back the DriveId of the one picked.
package com.google.android.gms.drive;

import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public final class OpenFileActivityBuilder {
    OpenFileActivityBuilder() {
    }

    /** Every file in the stand-in's folder is a backup text file, so the types are not filtered on. */
    public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
        return this;
    }

    public IntentSender build(GoogleApiClient client) {
        return DriveStandInActivity.intentSender(client.getContext(), true);
    }
}
