/*
 * Shows the notes in the trash in a recycler, loading them through the notes content provider with
 * the selection is_trash = 1, optionally narrowed by a search term passed in the loader bundle.
 * Loading starts in onActivityCreated after the click listeners are wired. onLoadFinished stores
 * the row count in the inherited noteCount field, swaps the adapter cursor and toggles the empty
 * view. The options menu restores all trashed notes or, after confirmation, deletes them and their
 * attachments in the background. Both actions then ask the activity to refresh with
 * postListResult(2, null).
 */
package com.jalbevio.dnotes.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.MainActivity;
import com.jalbevio.dnotes.async.BackgroundRunner;
import com.jalbevio.dnotes.click.ItemClickSupport;
import com.jalbevio.dnotes.contentprovider.NotesContentProvider;
import com.jalbevio.dnotes.db.AttachmentTableHelper;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.SnackbarHelper;

import java.util.List;

public class TrashFragment extends NoteContextFragment {

  private final static String TAG = "y";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflateFragment(
        R.layout.fragment_note_recycler,
        inflater,
        container);
  }

  /**
   * Both listeners store the tapped row's adapter id in swipedNoteId before calling
   * openNoteWithPinCheck or showContextMenu, so the id is set first; the cast assumes the id fits
   * in an int.
   */
  private void initViews() {
    ItemClickSupport.getOrCreate(recycler)
        .setOnItemClickListener((recyclerView, position, v) -> {
          swipedNoteId = (int) recyclerView.getChildItemId(v);
          // Collapses an open search view before the note is opened.
          if (searchMenuItem.isActionViewExpanded()) searchMenuItem.collapseActionView();
          openNoteWithPinCheck();
        })
        .setOnItemLongClickListener((recyclerView, position, v) -> {
          swipedNoteId = (int) recyclerView.getChildItemId(v);
          showContextMenu();
          // Returning true consumes the long press so no normal click follows.
          return true;
        });

  }

  /**
   * Shows the empty-trash image and text only when the last load found no trashed notes matching
   * the current filter.
   */
  private void updateEmptyState() {
    if(noteCount == 0){
      emptyText.setVisibility(View.VISIBLE);
      emptyImage.setVisibility(View.VISIBLE);
      emptyImage.setImageResource(R.drawable.bg_empty_brown_mountain);
      emptyText.setText(getString(R.string.empty_trash_notes));
    }else {
      emptyText.setVisibility(View.GONE);
      emptyImage.setVisibility(View.GONE);
    }
  }

  @Override protected MainActivity getMainActivity() { return (MainActivity) getActivity(); }
  @Override protected String getFragmentTag() { return "intent_fragment_trash_list"; }
  @Override protected NoteListFragment getNoteListFragment() { return this;}

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Clearing first replaces any items left by other fragments with the trash menu.
    menu.clear();
    inflater.inflate(R.menu.menu_trash, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_restore_all:
        // noteCount reflects the last load, including any search filter, so a search with no hits
        // is also treated as an empty trash here.
        if(noteCount > 0) {
          NoteTableHelper.restoreAllTrashNotes(activity);
          activity.postListResult(2, null);
          SnackbarHelper.showSnackbar(Snackbar.make(coordinator, R.string.all_notes_restored, Snackbar.LENGTH_SHORT), 100);
        }else {
          Snackbar.make(coordinator, R.string.empty_trash_notes, Snackbar.LENGTH_SHORT).show();
        }
        break;
      case R.id.menu_empty_trash:
        if(noteCount > 0){
          new MaterialDialog.Builder(activity)
              .content(R.string.md_delete_all_notes_in_the_trash_forever)
              .positiveText(R.string.menu_delete)
              .negativeText(R.string.md_cancel).onPositive((materialDialog, dialogAction) ->
                  BackgroundRunner.runInBackground(activity, new BackgroundRunner.Callback<Boolean>() {
                    // The UUIDs are collected before the notes are deleted, because those rows can
                    // no longer be queried afterwards; each UUID is then used to remove that
                    // note's attachments. The method returns true unconditionally.
                    @Override public Boolean produce() {
                      // Only notes in the trash
                      List<String> uuids = NoteTableHelper.getNoteUuids("is_trash = 1");
                      // Delete from database
                      NoteTableHelper.deleteMultipleNotesForever(activity, "is_trash = 1");
                      // Delete the attachments of the deleted notes
                      for (String uuid : uuids) AttachmentTableHelper.deleteMultipleAttachments("note_uuid = '" + uuid + "'", true);
                      return true;
                    }@Override public void deliver(Boolean aBoolean) {
                      if(aBoolean) {
                        SnackbarHelper.showSnackbar(Snackbar.make(coordinator, R.string.trash_emptied, Snackbar.LENGTH_SHORT), 100);
                        activity.postListResult(2, null);
                      } else { es.dmoral.toasty.Toasty.warning(activity, getString(R.string.error)).show(); }
                    }
                  })
          ).show();
        }else {
          Snackbar.make(coordinator, R.string.empty_trash_notes, Snackbar.LENGTH_SHORT).show();
        }
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    activity.setToolbarTitleRes(R.string.nav_trash);
    initViews();
    // Loader id 0 with no bundle, so the first load lists every trashed note unfiltered, with this
    // fragment as the callback.
    getLoaderManager().initLoader(0,null,this);
  }

  /**
   * Starts from is_trash = 1. When the bundle's filter value equals 615, it adds a search in which
   * unlocked notes match on title or content and locked notes only on title. The term is wrapped
   * in % for each of the three placeholders, e.g. "milk" becomes "%milk%". Ordering is left to the
   * provider.
   */
  @Override public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
    Logger.debug(TAG, "onCreateLoader()");
    String selection = "is_trash = 1";
    String[] selectionArguments = null;
    try {
      if(bundle != null) {
        if(bundle.containsKey("key_note_search_filter")) {
          if (bundle.getInt("key_note_search_filter") == 615) {
            selection = "is_trash = 1" + " AND ((" +
                "is_locked" + " = 0 AND " + "title" + " like ?" + " OR " +
                "is_locked" + " = 0 AND " + "content" + " like ?" + ")" +
                " OR (" + "is_locked" + " = 1 AND " + "title" + " like ?" + "))";
            // If the term key is missing, only a warning is logged and selectionArguments stays
            // null.
            if (bundle.containsKey("key_note_search_arguments")) {
              selectionArguments = new String[]{
                  "%" + bundle.getString("key_note_search_arguments") + "%",
                  "%" + bundle.getString("key_note_search_arguments") + "%",
                  "%" + bundle.getString("key_note_search_arguments") + "%"
              };
            } else Logger.warning(TAG, "Bundle does not contain an item with key: key_note_search_arguments");
          }
        }
      }
    }catch (NullPointerException e){
      Logger.debug(TAG,"NullPointerException accessing bundle object for search data", e);
      selectionArguments = null;
    }
    Logger.info(TAG, "Selection: " + selection);
    return new CursorLoader(
        activity,
        NotesContentProvider.NOTES_URI,
        null,
        selection,
        selectionArguments,
        null// Sort order is handled in ContentProvider
    );
  }

  @Override public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    Logger.debug(TAG, "onLoadFinished()");
    if (cursor != null){
      // The count is stored before updateEmptyState, which reads it.
      noteCount = cursor.getCount();
      Logger.info(TAG, "Note count: " + noteCount);
      adapter.swapCursor(cursor);
      adapter.notifyDataSetChanged();
      updateEmptyState();
    } else { Logger.warning(TAG, "Cursor is null in onLoadFinished()"); }
  }

  /**
   * Drops the adapter's reference to the cursor the loader is about to close.
   */
  @Override public void onLoaderReset(Loader<Cursor> loader) { adapter.swapCursor(null); }

}
