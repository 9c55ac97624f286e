// Stand-in for Play services' DriveFile (a cloud storage service, not rebuilt): a file in the
// stand-in's Drive folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

public final class DriveFile {
    public static final int MODE_READ_ONLY = 268435456;

    private final DriveId driveId;

    DriveFile(DriveId driveId) {
        this.driveId = driveId;
    }

    /** Progress of a download; the stand-in's files are local, so it is never called. */
    public interface DownloadProgressListener {
    }

    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
                                                            DownloadProgressListener listener) {
        File file = new File(Drive.folder(client.getContext()), driveId.getResourceId());
        return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(file.isFile() ? 0 : 8),
                new DriveContents(file)));
    }
}
