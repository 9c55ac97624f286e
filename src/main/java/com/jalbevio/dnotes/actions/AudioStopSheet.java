/*
 * Shows a timer sheet while a voice recording runs and tells the host when recording starts and
 * when it stops. initialize must run first: it stores the callback and the note that onResume and
 * bindContent use, then shows the sheet. onResume reports the start and starts the chronometer one
 * second later. The stop is reported once, from whichever comes first, the play button or any
 * dismissal.
 */
package com.jalbevio.dnotes.actions;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Chronometer;
import android.widget.ImageView;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.ActivityHost;
import com.jalbevio.dnotes.model.Note;

public class AudioStopSheet extends ResponsiveSheet {
    private static final String TAG = "e";

    private AudioStopCallback callback;
    private Note note;

    private Chronometer chronometer;
    private ImageView playButton;
    /**
     * Never set back to false, so once the stop is reported this instance reports no further
     * starts or stops.
     */
    private boolean stopped = false;

    @Override
    public void onResume() {
        super.onResume();

        // Once stopped, recording does not restart. Otherwise the play button is unclickable for
        // 1000 ms, after which the chronometer starts. onRecordingStarted is called at once, not
        // after the delay.
        if (!stopped) {
            playButton.setClickable(false);
            // While not cancelable, back and outside taps cannot dismiss the sheet, so onDismiss
            // cannot stop the recording during the one-second delay.
            setCancelable(false);
            new Handler().postDelayed(() -> {
                chronometer.start();
                playButton.setClickable(true);
                setCancelable(true);
            }, 1000);
            callback.onRecordingStarted();
        }
    }

    @Override
    public void bindContent(Dialog dialog) {
        playButton = dialog.findViewById(R.id.image_audio_stop_playing);
        playButton.setOnClickListener((view) -> {
            // Stop is reported before the dismiss, so onDismiss's later stopRecording call finds
            // stopped set and does nothing.
            stopRecording();

            chronometer.stop();

            dismissAllowingStateLoss();
        });

        chronometer = dialog.findViewById(R.id.chronometer_audio_stop);
        // Uses note from initialize; bindContent reads it, so initialize must have run.
        chronometer.setTextColor(note.getVisibleColor());
    }

    public void initialize(ActivityHost activityHost, Note note, BaseSheet.SheetCallback callback) {
        // Throws ClassCastException if the host's callback does not implement AudioStopCallback.
        this.callback = (AudioStopCallback) callback;
        this.note = note;

        show(activityHost.getSupportFragmentManager(), TAG);
    }

    /**
     * The stopped flag makes this idempotent. onRecordingStopped fires once, whether stopping comes
     * from the button or from onDismiss.
     */
    public void stopRecording() {
        if (!stopped) {
            stopped = true;
            callback.onRecordingStopped();
        }
    }

    @Override
    protected String getTitle() {
        return getString(R.string.menu_voice_recording);
    }

    @Override
    protected int getTitleColor() {
        // Zero makes BaseSheet.bindTitle keep the layout's own title color.
        return 0;
    }

    @Override
    protected boolean isTitleBold() {
        return true;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.sheet_audio_stop_playing;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Runs before super.onDismiss so a swipe or back press also ends the recording.
        stopRecording();

        super.onDismiss(dialogInterface);
    }

    public interface AudioStopCallback extends BaseSheet.SheetCallback {
        void onRecordingStarted();

        void onRecordingStopped();
    }
}
