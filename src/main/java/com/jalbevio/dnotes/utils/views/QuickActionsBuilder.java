/*
 * Builds the RemoteViews shown as a quick-actions bar, either in a notification or in a
 * home-screen widget in two widths. buildViews picks the layout by Mode, tints each action icon,
 * hides the checklist and reminder icons for WIDGET_3X, and wires each icon to a PendingIntent.
 * Activity-launching intents go through buildPendingIntent, which puts MainActivity's parent stack
 * behind them. Each action gets its own request code from requestCodeFor, so the PendingIntents
 * stay distinct.
 */
package com.jalbevio.dnotes.utils.views;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.EditorActivity;
import com.jalbevio.dnotes.MainActivity;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.services.NotificationActionReceiver;

public class QuickActionsBuilder {
    private static final String tag = "b";
    /**
     * Request codes are 3200 + n * 250 for action numbers n = 1 to 7. Several editor intents
     * differ only in extras, so without distinct codes Android would match them as one
     * PendingIntent and FLAG_UPDATE_CURRENT would overwrite their extras.
     */
    private final int baseRequestCode = 3200;
    private final int requestCodeStep = 250;
    /**
     * Set by buildViews and read only within that same call.
     */
    private Mode mode;

    public enum Mode {
        WIDGET_5X,
        WIDGET_3X,
        NOTIFICATION
    }

    private int requestCodeFor(int number) {
        // e.g. number 7 gives 3200 + 7 * 250 = 4950.
        return baseRequestCode + (number * requestCodeStep);
    }

    private PendingIntent buildPendingIntent(Intent intent, int requestCode){
        // Create an artificial back stack for started Activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(DNApplication.getAppContext());
        // Adds the parent chain declared for MainActivity in the manifest ahead of the target
        // intent, so Back from the launched activity walks that chain.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(intent);
        // The small action number is converted here, so callers pass 1 to 7 rather than the final
        // code.
        return stackBuilder.getPendingIntent(requestCodeFor(requestCode), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Intent editorIntent(){
        return new Intent(DNApplication.getAppContext(), EditorActivity.class);
    }

    private Intent editorIntentWithAction(String action){
        Intent intent = new Intent(DNApplication.getAppContext(), EditorActivity.class);
        intent.setAction(action);
        return intent;
    }

    private Intent checklistIntent() {
        Intent checklistIntent = new Intent(DNApplication.getAppContext(), EditorActivity.class);
        // A new Note with checklist set to 1 is passed to the editor as a parcel under
        // key_dnote_parcel.
        Note note = new Note();
        note.setChecklist(1);
        Bundle bundle = new Bundle();
        bundle.putParcelable("key_dnote_parcel", note);
        checklistIntent.putExtras(bundle);
        return checklistIntent;
    }

    private Intent closeQuickActionsIntent() {
        // This intent targets a broadcast receiver rather than an activity, so it is wrapped with
        // getBroadcast instead of buildPendingIntent.
        Intent intent = new Intent(DNApplication.getAppContext(), NotificationActionReceiver.class);
        intent.setAction("action_notification_close_quick_actions");
        return intent;
    }

    public RemoteViews buildViews(Mode type) {
        mode = type;
        RemoteViews rv;
        int iconTintColor;
        // Only the notification layout has close and main-list buttons; the widget branch does
        // none of that wiring.
        if (mode == Mode.NOTIFICATION){

            rv = new RemoteViews(DNApplication.getAppContext().getPackageName(), R.layout.quick_actions_notification);
            iconTintColor = ContextCompat.getColor(DNApplication.getAppContext(), R.color.color_accent_light);
            rv.setInt(R.id.image_notification_close,"setColorFilter", ContextCompat.getColor(DNApplication.getAppContext(), R.color.black_30));
            // Close uses number 6 and the main list uses 7, which leaves 1 to 5 for the shared
            // actions below.
            rv.setOnClickPendingIntent(
                    R.id.image_notification_close,
                    PendingIntent.getBroadcast(
                            DNApplication.getAppContext(),
                            requestCodeFor(6),
                            closeQuickActionsIntent(),
                            PendingIntent.FLAG_UPDATE_CURRENT
                    )
            );
            rv.setOnClickPendingIntent(
                    R.id.image_notification_main_list, buildPendingIntent(new Intent(DNApplication.getAppContext(), MainActivity.class), 7));
        } else {

            iconTintColor = ContextCompat.getColor(DNApplication.getAppContext(), R.color.color_accent_light);
            rv = new RemoteViews(DNApplication.getAppContext().getPackageName(), R.layout.quick_actions_widget);
        }

        // WIDGET_3X drops the checklist and reminder icons and leaves three visible actions; the
        // other two modes show all five.
        rv.setViewVisibility(R.id.image_notification_checklist, (mode == Mode.WIDGET_3X ? View.GONE : View.VISIBLE));
        rv.setViewVisibility(R.id.image_notification_reminder, (mode == Mode.WIDGET_3X ? View.GONE : View.VISIBLE));

        // RemoteViews applies the tint by calling the icon's setColorFilter(int) method by name.
        rv.setInt(R.id.image_notification_text_note,"setColorFilter", iconTintColor);
        rv.setInt(R.id.image_notification_checklist,"setColorFilter", iconTintColor);
        rv.setInt(R.id.image_notification_reminder,"setColorFilter", iconTintColor);
        rv.setInt(R.id.image_notification_photo,"setColorFilter", iconTintColor);
        rv.setInt(R.id.image_notification_voice_recording,"setColorFilter", iconTintColor);

        // Action numbers 1 to 5 map to request codes 3450 through 4450.
        rv.setOnClickPendingIntent(R.id.image_notification_text_note,
                buildPendingIntent(editorIntent(), 1));
        rv.setOnClickPendingIntent(R.id.image_notification_checklist,
                buildPendingIntent(checklistIntent(), 2));
        rv.setOnClickPendingIntent(R.id.image_notification_reminder,
                buildPendingIntent(editorIntentWithAction("action_create_reminder"), 3));
        rv.setOnClickPendingIntent(R.id.image_notification_photo,
                buildPendingIntent(editorIntentWithAction("action_create_photo"), 4));
        rv.setOnClickPendingIntent(R.id.image_notification_voice_recording,
                buildPendingIntent(editorIntentWithAction("action_create_voice_rec"), 5));
        return rv;
    }
}
