/*
 * Collects free-text feedback and a rating from a radio group, then passes them to an email app.
 * The send button checks the text field, and only a non-empty entry reaches sendFeedbackEmail.
 * That method builds the subject from the checked radio button and adds a device-details footer to
 * the body. A separate underlined label opens an external survey page through AppNavigator.
 */
package com.jalbevio.dnotes;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.utils.AppNavigator;

import java.util.Locale;

public class FeedbackActivity extends ActivityHost {

    /**
     * Bound once in setupViews; the click handlers, sendFeedbackEmail and buildEmailSubject read
     * them later, so none of them may run before onCreate.
     */
    private TextInputLayout layoutFeedback;
    private RadioGroup radioGroup;
    private EditText editFeedback;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    private void setupViews() {
        layoutFeedback = findViewById(R.id.layout_text_input_feedback);
        radioGroup = findViewById(R.id.radio_group_feedback);
        editFeedback = findViewById(R.id.edit_feedback);

        final Button sendButton = findViewById(R.id.button_send);
        sendButton.setOnClickListener(v -> {
            // Check edit text are populated
            final String feedback = editFeedback.getText().toString();
            if (feedback.isEmpty()) {
                // The blank-field error is shown only on API levels above Jelly Bean; on older
                // devices an empty entry is ignored without any message.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    layoutFeedback.setError(getString(R.string.input_field_blank));
                }
            } else {
                // Resets the error that an earlier empty attempt may have left, before handing off
                // to the mail app.
                layoutFeedback.setError("");
                sendFeedbackEmail();
            }
        });
        final TextView surveyText = findViewById(R.id.text_survey_feedback);
        // OR-ing in the underline flag keeps the label's existing paint flags and adds the
        // underline so it reads as a link.
        surveyText.setPaintFlags(surveyText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        surveyText.setOnClickListener(v -> AppNavigator.openUrl(
                        "https://forms.example/feedback-survey"));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back key.
        onBackPressed();
        return true;
    }

    private void sendFeedbackEmail() {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail addresses;
        // the body is the typed text followed by the device footer.
        final Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "support@mail.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT, buildEmailSubject());
        intent.putExtra(Intent.EXTRA_TEXT, editFeedback.getText().toString()
                + buildDeviceInfo());
        startActivity(Intent.createChooser(intent,
                getString(R.string.about_report_intent_title)));
        // The hint changes as soon as the chooser is launched, whether or not the mail is actually
        // sent.
        layoutFeedback.setHint(getString(R.string.thank_you_for_your_feedback));
    }

    private String buildEmailSubject() {
        // With no button checked the id is -1, findViewById returns null and indexOfChild gives
        // -1, so the default label is used. Labels follow child order, so reordering the buttons
        // in the layout changes which label each one produces.
        final int id = radioGroup.getCheckedRadioButtonId();
        final RadioButton checkedButton = radioGroup.findViewById(id);
        final int indexOfChild = radioGroup.indexOfChild(checkedButton);
        String label;
        switch (indexOfChild) {
            case 0:
                label = "Bug";
                break;
            case 1:
                label = "Good";
                break;
            default:
                label = "Love it";
                break;
        }
        // For example, with the first button checked the subject is the app name, two spaces, then
        // "[Feedback] - Bug".
        return getString(R.string.app_name)
                + "  "
                + "[Feedback]"
                + " - "
                + label;
    }

    private String buildDeviceInfo() {
        // The run of blank lines separates the user's text from a dashed footer listing SDK level,
        // app version, manufacturer, model and the default locale's language, one per line.
        return "\n\n\n\n\n"
                + "----------------"
                + "\nSDK Version: "
                + Build.VERSION.SDK_INT
                + "\nApp Version: "
                + "2.1.19-beta"
                + "\nManufacturer: "
                + Build.MANUFACTURER
                + "\nModel: "
                + Build.MODEL
                + "\nLanguage: "
                + Locale.getDefault().getLanguage()
                + "\n";
    }
}
