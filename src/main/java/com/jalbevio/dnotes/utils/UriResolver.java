/*
 * Resolves facts about a uri: getFileName asks a content provider for the display name and falls
 * back to the uri's path, and mediaUriForType maps a media kind to its MediaStore collection on
 * external storage.
 */
package com.jalbevio.dnotes.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

public class UriResolver {

    /**
     * The display name a content uri reports, else the last segment of the uri's path.
     */
    public static String getFileName(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                // A null cursor, an empty result or a null name falls through to the path segment.
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                Logger.error("UriResolver", "Exception querying display name of " + uri, e);
            }
        }
        return uri.getLastPathSegment();
    }

    public Uri mediaUriForType(String type) {

        Uri result;
        // type must not be null, since a switch on a null String throws NullPointerException.
        switch (type) {
            case "image" :
                result = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
            case "video" :
                result = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            case "audio" :
                result = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
            // Matching is exact, so "Image" or "pdf" gives null.
            default :
                result = null;
        }

        return result;
    }
}
