// Stand-in for Play services' Drive entry point (a cloud storage service, not rebuilt): the "Drive"
// is the folder files/drive of the app.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.io.File;

public final class Drive {
    public static final Api API = new Api();
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final DriveApi DriveApi = new DriveApi();

    /** The local folder that stands in for the user's Drive. */
    static File folder(Context context) {
        return new File(context.getFilesDir(), "drive");
    }
}
