package com.jalbevio.dnotes;

import android.support.v4.content.FileProvider;

import com.jalbevio.dnotes.fragments.MainRecyclerFragment;
import com.jalbevio.dnotes.utils.PrefsHelper;

import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

/** Each test is a new process: drops what the app and FileProvider keep in statics, which Robolectric carries over. */
public final class AppStatics {

    public static void reset() {
        ReflectionHelpers.setStaticField(PrefsHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(MainRecyclerFragment.class, "hasShownNotes", false);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }
}
