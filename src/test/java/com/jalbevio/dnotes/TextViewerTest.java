/*
 * Robolectric tests of the text viewer that a VIEW intent opens, each one running under the
 * AppStatics rule. Every test goes through view(), which writes a file to the app cache and
 * launches the viewer on it. The tests then check the shown file name and content, importing the
 * file into a new note through the editor, and a text size that persists to the next launch. They
 * also check that non-plain types and oversized text close the viewer, and that the custom text
 * colour reaches the file name only when enabled for titles.
 */
package com.jalbevio.dnotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.utils.PrefsHelper;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TextViewerTest {

    @Rule
    public final AppStatics appStatics = new AppStatics();


    /** What a file manager sends for a text file: VIEW with type text/plain. */
    private static TextViewerActivity view(String text, String type) throws Exception {
        // The file name is fixed, so each call overwrites the same cache file, and the name shown
        // in the header is always notes.txt.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        FileUtils.writeStringToFile(file, text, "UTF-8");
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type)
                .setClass(RuntimeEnvironment.getApplication(), TextViewerActivity.class);
        // setup() runs create, start and resume, so the returned activity has already read the
        // file, or already finished if it rejected it.
        return Robolectric.buildActivity(TextViewerActivity.class, intent).setup().get();
    }

    private static String shown(TextViewerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheFileAndImportsItAsANewNote() throws Exception {
        TextViewerActivity a = view("✓ milk\n◻bread", "text/plain");
        assertEquals("notes.txt", shown(a, R.id.text_external_filename));
        assertEquals("✓ milk\n◻bread", shown(a, R.id.text_external_content));

        // Import finishes the viewer and starts the editor, so the editor intent is taken from the
        // viewer's shadow.
        shadowOf(a).clickMenuItem(R.id.menu_external_import);
        assertTrue(a.isFinishing());
        Intent editor = shadowOf(a).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // Backing out of the editor saves the note. The check then expects the tick and its
        // following space to become [x] and the box to become [ ], so "✓ milk" is stored as
        // "[x]milk".
        Robolectric.buildActivity(EditorActivity.class, editor).setup().get().onBackPressed();
        List<Note> notes = NoteTableHelper.getAllNotes(false);
        assertEquals(1, notes.size());
        assertEquals("[x]milk\n[ ]bread", notes.get(0).getContent());
    }

    @Test
    public void textSizeIsChangedAndKeptForTheNextFile() throws Exception {
        TextViewerActivity a = view("text", "text/plain");
        shadowOf(a).clickMenuItem(R.id.menu_external_text_size);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.getCustomView().findViewById(R.id.seek_bar_range)).setProgress(10); // 10 + 10 sp
        // The positive button applies the size; the main looper is idled so any posted work runs
        // before the size is read.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 20 sp is converted to pixels with the device's display metrics, because getTextSize()
        // returns pixels; the tolerance absorbs float rounding.
        float twentySp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, a.getResources().getDisplayMetrics());
        assertEquals(twentySp, ((TextView) a.findViewById(R.id.text_external_content)).getTextSize(), 0.01f);

        // A second, separate activity shows the same size, so the size must be stored outside the
        // first activity.
        TextViewerActivity next = view("other", "text/plain");
        assertEquals(twentySp, ((TextView) next.findViewById(R.id.text_external_content)).getTextSize(), 0.01f);
    }

    @Test
    public void otherTypesAndTooLongTextCloseTheViewer() throws Exception {
        // Only text/plain is accepted; text/html makes the viewer finish at once.
        assertTrue(view("text", "text/html").isFinishing());

        StringBuilder tooLong = new StringBuilder();
        // A text of 200001 characters is expected to be rejected, both by finishing and by showing
        // the too-long toast.
        for (int i = 0; i < 200001; i++) {
            tooLong.append('a');
        }
        assertTrue(view(tooLong.toString(), "text/plain").isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_is_too_long), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customTextColourReachesTheFileNameOnlyWhenChosenForTitles() throws Exception {
        PrefsHelper prefs = PrefsHelper.getInstance(RuntimeEnvironment.getApplication());
        // The colour is stored before launching because the viewer reads preferences during setup.
        prefs.putInt("settings_text_color", 0xff112233);
        TextViewerActivity a = view("text", "text/plain");
        assertEquals(0xff112233, ((TextView) a.findViewById(R.id.text_external_content)).getCurrentTextColor());
        // With only the text colour set, the file name keeps a different colour.
        assertTrue(0xff112233 != ((TextView) a.findViewById(R.id.text_external_filename)).getCurrentTextColor());

        // Turning on the title flag makes the next launch colour the file name too.
        prefs.putBoolean("settings_change_title_text_color", true);
        a = view("text", "text/plain");
        assertEquals(0xff112233, ((TextView) a.findViewById(R.id.text_external_filename)).getCurrentTextColor());
    }
}
