/*
 * Starts the app's own screens and outside apps through intents. The app's activities are launched
 * for result with fixed request codes: 1 editor, 2 settings, 3 about, 4 feedback, 5 backup and 6
 * category. Sharing, viewing, camera capture, store and notification-settings actions go to
 * whichever app resolves the implicit intent. Methods that cast their Context to Activity need an
 * Activity. Attachment URIs pass through UriUtils.toProviderUri before leaving the app. The share
 * and view paths check IntentUtils.canResolveIntent first and may retry with a file-derived mime
 * type before showing an error toast.
 */
package com.jalbevio.dnotes.utils;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.AboutActivity;
import com.jalbevio.dnotes.AddCategoryActivity;
import com.jalbevio.dnotes.BackupActivity;
import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.EditorActivity;
import com.jalbevio.dnotes.FeedbackActivity;
import com.jalbevio.dnotes.SettingsActivity;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.db.AttachmentTableHelper;
import com.jalbevio.dnotes.db.CategoryTableHelper;
import com.jalbevio.dnotes.model.Attachment;
import com.jalbevio.dnotes.model.Category;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.widget.NoteWidgetProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppNavigator {

    private static final String TAG = "h";

    /**
     * Passes the note as a content URI built from the provider's notes URI and the id, e.g. id 42
     * gives NOTES_URI followed by "/42". The action is set only when it is non-null and non-empty,
     * and the result returns to the caller with request code 1.
     */
    public static void openEditor(Context context, long noteId, String action) {
        Intent intent = new Intent(context, EditorActivity.class);
        intent.putExtra("vnd.android.cursor.item/note",
                Uri.parse(NotesContentProvider.NOTES_URI + "/" + noteId));
        if (!TextUtils.isEmpty(action)) {
            intent.setAction(action);
        }
        ((Activity) context).startActivityForResult(intent, 1);
    }

    /**
     * Uses the same target and request code as openEditor, but hands over the Note itself as a
     * Parcelable under "key_dnote_parcel" instead of a URI. Only a null action is skipped here, so
     * an empty string is still set.
     */
    public static void openNoteEditor(Context context, Note note, String action) {
        Intent intent = new Intent(context, EditorActivity.class);
        Bundle extras = new Bundle();
        extras.putParcelable("key_dnote_parcel", note);
        intent.putExtras(extras);
        if (action != null) {
            intent.setAction(action);
        }
        ((Activity) context).startActivityForResult(intent, 1);
    }

    /**
     * The result comes back to the calling Activity with request code 2.
     */
    public static void openSettings(Context context, String action) {
        Intent intent = new Intent(context, SettingsActivity.class);
        if (action != null) {
            intent.setAction(action);
        }
        ((Activity) context).startActivityForResult(intent, 2);
    }

    public static void openAddCategory(Activity activity, int categoryId) {
        Intent intent = new Intent(activity, AddCategoryActivity.class);

        // Ids -1 and 0 both mean a new category, so no extra is sent and the screen starts empty.
        // Any other id is looked up and passed as a Parcelable for editing.
        if (categoryId != -1 && categoryId != 0) {
            Category category = CategoryTableHelper.getCategoryById(activity, categoryId);
            intent.putExtra("key_dcategory_parcel", category);
        }

        activity.startActivityForResult(intent, 6);
    }

    public static void shareFile(Activity activity, Uri uri, String mimeType) {
        // ShareCompat builds an ACTION_SEND intent carrying the URI as EXTRA_STREAM.
        Intent intent = android.support.v4.app.ShareCompat.IntentBuilder.from(activity).setStream(uri).getIntent();
        intent.setData(uri);
        intent.setType(mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser makes the user pick the target app on every share.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_file)));
    }

    public static void openAbout(Context context) {
        Intent intent = new Intent(context, AboutActivity.class);
        ((Activity) context).startActivityForResult(intent, 3);
    }

    public static void openUrl(String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // The application context is not an Activity, so FLAG_ACTIVITY_NEW_TASK is needed for
        // startActivity to succeed from it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        DNApplication.getAppContext().startActivity(intent);
    }

    public static void openFeedback(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        ((Activity) context).startActivityForResult(intent, 4);
    }

    public static void openBackup(Context context) {
        Intent intent = new Intent(context, BackupActivity.class);
        ((Activity) context).startActivityForResult(intent, 5);
    }

    public static void shareApp(Context context) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        // The shared text is the localized pitch followed by the store page address built from
        // this app's package name.
        intent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.look_awesome_app_for_taking_and_keeping_notes) + " " + Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.nav_share)));
    }

    public static void shareNote(Context context, Note note) {
        Intent intent = new Intent();

        // Loads the note's attachments by matching note_uuid against the note's quoted uuid. Their
        // count decides the shape of the intent below.
        List<Attachment> attachments =
                AttachmentTableHelper.getListOfAttachments("note_uuid" + "=" + note.getQuotedUuid(), null, false);

        switch (attachments.size()) {
            case 0 :
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                break;
            // A single attachment is sent with its own mime type, and its provider URI goes in as
            // EXTRA_STREAM.
            case 1:
                intent.setAction(Intent.ACTION_SEND);
                intent.setType(attachments.get(0).getMimeType());
                intent.putExtra(Intent.EXTRA_STREAM, UriUtils.toProviderUri(attachments.get(0).getUri()));
                break;
            default:
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);

                ArrayList<Uri> uris = new ArrayList<>();
                // Works as a set: the keys record each distinct mime type, and the Boolean values
                // are never read.
                Map<String, Boolean> mimeTypes = new HashMap<>();
                for(Attachment attachment : attachments) {
                    uris.add(UriUtils.toProviderUri(attachment.getUri()));
                    mimeTypes.put(attachment.getMimeType(), true);
                }

                String mimeType;
                if (mimeTypes.size() > 1) {
                    mimeType = "*/*";
                } else {
                    mimeType = (String) mimeTypes.keySet().toArray()[0];
                }

                intent.setType(mimeType);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }

        // Title and content are added in all three cases, so a note without attachments still
        // shares its text.
        intent.putExtra(Intent.EXTRA_SUBJECT, note.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, note.getContent());

        // NoOpHooks.configureIntent has an empty body, so this call leaves the intent unchanged.
        NoOpHooks.configureIntent(intent, TAG);

        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.nav_share)));
    }

    /**
     * Returns the plain file URI so the caller can find the photo later, while the camera app
     * receives the provider form of the same file. Null means no capture was started.
     */
    public static Uri createCameraCapture(Context context, String action, String directory,
                                          int requestId) {
        Logger.info(TAG, "createCameraCapture()");

        Intent intent = new Intent(action);
        // Capture starts only when some activity resolves the action and the device also reports a
        // camera.
        if (IntentUtils.canResolveIntent(context, intent, new String[]{PackageManager.FEATURE_CAMERA})) {
            // The file is named with a random UUID, so repeated captures into one directory do not
            // collide. A null file falls through to the error toast.
            File f = FileUtils.createFile(directory, UUID.randomUUID().toString());
            if (f != null) {
                Uri uri = Uri.fromFile(f);
                Uri fileProviderUri = UriUtils.toProviderUri(f);
                Logger.debug(TAG, "URI: " + uri.toString());
                Logger.debug(TAG, "File provider URI: " + fileProviderUri.toString());

                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileProviderUri);
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    // Grant the camera app access to the output URI through the clip data
                    ClipData clip = ClipData.newRawUri("", fileProviderUri);
                    intent.setClipData(clip);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                ((Activity) context).startActivityForResult(intent, requestId);

                return uri;
            }
        }

        es.dmoral.toasty.Toasty.error(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
        return null;
    }

    public static void openChannelSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        // Opens the system notification settings for the channel with the fixed id
        // "primary_channel" of this package.
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, "primary_channel");
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        context.startActivity(intent);
    }

    public static void shareAttachment(Context context, Attachment attachment) {
        Logger.info(TAG, "createAttachmentShare()");
        Logger.debug(TAG, "Attachment mime type: " + attachment.getMimeType());

        final Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(attachment.getMimeType());
        share.putExtra(Intent.EXTRA_STREAM, UriUtils.toProviderUri(attachment.getUri()));

        // The chooser opens only when some app accepts a send with the stored mime type.
        if (IntentUtils.canResolveIntent(context, share, null)) {
            context.startActivity(Intent.createChooser(share, context.getResources().getString(R.string.nav_share)));
        } else {
            // Retry with the mime type read from the file itself, if it differs
            String mimeType = FileUtils.getMimeType(attachment.getUri());
            // The retry recurses with a copy that carries the file-derived type. In that call the
            // stored and derived types already agree, so a second failure ends in the toast
            // instead of another retry, provided FileUtils.getMimeType returns the same type for
            // the same URI.
            if (!mimeType.equals(attachment.getMimeType())) {
                Attachment newAttachment = new Attachment(attachment);
                newAttachment.setMimeType(mimeType);
                AppNavigator.shareAttachment(context, newAttachment);
                // This warning is logged only after the retried share call has returned.
                Logger.warning(TAG, "Attempting to share attachment content with mimeType from StorageHelper");

            } else {
                es.dmoral.toasty.Toasty.error(context,
                        context.getString(R.string.feature_not_available_on_this_device),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void viewAttachment(Context context, Attachment attachment, boolean useChooser) {
        Logger.info(TAG, "createViewAttachment");
        Logger.debug(TAG, "Attachment mime type: " + attachment.getMimeType());


        try {
            final Intent view = new Intent(Intent.ACTION_VIEW);
            view.setDataAndType(UriUtils.toProviderUri(attachment.getUri()), attachment.getMimeType());
            // Both read and write grants travel with the intent, so the viewing app can open the
            // provider URI.
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            if (IntentUtils.canResolveIntent(context, view, null)) {
                if (useChooser) {
                    context.startActivity(Intent.createChooser(view, context.getString(R.string.md_choose)));
                } else {
                    context.startActivity(view);
                }
            } else {
                // Retry with the mime type read from the file itself, if it differs
                String mimeType = FileUtils.getMimeType(attachment.getUri());
                // This is the same single retry as in shareAttachment. The recursive call handles
                // its own failure, including the toast.
                if (!mimeType.equals(attachment.getMimeType())) {
                    Attachment newAttachment = new Attachment(attachment);
                    newAttachment.setMimeType(mimeType);
                    AppNavigator.viewAttachment(context, newAttachment, useChooser);
                    Logger.warning(TAG, "Attempting to view attachment content with mimeType from StorageHelper");
                } else {
                    Logger.warning(TAG, "Failed to view attachment content after 2nd attempt");
                    es.dmoral.toasty.Toasty.error(context,
                            context.getString(R.string.feature_not_available_on_this_device),
                            Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            // Any exception while building or starting the intent is logged and reported with a
            // generic error toast rather than passed to the caller.
            Logger.error(TAG, "Exception creating attachment intent", e);
            es.dmoral.toasty.Toasty.error(context, context.getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    public static void rateApp(final Context context) {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store page off the back stack once the user leaves it, and NEW_TASK
        // with MULTIPLE_TASK opens it in a task of its own.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // This is thrown when no app handles market: URIs, so the web page for the same
            // package opens instead.
            Logger.error(TAG, "ActivityNotFoundException rating app on Google Play Store", e);
            context.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    public static void updateWidgets(Context context) {
        // As an explicit intent, this update broadcast reaches only NoteWidgetProvider.
        Intent updateIntent = new Intent(context, NoteWidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        // Collects the ids of every placed instance of this widget provider. The broadcast carries
        // them so that each instance is refreshed.
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, NoteWidgetProvider.class));
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

        context.sendBroadcast(updateIntent);
    }
}
