/*
 * Chooses the Uri to show as an attachment's thumbnail. The MIME type comes from the attachment
 * Uri's string, or from the attachment itself when that gives nothing. Images and videos return
 * their own Uri. Audio maps to one of two bundled icons, and other types are matched by file
 * extension to a bundled icon, with a generic icon as the fallback. Icons are returned as
 * android.resource Uris built from the package name and the numeric resource id.
 */
package com.jalbevio.dnotes.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.model.Attachment;

/**
 * Class containing the thumbnail Uri
 */
public class ThumbnailHelper {

    private static final String TAG = "a";

    private static Uri getDrawableUri(int drawableId) {
        return Uri.parse("android.resource://" + DNApplication.getAppContext().getPackageName() + "/" + drawableId);
    }

    public static Uri getThumbnailUri(Attachment attachment) {
        Logger.info(TAG, "getThumbnailUri()");

        NoOpHooks.configureAttachment(attachment, TAG, true);

        Uri uri = attachment.getUri();

        // Get the attachment type (eg audio/mp4a-latm)
        String mimeType = FileUtils.getMimeType(uri.toString());

        if (TextUtils.isEmpty(mimeType)) {
            mimeType = attachment.getMimeType();
        }

        int iconDrawable;
        if (!TextUtils.isEmpty(mimeType)) {
            String fileExtension;
                        /*
                            Examine the attachment mime type and use a custom thumbnail based on that.

                            Generic audio/video/image/text files will have the following generic MIME types:

                            audio/*
                            video/*
                            text/*
                            application/*
                            image/*
                         */
            String mime = mimeType.split("/")[0];
            // Only the part before the slash is compared, so image/png and image/jpeg both take
            // the image branch. A type with no slash is compared whole and falls to the default.
            switch (mime) {
                case "image":
                case "video":
                    // For picture/video attachments we can use the actual picture as a thumbnail
                    return attachment.getUri();
                case "audio":
                    // Only exactly audio/amr gets the voice recording icon; every other audio
                    // subtype gets the mp3 icon.
                    iconDrawable = mimeType.equals("audio/amr") ? R.drawable.file_type_voice_recording_solid_white_640 : R.drawable.file_type_mp3_solid_white_640;
                    break;
                default:
                    // Extensions are matched as exact strings that include the leading dot;
                    // anything else gets the generic icon.
                    fileExtension = FileUtils.getFileExtension(uri);
                    if (!TextUtils.isEmpty(fileExtension)) {
                        switch(fileExtension) {
                            case ".json":
                                iconDrawable = R.drawable.file_type_json_solid_white_640;
                                break;
                            case ".pdf":
                                iconDrawable = R.drawable.file_type_pdf_solid_white_640;
                                break;
                            case ".txt":
                                iconDrawable = R.drawable.file_type_txt_solid_white_640;
                                break;
                            case ".xml":
                                iconDrawable = R.drawable.file_type_xml_solid_white_640;
                                break;
                            case ".zip":
                                iconDrawable = R.drawable.file_type_zip_solid_white_640;
                                break;
                            case ".html":
                                iconDrawable = R.drawable.file_type_html_solid_white_640;
                                break;
                            default:
                                iconDrawable = R.drawable.file_type_generic_solid_white_640;
                        }
                    } else {
                        iconDrawable = R.drawable.file_type_generic_solid_white_640;
                    }
            }
        } else {
            // Reached when neither the Uri nor the attachment supplies a MIME type.
            iconDrawable = R.drawable.file_type_generic_solid_white_640;
        }

        return getDrawableUri(iconDrawable);
    }
}
