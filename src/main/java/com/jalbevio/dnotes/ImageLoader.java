package com.jalbevio.dnotes;

import android.content.Context;

import com.bumptech.glide.Glide;

public final class ImageLoader {

    /**
     * Returns the app's request manager for the given context
     */
    public static ImageRequestManager getImageManager(Context context) {
        // Throws ClassCastException unless the returned manager is an ImageRequestManager.
        return ( (ImageRequestManager) Glide.with(context) );
    }

}
