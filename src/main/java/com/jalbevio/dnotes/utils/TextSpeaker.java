/*
 * Reads a note's title and content aloud with the platform text-to-speech engine. start stores the
 * context and note, strips checklist markers, and creates the engine with this object as its init
 * listener. The engine later calls onInit, which picks a language and then calls speakText, so
 * speech begins only after that asynchronous setup. shutDown stops and releases the engine.
 */
package com.jalbevio.dnotes.utils;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.model.Note;

import java.util.Locale;

/**
 * A text-speaker implementation
 */

public class TextSpeaker implements TextToSpeech.OnInitListener {

    private static final String TAG = "aa";

    private TextToSpeech textToSpeech;
    private Context context;
    private Note note = new Note();

    private void speakText(){
        Logger.info(TAG, "speakOut()");

        // Title and content are joined with no separator between them.
        String text = note.getTitle()+note.getContent();

        Logger.debug(TAG, "Number of chars: " + text.length());

        // 3999 is used only up to API 18; newer versions ask the engine for its limit. The check
        // is strictly less-than, so text of exactly the limit length shows the too-long toast
        // instead of being spoken.
        int maxInputLength = 3999;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            maxInputLength = TextToSpeech.getMaxSpeechInputLength();
        }

        if(text.length() < maxInputLength) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // QUEUE_FLUSH drops anything this engine still had queued before speaking.
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
            } else {
                //noinspection deprecation
                textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        } else{
            es.dmoral.toasty.Toasty.error(context, context.getString(R.string.text_is_too_long), Toast.LENGTH_SHORT).show();
        }
    }

    public void shutDown() {

        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
    }

    public void start(Context context, Note note) {
        this.context = context;
        this.note = note;

        // The stripped content is written back into the passed note object itself, so the caller's
        // note loses its markers too.
        if (this.note.getChecklist() ==1) { // Strip checkboxes markers from text before speaking
            this.note.setContent(CheckboxUtils.stripMarkers(this.note.getContent()));
        }

        //Let's initialise text to speech here!
        textToSpeech = new TextToSpeech(context, this);
    }

    /**
     * Check if the engine is speaking
     *
     * @return true if is speaking, false otherwise
     */
    public boolean isSpeaking() {
        return textToSpeech != null && textToSpeech.isSpeaking();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onInit(int status) {
        Logger.info(TAG, "onInit()");
        if (status == TextToSpeech.SUCCESS) {

            int result = textToSpeech.setLanguage(Locale.getDefault());

            Logger.debug(TAG, "Locale: " + Locale.getDefault());

            // When the default locale lacks data or support, the engine is switched to UK English
            // and speaking still goes ahead.
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Logger.warning(TAG, "This Language is not supported");
                // Default to english if the language is not supported
                textToSpeech.setLanguage(Locale.UK);
            }

            this.speakText();
        } else {
            Logger.warning(TAG, "Initialization Failed");
        }
    }
}
