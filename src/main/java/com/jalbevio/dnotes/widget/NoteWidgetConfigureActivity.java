/*
 * Lets the user choose which note a home-screen widget shows, and adjust the widget's text size
 * and background opacity. onCreate reads the widget id from the launching intent, leaves the
 * result as cancelled, and starts a CursorLoader over unlocked, non-trashed notes. Search text
 * restarts that loader with LIKE filters, and the results feed a RecyclerView. Tapping a note
 * re-queries its id, stores it in preferences under appwidget_id_<widgetId>, renders the widget
 * through NoteWidgetProvider and returns RESULT_OK. The static preference helpers are shared with
 * NoteWidgetProvider, which reads and deletes the same key.
 */
package com.jalbevio.dnotes.widget;

import android.app.LoaderManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.ActivityHost;
import com.jalbevio.dnotes.adapter.NoteListAdapter;
import com.jalbevio.dnotes.click.ItemClickSupport;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.model.SettingItem;
import com.jalbevio.dnotes.utils.AppNavigator;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.PrefsHelper;
import com.jalbevio.dnotes.utils.dialogs.SeekBarDialog;

public class NoteWidgetConfigureActivity
extends ActivityHost
implements LoaderManager.LoaderCallbacks {
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent supplies a widget id; onCreate
     * finishes the activity if it does not.
     */
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private LinearLayout emptyLayout;
    private RecyclerView recyclerView;
    private NoteListAdapter adapter;

    /**
     * Returns the stored note id string for a widget, or "1" when none was saved, so an
     * unconfigured widget still gets an id to parse.
     */
    public static String getNoteIdPref(Context context, int appWidgetId) {
        Logger.verbose("NoteWidgetConfigureAct", "getNoteIdPref()");

        PrefsHelper pref = PrefsHelper.getInstance(context);
        String noteId = pref.getString("appwidget_id_" + appWidgetId, null);
        if (noteId != null) {
            Logger.debug("NoteWidgetConfigureAct", "Title string is not null: " + noteId);
            return noteId;
        } else {
            Logger.debug("NoteWidgetConfigureAct", "Title string is null, initializing to 1");
            return "1";
        }
    }

    private static void saveNoteIdPref(Context context, int appWidgetId, String noteId) {
        Logger.verbose("NoteWidgetConfigureAct", "saveIdPref()");
        Logger.debug("NoteWidgetConfigureAct", "Saving string: " + noteId);
        // The key format must match getNoteIdPref and deleteNoteIdPref: appwidget_id_ followed by
        // the widget id, e.g. appwidget_id_42.
        PrefsHelper.getInstance(context).putString("appwidget_id_" + appWidgetId, noteId);
    }

    private void runWithProgress(SettingItem item, String key) {
        // Each progress value the dialog reports is written under the given key, and all widgets
        // are refreshed for every report.
        new SeekBarDialog(this, item, progress -> {
            Logger.verbose("NoteWidgetConfigureAct", "onProgressUpdate()");
            Logger.debug("NoteWidgetConfigureAct", "Progress value received: " + progress);
            prefs.putInt(key, progress);
            AppNavigator.updateWidgets(this);
        }).show();
    }

    public static void deleteNoteIdPref(Context context, int appWidgetId) {
        Logger.verbose("NoteWidgetConfigureAct", "deleteNoteIdPref()");
        // NoteWidgetProvider.onDeleted calls this so that a removed widget leaves no stale key.
        PrefsHelper.getInstance(context).remove("appwidget_id_" + appWidgetId);
    }

    private void setupViews(){
        emptyLayout = findViewById(R.id.layout_widget_empty_search);
        // emptyLayout must be found before the loader delivers data, because onCursorLoaded
        // toggles its visibility.
        setupRecyclerView();
        setupSearchView();
    }

    private void setupRecyclerView() {
        // Starts with no cursor; onCursorLoaded swaps one in when the loader finishes.
        adapter = new NoteListAdapter(this, null);

        // View references
        recyclerView = findViewById(R.id.recyclerview_widget);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        
        // On click event
        ItemClickSupport.getOrCreate(recyclerView).setOnItemClickListener((parent, position, view) -> {
            // A tap records the creation event first, then resolves the tapped row to a note id.
            logFirebaseEvent(
                "NWCA_widget_created",
                "item_created",
                "NoteWidgetConfigureAct"
            );
            
            // Get cursor
            String whereClause = "_id = " + recyclerView.getChildItemId(view);
            // getChildItemId gives the adapter's item id for the tapped view, which is matched
            // against _id to confirm that the note can be read.
            Cursor cursor = getContentResolver().query(NotesContentProvider.NOTES_URI,
                    NoteTableHelper.noteColumns,
                    whereClause, 
                    null, 
                    null);
            
            // Get note ID
            int noteId = -1;
            // noteId stays -1 if the cursor is null or empty, or if reading it throws
            // SQLException, and in that case nothing is saved.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()){
                        noteId = cursor.getInt(cursor.getColumnIndex("_id"));
                    }
                } catch(SQLException e){
                    Logger.error("NoteWidgetConfigureAct", "SQLException querying database for widget note", e);
                } finally {
                    // Closing the cursor in finally releases it on both success and failure.
                    cursor.close();
                }
            }
            
            // Save reference to widget
            if (noteId != -1) {
                Logger.debug("NoteWidgetConfigureAct", "Valid note ID retrieved from db: " + noteId);
                // The id must be saved before updateWidget, because updateWidget reads it back
                // from preferences through getNoteIdPref.
                saveNoteIdPref(this, widgetId, String.valueOf(noteId));
                
                // Update widget immediately
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                // A fresh provider instance is enough because updateWidget takes the context and
                // manager as arguments and loads its settings on first use.
                NoteWidgetProvider noteWidgetProvider = new NoteWidgetProvider();
                noteWidgetProvider.updateWidget(this, appWidgetManager, widgetId);
                
                // Return result
                Intent resultValue = new Intent();
                // The widget host expects the same widget id echoed back with RESULT_OK before it
                // keeps the widget.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultValue);
            }
            // finish runs on every tap; if no id was found, the earlier RESULT_CANCELED stands and
            // the host does not add the widget.
            finish();
        });
    }

    private void setupSearchView(){
        FloatingSearchView searchView = findViewById(R.id.floating_search_view_widget);
        searchView.setOnQueryChangeListener((oldQuery, newQuery) -> {
            Logger.debug("NoteWidgetConfigureAct", "oldQuery: " + oldQuery);
            Logger.debug("NoteWidgetConfigureAct", "newQuery: " + newQuery);

            Bundle data = new Bundle();
            // 615 is the marker that onCreateLoader checks before applying the search clause, so
            // both places must use the same value.
            data.putInt("key_note_search_filter", 615);
            data.putString("key_note_search_arguments", newQuery);
            // restartLoader replaces loader 0 with one built by onCreateLoader from this bundle.
            // An empty query gives the pattern %%, which matches any non-null content or title.
            getLoaderManager().restartLoader(0, data, this);
        });

        searchView.setOnMenuItemClickListener(item -> {
            String eventName;
            // Only the two known menu items reach the event logging below; any other id returns
            // early.
            switch (item.getItemId()){
                case R.id.menu_widget_font_size:
                    // The current value comes from the same preference key the dialog writes, and
                    // falls back to the integer resource default.
                    SettingItem itemFontSize =
                            new SettingItem(SettingItem.SettingType.WIDGET_TEXT_SIZE,
                                    prefs.getInt("settings_widget_text_size",
                                            getResources().getInteger(R.integer.default_widget_text_size)),
                                    ContextCompat.getDrawable(this, R.drawable.ic_format_size_white_24),
                                    getString(R.string.settings_text_size),
                                    -1);
                    runWithProgress(itemFontSize, "settings_widget_text_size");
                    eventName = "NWCA_widget_font_size";
                    break;
                case R.id.menu_widget_opacity:
                    SettingItem itemOpacity =
                            new SettingItem(SettingItem.SettingType.WIDGET_BACKGROUND_OPACITY,
                                    prefs.getInt("settings_widget_background_opacity_1",
                                            getResources().getInteger(R.integer.default_widget_background_opacity)),
                                    ContextCompat.getDrawable(this, R.drawable.ic_opacity_white_48),
                                    getString(R.string.settings_widget_background_opacity),
                                    -1);
                    itemOpacity.setStep(5);
                    // This key matches the one NoteWidgetProvider.loadSettings reads, so the value
                    // reaches rendered widgets.
                    runWithProgress(itemOpacity, "settings_widget_background_opacity_1");
                    eventName = "NWCA_widget_opacity";
                    break;
                default:
                    return;
            }
            logFirebaseEvent(
                    eventName,
                    "settings_menu_item",
                    "NoteWidgetConfigureAct"
            );
        });
    }

    /**
     * Swaps the new cursor into the adapter and shows the empty-search layout when the cursor has
     * zero rows, e.g. for a query that matches nothing. A null cursor leaves the list unchanged.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            Logger.debug("NoteWidgetConfigureAct", "Note count: " + data.getCount());
            adapter.swapCursor(data);
            adapter.notifyDataSetChanged();
            emptyLayout.setVisibility(data.getCount() == 0 ? View.VISIBLE : View.GONE);
        } else {
            Logger.warning("NoteWidgetConfigureAct", "Cursor is null in onLoadFinished()");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_widget_configure;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Default result is cancelled
        setResult(RESULT_CANCELED);

        // Get ID for current widget
        Bundle extras = getIntent().getExtras();
        // Without extras the id stays invalid and the activity closes just below.
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        // Close if ID is invalid
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Returning straight after finish means no views or loader are set up for an invalid
            // id.
            finish();
            return;
        }

        // Set up views and initialise cursor loader
        setupViews();
        // Loader id 0 with null args gives the unfiltered list; setupSearchView restarts the same
        // id 0 with search args.
        getLoaderManager().initLoader(0, null, this);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Logger.verbose("NoteWidgetConfigureAct", "onCreateLoader()");
        // An empty selection marks that no search clause was set; it is replaced with the base
        // filter further down.
        String selection = "";
        String[] selectionArgs = null;

        // Filter by search term
        if (args != null) {
            try {
                // Both LIKE branches repeat the locked and trash conditions, so search results
                // exclude locked and trashed notes just as the base filter does.
                if (args.containsKey("key_note_search_filter")
                        && args.getInt("key_note_search_filter") == 615) {
                    selection = "(is_locked = 0 AND is_trash = 0 AND content like ?) OR (is_locked = 0 AND is_trash = 0 AND title LIKE ?)";

                    if (args.containsKey("key_note_search_arguments")) {
                        // The same wrapped term fills both placeholders; e.g. "milk" becomes
                        // %milk% for content and for title.
                        selectionArgs = new String[]{
                                "%" + args.getString("key_note_search_arguments") + "%",
                                "%" + args.getString("key_note_search_arguments") + "%"
                        };
                    } else {
                        Logger.warning("NoteWidgetConfigureAct",
                                "Bundle does not contain an item with key: key_note_search_arguments");
                    }

                    selection = "(is_locked = 0 AND is_trash = 0 AND content like ?) OR (is_locked = 0 AND is_trash = 0 AND title LIKE ?)";
                }
            } catch (NullPointerException e) {
                Logger.error("NoteWidgetConfigureAct", "NullPointerException accessing bundle object for search data", e);
                selectionArgs = null;
            }
        }

        // This branch is reached when there are no args, or when the args lack the 615 marker.
        if (selection.isEmpty()) {
            selection = "is_locked = 0 AND is_trash = 0";
        }

        Logger.debug("NoteWidgetConfigureAct", "Selection: " + selection);
        // A null projection and a null sort order leave the column set and the ordering to the
        // provider's defaults.
        return new CursorLoader(this,
                NotesContentProvider.NOTES_URI,
                null,
                selection,
                selectionArgs,
                null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks type passes an Object, so the cast restores the Cursor for
        // onCursorLoaded.
        onCursorLoaded(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Removing the cursor from the adapter on reset stops the list from holding a cursor that
        // the loader is releasing.
        adapter.swapCursor(null);
    }
}
