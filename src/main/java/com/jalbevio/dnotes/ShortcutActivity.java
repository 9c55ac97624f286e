/*
 * Returns, with RESULT_OK, the extras for a home-screen shortcut and finishes at once without
 * showing any UI. The shortcut starts EditorActivity with the action action_create_text and is
 * labelled with the text_note string and the text note icon.
 */
package com.jalbevio.dnotes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalbevio.bergnotes.beta.R;

/**
 * This activity is called when the shortcuts are added. Gathers the necessary data
 * and adds the shortcut
 */
public class ShortcutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent target = new Intent(this, EditorActivity.class);
        target.setAction("action_create_text");

        Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_shortcut_text_note);

        Intent result = new Intent();
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, target);
        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.text_note));
        result.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        setResult(RESULT_OK, result);
        finish();
    }

}
