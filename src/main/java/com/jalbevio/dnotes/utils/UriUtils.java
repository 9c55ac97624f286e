package com.jalbevio.dnotes.utils;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.jalbevio.dnotes.DNApplication;

import java.io.File;

/**
 * Builds Uris for resources and converts file Uris to 'provider uris'.
 */
public class UriUtils {

    private static final String TAG = "ae";

    /**
     * Returns the Uri of a resource
     *
     * @param resourceId the resource to use
     * @return returns a Uri
     */
    public static Uri getResourceUri(int resourceId) {
        //Return a sharable uri
        try {
            // Uses the package/type/entry-name form instead of the numeric id. If any resource
            // lookup fails, Uri.EMPTY is returned instead of throwing.
            return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + DNApplication.getAppContext().getResources().getResourcePackageName(resourceId) + '/' + DNApplication.getAppContext().getResources().getResourceTypeName(resourceId) + '/' + DNApplication.getAppContext().getResources().getResourceEntryName(resourceId));
        } catch (Exception e) {
            Logger.error(TAG, "Exception accessing resources using application's context", e);
        }
        return Uri.EMPTY;
    }

    /**
     * Get a FileProvider uri for a file.
     *
     */
    public static Uri toProviderUri(Uri uri) {
        // The authority must match the declared FileProvider. A file outside its configured paths
        // makes getUriForFile throw IllegalArgumentException.
        return FileProvider.getUriForFile(DNApplication.getAppContext(),
                "com.jalbevio.bergnotes.beta.file.provider",
                new File(uri.getPath()));
    }

    public static Uri toProviderUri(File file) {
        return FileProvider.getUriForFile(DNApplication.getAppContext(),
                "com.jalbevio.bergnotes.beta.file.provider",
                file);
    }
}
