/*
 * Base for the app's activities: onCreate loads the preferences helper, applies the saved theme,
 * inflates the layout that the subclass names in getLayoutId and installs its toolbar as the
 * action bar with an up arrow. It also offers title setters, a flag that turns finish() into a
 * please-wait toast, and Firebase Analytics logging that is created lazily.
 */
package com.jalbevio.dnotes;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.PrefsHelper;
import com.jalbevio.dnotes.utils.ThemeHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Helper for activities
 * Manage toolbar and firebase
 */
public abstract class ActivityHost extends AppCompatActivity {

    private static final String TAG = "v";
    /**
     * Set in onCreate, so subclasses may read it only after calling super.onCreate.
     */
    protected PrefsHelper prefs;
    /**
     * Action bar
     */
    private Toolbar toolbar;
    /**
     * Firebase
     */
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Set whether the activity can be closed
     */
    private boolean finishAllowed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate()");

        prefs = PrefsHelper.getInstance(this);
        // The theme must be set before setContentView to affect the inflated views.
        setTheme(new ThemeHelper(this, TAG).getCurrentTheme());
        setContentView(getLayoutId());
        // Must follow setContentView, since the toolbar view exists only after inflation.
        initToolbar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Called inside super.onCreate, before a subclass's own onCreate body runs.
     */
    protected abstract int getLayoutId();

    /**
     * Set the activity toolbar to the new instance
     */
    private void initToolbar() {
        Logger.debug(TAG, "initToolbar()");

        // The layout from getLayoutId must contain a view with the id toolbar.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Get the activity toolbar
     */
    public Toolbar getToolbar() {
        // If the toolbar is still null, looks it up again and re-registers it as the action bar.
        if (toolbar != null) {
            return toolbar;
        }
        initToolbar();
        return toolbar;
    }

    public void setToolbarTitle(String title) {
        // The title setters do nothing while no toolbar or action bar exists.
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    public void setToolbarTitleRes(int title) {
        if (toolbar != null) {
            toolbar.setTitle(title);
        }
    }

    public void setActionBarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    protected void setFinishAllowed(boolean isAllowed) {
        this.finishAllowed = isAllowed;
    }

    @Override
    public void finish() {
        // While finishing is blocked, every finish() call, including calls from subclasses, leaves
        // the activity open and only shows the toast.
        if (finishAllowed) {
            super.finish();
        } else {
            es.dmoral.toasty.Toasty.normal(this, getString(R.string.please_wait)).show();
        }
    }

    public void logFirebaseEvent(String name, String id, String category) {
        Logger.debug(TAG, "logFirebaseEvent()");

        initFirebaseAnalytics();
        Logger.info(TAG, "Event name: " + name);

        Bundle bundle = new Bundle();
        // Logged as SELECT_CONTENT with name as ITEM_NAME, id as CONTENT_TYPE and category as
        // ITEM_CATEGORY.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Create new instance if not already created
     */
    public void initFirebaseAnalytics() {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
    }

}
