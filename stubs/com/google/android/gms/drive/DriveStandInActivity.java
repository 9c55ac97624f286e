// Part of the Play services Drive stand-in (a cloud storage service, not rebuilt), in place of its
// create-file and open-file screens: for "create" it reports success at once (the builder already
// stored the file); for "open" it lists the files of the Drive folder and returns the DriveId of the
// one tapped under "response_drive_id". Needs an <activity> entry in the manifest.
package com.google.android.gms.drive;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

public class DriveStandInActivity extends Activity {
    private static final String EXTRA_OPEN = "open";

    static IntentSender intentSender(Context context, boolean open) {
        Intent intent = new Intent(context, DriveStandInActivity.class).putExtra(EXTRA_OPEN, open);
        return PendingIntent.getActivity(context, open ? 1 : 0, intent, PendingIntent.FLAG_IMMUTABLE).getIntentSender();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getIntent().getBooleanExtra(EXTRA_OPEN, false)) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        String[] listed = Drive.folder(this).list();
        final String[] files = listed == null ? new String[0] : listed;
        Arrays.sort(files);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, files));
        list.setOnItemClickListener((parent, view, position, id) -> {
            setResult(RESULT_OK, new Intent().putExtra("response_drive_id", new DriveId(files[position])));
            finish();
        });
        setContentView(list);
    }
}
