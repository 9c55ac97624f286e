/*
 * Exports one note to a file in a given folder as plain text or as JSON. show() builds the dialog
 * and setupViews binds the name field, the folder label and the type radio group. On OK the file
 * name comes from the typed text or the hint, and the checked radio button picks exportTxt or
 * exportJson. Each export creates the file if needed, writes it, reports the outcome with a toast
 * and, on success, offers to open the file through a chooser.
 */
package com.jalbevio.dnotes.utils.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.db.JsonHelper;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.utils.CheckboxUtils;
import com.jalbevio.dnotes.utils.FileUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.UriUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ExportDialog {

    /** Log tag */
    private static final String TAG = "h";

    /** Context */
    private final Context context;

    /** Parent Note */
    private final Note note;

    /** Folder path */
    private final String folderPath;

    /** Radio button group (1) */
    private RadioGroup typeGroup;

    /** EditText (1) */
    private EditText fileNameInput;

    /** File name (for use in confirm method) */
    private String fileName;


    /* Public constructor */
    public ExportDialog(Context context, Note note, String folderPath){
        this.context = context;
        this.note = note;
        this.folderPath = folderPath;
    }


    /**
     * Binds fileNameInput and typeGroup, which the OK handler reads; runs after build() because
     * the custom view exists only then.
     */
    private void setupViews(MaterialDialog dialog){

        View view = dialog.getCustomView();

        if (view != null) {

            /* Edittext file name input */
            fileNameInput = view.findViewById(R.id.edit_export_filename);
            // An untitled note gets a timestamp hint and an empty field; a titled note gets its
            // title as editable text and no hint.
            if (note.getTitle().isEmpty()) {
                fileNameInput.setHint(defaultFileName());
            } else {
                fileNameInput.setText(note.getTitle());
            }

            /* Monitor title typing - set default hint when empty */
            fileNameInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    /* Reset hint if empty */
                    if (s.toString().isEmpty()) {
                        fileNameInput.setHint(defaultFileName());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            /* Set destination folder path */
            TextView pathText = view.findViewById(R.id.text_file_location_export);
            // Only shown to the user; the export methods use the folderPath field, not this label.
            pathText.setText(folderPath);
            
            /* Radio button export group */
            typeGroup = view.findViewById(R.id.radio_group_export_type);
        }
    }


    private void openFile(File file){

        // A provider URI is used rather than the raw file path, and the read grant below lets the
        // chosen app open it.
        Uri uri = UriUtils.toProviderUri(file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // needed for content:// urls
        intent.setDataAndType(uri, "text/plain");

        try {
            // Wrapped in a chooser; if no app can view text, the failure is only logged and the
            // file stays saved.
            context.startActivity(Intent.createChooser(intent,
                context.getResources().getString(R.string.md_open)));
        } catch (ActivityNotFoundException e) {
            Logger.error(TAG, "ActivityNotFoundException viewing exported file", e);
        }
    }


    /**
     * Build text content for export
     */
    private String buildTextContent(){

        Note note = new Note(this.note);
        /* Convert checklists to a plain text form */
        if (note.getChecklist() == 1){
            // Changes only the copy, so the caller's Note keeps its markers.
            note.setContent(CheckboxUtils.toSymbols(note.getContent()));
        }

        /* Build content string */
        if (!note.getTitle().isEmpty()) {
            // Title and content are joined by a line holding "--"; e.g. title "Groceries" and
            // content "milk" give "Groceries\n--\nmilk".
            return note.getTitle() + "\n--\n" + note.getContent();
        } else {
            // Without a title the content is written alone, with no separator line.
            return note.getContent();
        }
    }


    /**
     * Write this note to SD card as txt file format
     */
    private void exportTxt(){
        Logger.debug(TAG, "createTxtFile()");

        try {
            // The name gets ".txt" appended; an existing file of that name is reused instead of
            // created.
            File path = new File(folderPath, fileName + ".txt");
            if (!path.exists()){
                //noinspection ResultOfMethodCallIgnored
                path.createNewFile();
            }

            Logger.info(TAG, "Folder location: " + folderPath);

            /* Write to file */
            boolean success = FileUtils.writeToFile(path, buildTextContent());

            // On a failed write only a warning is shown, and the file is not opened.
            if (!success){
                es.dmoral.toasty.Toasty.warning(context, context.getString(R.string.error)).show();
                return;
            }

            // The toast names the folder, not the full file name.
            es.dmoral.toasty.Toasty.success(context, context.getString(R.string.saved_at) + "\n" + folderPath, Toast.LENGTH_LONG).show();
            Logger.info(TAG, "Note successfully exported to txt file");

            /* Open file */
            openFile(path);

        /* Catch exceptions */
        } catch (IOException e) {
            Logger.error(TAG, "IOException exporting to text file", e);
            es.dmoral.toasty.Toasty.warning(context, context.getString(R.string.error)).show();
        }
    }


    /**
     * Write this note to SD card in JSON format
     */
    private void exportJson(){
        Logger.debug(TAG, "createJsonFile()");

        try {
            // The path is built from folderPath and fileName in the same way as in exportTxt.
            File path = new File(folderPath, fileName + ".txt");
            if (!path.exists()){
                //noinspection ResultOfMethodCallIgnored
                path.createNewFile();
            }

            Logger.info(TAG, "Folder location: " + folderPath);

            /* Write to file */
            JsonHelper jsonHelper = new JsonHelper();
            // The JSON comes from JsonHelper keyed by the note id rather than from the fields of
            // this note object.
            boolean success = FileUtils.writeToFile(path, jsonHelper.createJsonForNote(note.getId()));

            if (!success){
                es.dmoral.toasty.Toasty.warning(context, context.getString(R.string.error)).show();
                return;
            }

            es.dmoral.toasty.Toasty.success(context, context.getString(R.string.saved_at) + "\n" + folderPath, Toast.LENGTH_LONG).show();
            Logger.info(TAG, "Note successfully exported to JSON file");

            /* Open file */
            openFile(path);

        /* Catch exceptions */
        } catch (IOException e) {
            Logger.error(TAG, "IOException exporting to JSON file", e);
            es.dmoral.toasty.Toasty.warning(context, context.getString(R.string.error)).show();
        }
    }


    /**
     * Set default file name for export - current timestamp
     * @return Date format string for export file name
     */
    private String defaultFileName(){
        // Dashes and an underscore separate the parts, so the name has no colons or spaces; digits
        // follow the default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
        return "DNotes_" + formatter.format(System.currentTimeMillis());
    }


    /* Build and show dialog */
    public void show(){
        Logger.debug(TAG, "showExportDialog()");

        /* --Build dialog-- */
        MaterialDialog dialog = new MaterialDialog.Builder(context)
                .title(R.string.md_export)
                .customView(R.layout.md_export_note, true)
                .positiveText(R.string.md_export)
                .negativeText(R.string.md_cancel)
                .onPositive((materialDialog, which) -> {
                    Logger.info(TAG, "Dialog onClick()");

                    // Read before the export runs; the value is matched against the two radio
                    // button ids below.
                    int id = typeGroup.getCheckedRadioButtonId();

                    /*-- File name --*/
                    fileName = fileNameInput.getText().toString().isEmpty() ?
                            fileNameInput.getHint().toString() : // use default hint
                            fileNameInput.getText().toString(); // use user input

                    /*-- File type radio button --*/
                    switch (id) {

                        case R.id.rad_button_export_txt:
                            Logger.info(TAG, "Export txt radio button checked");
                            exportTxt();
                            break;

                        case R.id.rad_button_export_json:
                            Logger.info(TAG, "Export json radio button checked");
                            exportJson();
                            break;

                        default:
                            // Any other id, such as -1 when no button is checked, throws instead
                            // of exporting.
                            throw new IllegalStateException("Exception unknown checked radio button with ID: " + id);
                    }
                })
                .build();

        /* Configure views */
        setupViews(dialog);

        /* Show dialog */
        dialog.show();
    }
}
