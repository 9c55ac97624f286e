/*
 * Immutable triple of label, icon and Uri. The shorter constructors fill in an empty label, a null
 * icon and Uri.EMPTY, so getIcon may return null.
 */
package com.jalbevio.dnotes.model;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public class ThumbnailInfo {
    private final String label;
    private final Drawable icon;
    private final Uri uri;

    public ThumbnailInfo() {
        this(Uri.EMPTY);
    }

    public ThumbnailInfo(Uri uri) {
        this("", null, uri);
    }

    public ThumbnailInfo(String label, Drawable icon, Uri uri) {
        this.label = label;
        this.icon = icon;
        this.uri = uri;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public Uri getUri() {
        return uri;
    }
}
