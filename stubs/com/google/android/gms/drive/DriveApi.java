// Stand-in for Play services' DriveApi (a cloud storage service, not rebuilt): new contents are
// written to a temporary file; the file activities are the stand-in's DriveStandInActivity.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;

public final class DriveApi {
    DriveApi() {
    }

    /**
     * Unlike Play services, no Drive request is made: the contents are a new temp file in the
     * cache folder, or null with a failed status if that file cannot be made.
     */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        try {
            File file = File.createTempFile("drive", ".tmp", client.getContext().getCacheDir());
            return new PendingResult<>(new DriveContentsResult(new Status(0), new DriveContents(file)));
        } catch (IOException e) {
            return new PendingResult<>(new DriveContentsResult(new Status(8), null));
        }
    }

    public CreateFileActivityBuilder newCreateFileActivityBuilder() {
        return new CreateFileActivityBuilder();
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }

    public static final class DriveContentsResult {
        private final Status status;
        private final DriveContents driveContents;

        DriveContentsResult(Status status, DriveContents driveContents) {
            this.status = status;
            this.driveContents = driveContents;
        }

        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return driveContents;
        }
    }
}
