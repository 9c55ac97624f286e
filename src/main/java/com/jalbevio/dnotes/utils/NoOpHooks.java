package com.jalbevio.dnotes.utils;

import android.app.NotificationChannel;
import android.content.Intent;

import com.jalbevio.dnotes.model.Attachment;
import com.jalbevio.dnotes.model.Category;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.model.SettingItem;
import com.jalbevio.dnotes.model.ThumbnailInfo;

/**
 * Hook points called from fixed places in the app; every body is empty, so calling them has no
 * effect.
 */
public class NoOpHooks {

    public static void configureChannel(NotificationChannel channel, String tag) {
        /*
            null-op
         */
    }

    public static void configureIntent(Intent intent, String tag) {
        /*
            null-op
         */
    }

    public static void configureAttachment(Attachment attachment, String tag, boolean edit) {
        /*
            null-op
         */
    }

    public static void configureCategory(Category category, String tag, boolean active) {
        /*
            null-op
         */
    }

    public static void configureThumbnail(ThumbnailInfo thumbnailInfo, String tag) {
        /*
            null-op
         */
    }

    public static void configureNote(Note note, String tag) {
        /*
            null-op
         */
    }

    public static void configureSetting(SettingItem settingItem, String tag) {
        /*
            null-op
         */
    }

    public static void configureNoteExtra(Note note, String tag) {
        /*
            null-op
         */
    }
}
