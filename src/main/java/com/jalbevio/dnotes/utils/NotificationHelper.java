/*
 * Builds and posts three kinds of notification: an ongoing quick-actions panel, an ongoing pinned
 * note with share and close buttons, and a note reminder with sound, lights and optional
 * vibration. The pinned and reminder paths first store their own Note in the note field and build
 * the content PendingIntent. They then call initBuilderAndChannel, which replaces the shared
 * builder and, on API 26 and up, registers the channel the builder posts to. The private helpers
 * read note and builder, so they only work after those steps. Sound and vibration choices come
 * from PrefsHelper.
 */
package com.jalbevio.dnotes.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.EditorActivity;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.services.NotificationActionReceiver;
import com.jalbevio.dnotes.utils.views.QuickActionsBuilder;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class NotificationHelper {

    // Logcat Tag.
    private static final String TAG = "m";

    // Context.
    private final Context context;

    // Prefs.
    private final PrefsHelper prefs;

    // Notifications.
    private final NotificationManager notificationManager;

    // Builder.
    private NotificationCompat.Builder builder;

    // Intent.
    private PendingIntent contentIntent;

    // Note.
    private Note note;

    // Notification vibration pattern.
    private final long[] vibratePattern = {1000, 300, 1000, 300, 1000, 300, 1000};

    /**
     * Fetches the system NotificationManager and the shared PrefsHelper once; every show and
     * cancel call goes through this manager.
     */
    public NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        prefs = PrefsHelper.getInstance(this.context);
    }

    /**
     * Creates the builder; on API 26+ also creates the channel that carries sound, lights and vibration.
     */
    private void initBuilderAndChannel(boolean isStickyNotification) {
        Logger.debug(TAG, "initBuilderAndChannel()");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Logger.info(TAG, "SDK_INT < 26 - Not constructing notification channel");
            // Below API 26 there are no channels, so the compat builder ignores this id, and only
            // sticky notifications get priority, lights and sound set on the builder itself.
            builder = new NotificationCompat.Builder(context, "primary_channel");

            if (isStickyNotification) {
                // Lights blink red for 2000 ms on and 2000 ms off.
                builder.setPriority(NotificationCompat.PRIORITY_MAX)
                        .setLights(Color.RED, 2000, 2000)
                        .setSound(getSoundUri());
                // A missing vibration setting counts as true, so vibration is on unless the user
                // turned it off.
                if (prefs.getBoolean("settings_notification_vibration", true)) {
                    // The pattern alternates off and on times and starts with a pause: wait 1000
                    // ms, buzz 300 ms, three times over, then 1000 ms of silence.
                    builder.setVibrate(vibratePattern);
                }
            }
        } else {
            Logger.info(TAG, "SDK_INT >= 26 - Constructing notification channel");
            // createChannel also assigns the builder, so the builder always carries the id of the
            // channel being registered.
            NotificationChannel channel = createChannel(isStickyNotification);
            // Registering an id that already exists does not reset it, so this call is made on
            // every notification.
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Sticky notifications go to a high-importance "primary_channel" with sound, lights and
     * vibration. The rest go to a silent, low-importance "secondary_channel". Once a channel
     * exists, Android keeps its importance, sound and vibration on later createNotificationChannel
     * calls, so a vibration preference changed afterwards only applies if that call creates the
     * channel first. showQuickActionsNotification also uses the low-importance "secondary_channel".
     */
    private NotificationChannel createChannel(boolean isStickyNotification) {
        NotificationChannel notificationChannel;
        if (isStickyNotification) {
            // Notification builder.
            builder = new NotificationCompat.Builder(context, "primary_channel");

            // Notification channel.
            notificationChannel = new NotificationChannel("primary_channel",
                    context.getString(R.string.notification_primary_channel),
                    NotificationManager.IMPORTANCE_HIGH);

            // Vibration.
            if (prefs.getBoolean("settings_notification_vibration", true)) {
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(vibratePattern);
            }
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);

            // Sound.
            notificationChannel.setSound(getSoundUri(), new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());

            NoOpHooks.configureChannel(notificationChannel, TAG);
        } else {
            // Notification builder.
            builder = new NotificationCompat.Builder(context, "secondary_channel");

            // Notification channel.
            notificationChannel = new NotificationChannel("secondary_channel",
                    context.getString(R.string.notification_secondary_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Notifications on the low channel also add no badge to the launcher icon.
            notificationChannel.setShowBadge(false);

            // Vibration.
            notificationChannel.enableVibration(false);
            notificationChannel.enableLights(false);
        }

        // Lockscreen visibility.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        return notificationChannel;
    }

    /**
     * Opens EditorActivity with the note's content URI, for example NOTES_URI + "/42" for note 42.
     * The note id is the request code, so each note gets its own PendingIntent, and
     * FLAG_UPDATE_CURRENT refreshes the extras when the same note is shown again. The note field
     * must be set first.
     */
    private void createContentIntent() {
        Intent contentIntent = new Intent(context.getApplicationContext(), EditorActivity.class);
        contentIntent.putExtra("vnd.android.cursor.item/note", Uri.parse(NotesContentProvider.NOTES_URI + "/" + note.getId()));
        this.contentIntent = PendingIntent.getActivity(context, note.getId(), contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * Adds two buttons to the current builder, so it must run after initBuilderAndChannel. Because
     * the builder is rebuilt on each call, buttons do not pile up. Share starts an ACTION_SEND
     * activity with the title as subject and the content as plain text. Close sends a broadcast to
     * NotificationActionReceiver carrying the note id.
     */
    private void addShareAndCloseActions() {
        // Create share intent.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, note.getTitle());
        shareIntent.putExtra(Intent.EXTRA_TEXT, note.getContent());

        // Create close intent.
        Intent closeIntent = new Intent(context, NotificationActionReceiver.class);
        closeIntent.setAction("action_notification_close_pinned_note");
        closeIntent.putExtra("key_persistent_notification_id", note.getId());

        // Add actions.
        builder.addAction(0, context.getResources().getString(R.string.nav_share),
                PendingIntent.getActivity(context, note.getId(), shareIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(0, context.getResources().getString(R.string.snackbar_close),
                        PendingIntent.getBroadcast(context, note.getId(), closeIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * A note counts as a checklist only when getChecklist() is 1. An empty title then falls back
     * to the untitled-checklist string, and otherwise to the untitled-note string.
     */
    private String getTitle() {
        // Get title.
        if (note.getChecklist() == 1) {
            // Checklist.
            if (note.getTitle().isEmpty()) {
                return context.getResources().getString(R.string.untitled_checklist);
            }
        } else {
            // Not a checklist.
            if (note.getTitle().isEmpty()) {
                return context.getResources().getString(R.string.untitled_note);
            }
        }

        return note.getTitle();
    }

    /**
     * For checklists it rewrites the content of the note field through CheckboxUtils.toSymbols, so
     * later reads of note.getContent() see the symbol form.
     */
    private String getContentText() {
        // Get contentText.
        if (note.getChecklist() == 1) {
            // Checklist.
            note.setContent(CheckboxUtils.toSymbols(note.getContent()));
            // The collapsed text is a single line, so each line separator becomes five spaces:
            // lines A and B turn into "A     B".
            return note.getContent().replace(System.getProperty("line.separator"), "     ");
        }

        return note.getContent();
    }

    /**
     * getNotificationChannel is an API 26 call and returns null for an id that has not been
     * created yet.
     */
    public NotificationChannel getChannel(String channelId) {
        return notificationManager.getNotificationChannel(channelId);
    }

    /**
     * Posts under the fixed id 9999, so a repeat call replaces the panel instead of adding a
     * second one. It uses the low channel, so PRIORITY_MAX only has an effect below API 26.
     * VISIBILITY_SECRET keeps it off a secure lock screen.
     */
    public void showQuickActionsNotification() {
        Logger.debug(TAG, "createQuickActionsNotification()");
        // Initialize the notification builder and the low-importance notification channel.
        initBuilderAndChannel(false);

        // Get remote view.
        RemoteViews remoteView = new QuickActionsBuilder().buildViews(QuickActionsBuilder.Mode.NOTIFICATION);

        // Setup notification.
        builder.setShowWhen(false)
                .setSmallIcon(R.drawable.ic_create_white_24)
                .setContent(remoteView)
                .setCustomBigContentView(remoteView)
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET);

        // Notify.
        notificationManager.notify(9999, builder.build());
    }

    /**
     * Takes the id the notification was posted under: the note id for pinned and reminder
     * notifications, 9999 for quick actions.
     */
    public void cancelNotification(int id) {
        notificationManager.cancel(id);
    }

    /**
     * Order matters here: note is set before createContentIntent and getTitle, and the builder
     * before addShareAndCloseActions. In the chain, getContentText runs before the bigText
     * argument, so a checklist's expanded text also shows symbols but keeps its line breaks.
     * Posting under the note id replaces any notification already shown for that note.
     */
    public void showPinnedNotification(Note note) {
        Logger.debug(TAG, "createShowPinnedNotification()");
        // Create note.
        this.note = new Note(note);

        // Create PendingIntent to open note (contentIntent).
        createContentIntent();

        // Initialize the notification builder and notification channel.
        initBuilderAndChannel(false);

        // Create the share and close actions.
        addShareAndCloseActions();

        // Create the notification.
        builder.setShowWhen(false)
                .setContentTitle(getTitle())
                .setSmallIcon(R.drawable.ic_pin_white_24dp)
                .setContentIntent(contentIntent)
                .setContentText(getContentText())
                .setColor(this.note.getColor())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(this.note.getContent()))
                .setAutoCancel(false)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Display the notification.
        notificationManager.notify(this.note.getId(), builder.build());
    }

    /**
     * With no saved tone, getString returns the null default, which selects the system default
     * notification sound. Otherwise the stored string is parsed back into a Uri.
     */
    public Uri getSoundUri() {
        Logger.debug(TAG, "getSoundUri()");

        // Load the notification tone set (or not) in Settings.
        String notificationTone = prefs.getString("settings_notification_tone", null);
        Logger.info(TAG, "Notification tone (Settings): " + notificationTone);

        // Use the default if there is no notification tone.
        if (notificationTone == null) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        // Parse the uri.
        return Uri.parse(notificationTone);
    }

    /**
     * Takes the sticky path, so on API 26 and up it lands on the high-importance channel with
     * alarm-usage sound. setAutoCancel(true) dismisses it on tap, unlike the ongoing pinned
     * notification.
     */
    public void showReminderNotification(Note note) {
        Logger.debug(TAG, "createShowReminderNotification()");
        // Create note.
        this.note = new Note(note);

        // Create PendingIntent to open note (contentIntent).
        createContentIntent();

        // Initialize the notification builder and notification channel.
        initBuilderAndChannel(true);

        // Get contentText.
        String contentText = getContentText();

        // If there is no contentText, use the alarm time.
        if (contentText.isEmpty()) {
            // An empty body shows the alarm time instead, formatted with the app's display pattern
            // in the default locale.
            contentText = new SimpleDateFormat(DateUtils.getDateDisplayFormat(), Locale.getDefault()).format(this.note.getAlarm());
        }

        // Create the notification.
        builder.setContentTitle(getTitle())
                .setColor(this.note.getColor())
                .setContentText(contentText)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_assignment_white_24)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        // Display the notification.
        notificationManager.notify(this.note.getId(), builder.build());
    }
}
