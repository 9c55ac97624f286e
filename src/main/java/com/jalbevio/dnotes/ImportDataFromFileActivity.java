/*
 * Lets the user pick a backup file from external storage and returns its absolute path to the
 * caller. Each time the screen resumes, findBackupFiles scans the storage root through
 * BackgroundRunner, and the list goes to BackupFileAdapter while the progress bar is hidden.
 * Tapping a row only records the selection in the adapter. The import button then reads that
 * selection, sets RESULT_OK with the path under key_backup_full_file_path and finishes. Pausing
 * clears the selection, so a choice cannot outlive the list it was made in.
 */
package com.jalbevio.dnotes;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.adapter.BackupFileAdapter;
import com.jalbevio.dnotes.async.BackgroundRunner;
import com.jalbevio.dnotes.click.ItemClickSupport;
import com.jalbevio.dnotes.model.FileItem;
import com.jalbevio.dnotes.utils.FileUtils;
import com.jalbevio.dnotes.utils.callbacks.BackupConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ImportDataFromFileActivity extends ActivityHost {

    private static final String TAG = ImportDataFromFileActivity.class.getSimpleName();
    private BackupFileAdapter importAdapter;

    /**
     * Walks root recursively for .txt and .db files and turns each kept file into a FileItem.
     * Three path checks drop files: anything whose path holds /files/ and D Notes, anything whose
     * path holds /cache/ and D Notes, and any .db file not named DNotes.db. For example,
     * x/notes.db is dropped while x/DNotes.db is kept.
     */
    private List<FileItem> findBackupFiles(final File root) {
        final Collection<File> files = FileUtils.listFiles(root,
                new String[]{"txt", "db"}, true);
        final List<FileItem> resultList = new ArrayList<>();
        for (File file : files) {
            // Skip the app's own folders and databases other than DNotes.db
            boolean skip = false;
            final String absolutePath = file.getAbsolutePath();
            if (absolutePath.contains("/files/") && absolutePath.contains("D Notes")) {
                skip = true;
            }
            if (!skip && absolutePath.contains(".db") && !absolutePath.contains("DNotes.db")) {
                skip = true;
            }
            if (!skip && absolutePath.contains("/cache/") && absolutePath.contains("D Notes")) {
                skip = true;
            }
            if (!skip) {
                // The external storage prefix is stripped from the parent path, so a folder
                // /storage/emulated/0/Backup is stored as /Backup.
                final FileItem fileItem = new FileItem(file,
                        file.getParentFile().getPath().replaceAll(
                                Environment.getExternalStorageDirectory().getAbsolutePath(), ""));
                resultList.add(fileItem);
                // Only manual_backup.txt or auto_backup.txt inside a path containing the backup
                // title are checked for a settings file and a files folder beside them. When that
                // folder exists, the size shown is the whole parent folder's rather than the
                // single file's.
                if (fileItem.getFilePath().contains(BackupConstants.backupTitle) &&
                        (fileItem.getFileName().matches("manual_backup.txt") ||
                                fileItem.getFileName().matches("auto_backup.txt"))) {
                    fileItem.setIncludeSettings(new File(file.getParentFile(),
                            FileUtils.getSettingsFileName()).exists());
                    fileItem.setIncludeAttachments(new File(file.getParentFile(),
                            "files").exists());
                    fileItem.setSize(FileUtils.byteCountToDisplaySize(
                            fileItem.isIncludeAttachments() ?
                                    FileUtils.getFolderSize(file.getParentFile()) :
                                    file.length()));
                }
                // Files that got no size above fall back to their own length, so each row has a
                // size text to display.
                if (fileItem.getSize().isEmpty()) {
                    fileItem.setSize(FileUtils.byteCountToDisplaySize(file.length()));
                }
            }
        }
        // Backup-folder entries come first, newest modification time first, and a mixed pair
        // always puts the backup entry first. Two non-backup files compare equal, and since
        // Collections.sort is stable they keep their scan order. Example: backups modified at 200
        // and 100 plus one plain file sort as 200, 100, plain.
        Collections.sort(resultList, (lhs, rhs) -> {
            if (lhs.getFilePath().contains(BackupConstants.backupTitle) &&
                    rhs.getFilePath().contains(BackupConstants.backupTitle)) {
                return Long.compare(rhs.getDateLastModified(), lhs.getDateLastModified());
            } else if (lhs.getFilePath().contains(BackupConstants.backupTitle) &&
                    !rhs.getFilePath().contains(BackupConstants.backupTitle)) {
                return -1;
            } else if (!lhs.getFilePath().contains(BackupConstants.backupTitle) &&
                    rhs.getFilePath().contains(BackupConstants.backupTitle)) {
                return 1;
            }
            return 0;
        });
        return resultList;
    }

    private void setupViews() {
        // Setup the toolbar
        findViewById(R.id.toolbar_back_button).setOnClickListener(v -> ImportDataFromFileActivity.super.onBackPressed());

        final RecyclerView recyclerView = findViewById(R.id.import_recycler_view);
        importAdapter = new BackupFileAdapter();
        recyclerView.setAdapter(importAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // A tap only marks the row as selected; nothing is returned until the import button is
        // pressed.
        ItemClickSupport.getOrCreate(recyclerView)
                .setOnItemClickListener((parent, position, view) ->
                importAdapter.setSelectedIndex(position));
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));

        final View importButton = findViewById(R.id.import_button);
        importButton.setOnClickListener(v -> {
            final FileItem selectedFileItem = importAdapter.getSelectedItem();
            // Pressing import with nothing selected does nothing and keeps the screen open.
            if (selectedFileItem != null) {
                final Intent intent = new Intent();
                intent.putExtra("key_backup_full_file_path",
                        selectedFileItem.getFile().getAbsolutePath());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_import_data_from_file;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The selection is dropped on pause because onResume rebuilds the list from a fresh scan.
        importAdapter.clearSelection();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scan repeats on every resume, so files added meanwhile appear. deliver casts its
        // argument to the List that produce returns, so the two must change together.
        BackgroundRunner.runInBackground(this, new BackgroundRunner.Callback() {

            @Override
            public Object produce() {
                return findFiles();
            }

            @Override
            public void deliver(final Object result) {
                showFiles((List<FileItem>) result);
            }

            public List<FileItem> findFiles() {
                return findBackupFiles(Environment.getExternalStorageDirectory());
            }

            public void showFiles(final List<FileItem> list) {
                // The progress bar is hidden once results arrive, even when the list is empty.
                findViewById(R.id.import_progress_bar).setVisibility(View.GONE);
                importAdapter.setBackupFiles(list);
            }
        });
    }
}
