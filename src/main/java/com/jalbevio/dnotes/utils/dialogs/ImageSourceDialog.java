/*
 * Shows a Material dialog that lists thumbnails through DrawerImageAdapter and reports the user's
 * choice to an optional listener. Tapping a row passes that row's ThumbnailInfo to the listener
 * and then dismisses the dialog. The neutral button passes a newly constructed ThumbnailInfo
 * instead, and cancel reports nothing. With a null listener, a choice only closes the dialog.
 */
package com.jalbevio.dnotes.utils.dialogs;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.adapter.DrawerImageAdapter;
import com.jalbevio.dnotes.model.ThumbnailInfo;
import com.jalbevio.dnotes.utils.Logger;

import java.util.List;

public class ImageSourceDialog {

    private static final String TAG = "j";

    public interface ImageSelectionListener {
        void onImageSelected(ThumbnailInfo selectedThumbnail);
    }

    private final Context context;
    private final List<ThumbnailInfo> images;
    private final ImageSelectionListener listener;

    public ImageSourceDialog(Context context,
                             List<ThumbnailInfo> images, ImageSelectionListener listener) {
        this.context = context;
        this.images = images;
        this.listener = listener;
    }

    private DrawerImageAdapter buildAdapter() {
        // The callback receives the dialog, the row index and the item, and the item is cast to
        // ThumbnailInfo. The dialog is dismissed after the listener is notified, even when no
        // listener was given.
        return new DrawerImageAdapter(images, (dialog, index, item) -> {
            ThumbnailInfo selected = (ThumbnailInfo) item;
            if(listener != null) {
                listener.onImageSelected(selected);
            }
            dialog.dismiss();
        });
    }

    public void showImageDialog() {
        Logger.info(TAG, "showDialog()");

        new MaterialDialog.Builder(context)
                .title(R.string.settings_drawer_image)
                .negativeText(R.string.md_cancel)
                .neutralText(R.string.none).onNeutral((dialog, which) -> {
            // The no-selection choice sends an empty ThumbnailInfo from the no-arg constructor
            // rather than null, so a listener always receives a non-null value.
            if(listener != null) {
                listener.onImageSelected(new ThumbnailInfo());
            }
        }).adapter(buildAdapter(), new LinearLayoutManager(context)).build().show();
    }
}
