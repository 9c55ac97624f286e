// Stand-in for Play services' CreateFileActivityBuilder (a cloud storage service, not rebuilt):
// build() stores the contents in the Drive folder under the metadata's title at once; the screen
// it returns only reports success.
package com.google.android.gms.drive;

import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;

public final class CreateFileActivityBuilder {
    private MetadataChangeSet metadata;
    private DriveContents contents;

    CreateFileActivityBuilder() {
    }

    public CreateFileActivityBuilder setInitialMetadata(MetadataChangeSet metadata) {
        this.metadata = metadata;
        return this;
    }

    public CreateFileActivityBuilder setInitialDriveContents(DriveContents contents) {
        this.contents = contents;
        return this;
    }

    public IntentSender build(GoogleApiClient client) {
        File folder = Drive.folder(client.getContext());
        folder.mkdirs();
        contents.file.renameTo(new File(folder, metadata.getTitle()));
        return DriveStandInActivity.intentSender(client.getContext(), false);
    }
}
