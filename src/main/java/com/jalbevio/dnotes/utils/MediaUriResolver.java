package com.jalbevio.dnotes.utils;

import android.net.Uri;
import android.provider.MediaStore;

class MediaUriResolver {

    /**
     * Maps a top-level media type to its external MediaStore table; any other value, such as
     * "text", gives null. A null type throws NullPointerException, because switch on a String
     * dereferences it.
     */
    public Uri mediaUriForType(String type) {

        Uri result;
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
            default :
                result = null;
        }

        return result;
    }
}
