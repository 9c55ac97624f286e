/*
 * Configures Glide when it starts: on devices with at most 8192 MB of internal storage the disk
 * cache is limited to 75 MB, otherwise Glide's default disk cache is kept.
 */
package com.jalbevio.dnotes;

import android.annotation.SuppressLint;
import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.jalbevio.dnotes.utils.FileUtils;
import com.jalbevio.dnotes.utils.Logger;

@SuppressLint({"DefaultLocale", "WeakerAccess"})
public class MyAppGlideModule extends AppGlideModule {

    private static final String TAG = MyAppGlideModule.class.getSimpleName();

    @Override
    public void applyOptions(final Context context,
                             final GlideBuilder builder) {
        Logger.info(TAG, "applyOptions()");

        // Limit cache size to 75MB if device has 8GB of internal
        // memory (or less)
        final long memorySize = FileUtils.getTotalInternalMemorySize() / 1024L
                / 1024L;
        Logger.debug(TAG,
                String.format(
                        "Total internal memory size: %d MB",
                        memorySize));

        // The byte total was divided by 1024 twice to give MB. A 16384 MB device skips this
        // branch, while an 8192 MB device gets a cache of 75 × 1024 × 1024 = 78,643,200 bytes in
        // the app's internal cache directory.
        if (memorySize <= 8192L) {
            final int desiredSizeMB = 75;
            Logger.debug(TAG,
                    String.format(
                            "Limiting Glide photo cache size to: %d MB",
                            desiredSizeMB));
            builder.setDiskCache(
                    new InternalCacheDiskCacheFactory(
                            context,
                            desiredSizeMB * 1024L
                                    * 1024L));
        }
        super.applyOptions(context, builder);
    }
}
