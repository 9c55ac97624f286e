/*
 * Read-only viewer for plain text received through a VIEW intent. onCreate first runs
 * handleIntent, which reads the whole content URI into textContent and keeps its last path segment
 * as fileName; any failure closes the activity before the views are filled. populateViews then
 * shows both strings with the app typeface and the saved size and colour. The menu can open the
 * text in EditorActivity as a new note, which closes this viewer, or change the text size, which
 * is stored under the same preference key that populateViews reads.
 */
package com.jalbevio.dnotes;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.model.SettingItem;
import com.jalbevio.dnotes.utils.CheckboxUtils;
import com.jalbevio.dnotes.utils.FileUtils;
import com.jalbevio.dnotes.utils.IntentUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.MenuTinter;
import com.jalbevio.dnotes.utils.NoOpHooks;
import com.jalbevio.dnotes.utils.ThemeHelper;
import com.jalbevio.dnotes.utils.TypefaceManager;
import com.jalbevio.dnotes.utils.dialogs.SeekBarDialog;

import java.io.InputStream;

public class TextViewerActivity extends ActivityHost {

	private static final String TAG = TextViewerActivity.class.getSimpleName();
	private TextView contentView;
	private String textContent = "";
	private String fileName = "";

	@Override
	protected int getLayoutId() {
		return R.layout.activity_text_viewer;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate()");
		
		// super.onCreate has already inflated the layout; returning here skips populateViews, so
		// contentView stays unset.
		if (!handleIntent()) {
			finish();
			return;
		}

		// The action bar title is left blank because the file name is shown in its own view.
		setActionBarTitle("");
		
		populateViews();
	}

	/**
	 * Fill the UI with the file name and content read from the intent
	 */
	private void populateViews() {
		final TextView filenameView = findViewById(R.id.text_external_filename);
		contentView = findViewById(R.id.text_external_content);

		filenameView.setText(fileName);
		contentView.setText(textContent);

		Typeface typeface = new TypefaceManager().getTypeface();
		filenameView.setTypeface(typeface , Typeface.BOLD);
		contentView.setTypeface(typeface , Typeface.NORMAL);
		// Uses the stored size, or the integer resource default when no size has been saved yet.
		applyTextSize(prefs.getInt("external_text_viewer_text_size", getResources().getInteger(R.integer.default_external_content_text_size)));

		applyTextColor();
	}

	/**
	 * Apply text color to views
	 */
	private void applyTextColor() {
		int savedColor = prefs.getInt("settings_text_color", -1);
		// -1 means no colour has been saved, so the theme's colours stay; the title is recoloured
		// only when its own setting is also on.
		if (savedColor != -1) {
			contentView.setTextColor(savedColor);
			contentView.setLinkTextColor(savedColor);
			if (prefs.getBoolean("settings_change_title_text_color", false)) {
				TextView filenameView = findViewById(R.id.text_external_filename);
				filenameView.setTextColor(savedColor);
				filenameView.setHintTextColor(savedColor);
				filenameView.setLinkTextColor(savedColor);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_external_intent, menu);

		int menuColor;
		if (ThemeHelper.isLightTheme()) {
			Logger.info(TAG, "Tinting toolbar icons grey");
			menuColor = R.color.toolbar_icon_color_LT;
		} else {
			Logger.info(TAG, "Tinting toolbar icons white");
			menuColor = android.R.color.white;
		}
		int tintColor = ContextCompat.getColor(this, menuColor);
		MenuTinter.tintMenu(menu, tintColor);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_external_import:
				importNote();
				break;
			case R.id.menu_external_text_size:
				showTextSizeDialog();
				break;
		}
		return true;
	}

	@SuppressLint("DefaultLocale")
	private boolean handleIntent() {
		Logger.debug(TAG, "handleIntent()");

		// Both the VIEW action and the text/plain type are required; any other intent closes the
		// activity.
		if (!IntentUtils.hasAction(getIntent(), Intent.ACTION_VIEW) || !IntentUtils.hasType(getIntent(), "text/plain")) {
			return false;
		}

		NoOpHooks.configureIntent(getIntent(), TAG);

		InputStream inputStream;
		Uri uri = getIntent().getData();
		if (uri == null) {
			return false;
		} else {
			// Opening, reading and the length check all sit inside the try, so any exception is
			// logged at debug level and closes the activity.
			try {
				inputStream = getContentResolver().openInputStream(uri);
				textContent = FileUtils.readText(inputStream, true);
				fileName = uri.getLastPathSegment();
				checkInputLength();
				return true;
			} catch (Exception ex) {
				Logger.debug(TAG, "Exception handling file intent by reading data from URI", ex);
				return false;
			}
		}
	}

	@SuppressLint("DefaultLocale")
	private void checkInputLength() {
		// For example, 200000 characters pass, while 200001 shows the too-long toast and calls
		// finish.
		final int MAX_STRING_SIZE = 200000;
		int len = textContent.length();
		Logger.info(TAG, "Input characters: " + len);
		if (len > MAX_STRING_SIZE) {
			es.dmoral.toasty.Toasty.error(this, getString(R.string.text_is_too_long), Toast.LENGTH_SHORT).show();
			finish();
			Logger.error(TAG, String.format("Input characters limit(%d) exceeded: %d", MAX_STRING_SIZE, len));
		}
	}

	private void importNote() {
		Logger.debug(TAG, "onImportClick()");
		Note note = new Note();
		// The text goes through CheckboxUtils.toMarkers before it becomes the new note's content;
		// the note is otherwise left at its defaults.
		note.setContent(CheckboxUtils.toMarkers(textContent));
		startEditorActivity(note);
	}

	private void startEditorActivity(final Note note) {
		Intent openEditor = new Intent(TextViewerActivity.this, EditorActivity.class);
		// NO_HISTORY keeps the editor out of the back stack once the user leaves it.
		openEditor.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		Bundle bundle = new Bundle();
		// The editor must read the note under this same key.
		bundle.putParcelable("key_dnote_parcel", note);
		openEditor.putExtras(bundle);
		startActivity(openEditor);
		finish(); // Finishes self
	}

	private void showTextSizeDialog() {
		final int fontSize = prefs.getInt("external_text_viewer_text_size", getResources().getInteger(R.integer.default_external_content_text_size));
		final SettingItem settingItem = new SettingItem(SettingItem.SettingType.NOTE_TEXT_SIZE, fontSize, ContextCompat.getDrawable(this, R.drawable.ic_format_size_white_24), getString(R.string.settings_text_size), -1);
		settingItem.setChecked(false);
		settingItem.setEnabled(true);
		// The chosen size is saved under the viewer's key and applied at once.
		final SeekBarDialog dialog = new SeekBarDialog(this, settingItem, result -> {
            prefs.putInt("external_text_viewer_text_size", result);
            applyTextSize(result);
        });
		dialog.show();
	}

	private void applyTextSize(final int size) {
		// Only the content view is resized. The value is in scaled pixels, so 18 means 18sp, and
		// contentView must already have been set by populateViews.
		contentView.setTextSize(size);
	}

}
