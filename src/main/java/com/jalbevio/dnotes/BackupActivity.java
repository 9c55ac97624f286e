/*
 * Activity screen that backs up, restores and exports notes, either to local storage or through
 * Google Drive. Each click first goes through a storage permission request and, when a PIN is
 * stored, a PinSheet before the action runs. Local backups and all restores run through
 * DataBackupTask. Drive actions first need a connected GoogleApiClient, and pendingDriveAction
 * records which action onConnected should resume. Results from the local file picker (1000), the
 * Drive opener (1001), the Drive creator (1002) and the connection resolution (1003) arrive in
 * onActivityResult. The progress bar doubles as a busy flag that blocks back navigation and
 * repeated local clicks.
 */
package com.jalbevio.dnotes;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.actions.AlertSheet;
import com.jalbevio.dnotes.actions.BackupLocalSheet;
import com.jalbevio.dnotes.actions.PinSheet;
import com.jalbevio.dnotes.async.BackgroundRunner;
import com.jalbevio.dnotes.async.DataBackupTask;
import com.jalbevio.dnotes.db.JsonHelper;
import com.jalbevio.dnotes.db.UserConfigTableHelper;
import com.jalbevio.dnotes.model.BackupConfig;
import com.jalbevio.dnotes.model.NotesBackup;
import com.jalbevio.dnotes.utils.AppNavigator;
import com.jalbevio.dnotes.utils.AppRestarter;
import com.jalbevio.dnotes.utils.FileUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.PrefsHelper;
import com.jalbevio.dnotes.utils.UriUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Responsible for importing/exporting data.
 *
 * @see BaseActivity
 */
public class BackupActivity extends BaseActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
  private static final String LOG_TAG = "BackupActivity";

  /**
   * Drive action to resume once the client connects: 0 means none, 1 means backup, 2 means
   * restore. It is set before an asynchronous connect and reset to 0 in onConnected before the
   * action runs. Being static, it is shared by every instance of the activity.
   */
  private static int pendingDriveAction;
  private CoordinatorLayout coordinatorLayout;
  private GoogleApiClient apiClient;
  /**
   * Pattern for the last-backup dates shown on screen: day-month-year followed by 24-hour time
   * with seconds.
   */
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
  private ProgressBar progressBar;
  private TextView localBackupDateView;
  private TextView driveBackupDateView;
  /**
   * Conflict handling for old versionless JSON restores. The choice made in showRestoreOptions
   * overwrites it, and it keeps its previous value if an unexpected index is chosen.
   */
  private BackupConfig.RestoreAction conflictAction = BackupConfig.RestoreAction.DELETE_ALL;
  /**
   * Becomes true on the first onConnected call. It makes the "connected" snackbar show only once,
   * lets onResume reconnect, and is saved in the instance state so a recreated activity rebuilds
   * the client.
   */
  private boolean driveConnectedNotified = false;

  // Handle Backup/Restore local
  private Intent pendingLocalBackupIntent = null;
  /**
   * Analytics label that startRestore logs once after a successful restore and then clears. An
   * empty value means no event is sent.
   */
  private String pendingEventLabel = "";


  @Override
  protected int getLayoutId() {
    return R.layout.activity_backup;
  }


  @Override
  public void onBackPressed() {
    // A visible progress bar means an operation or external Drive activity is running, so leaving
    // the screen is refused.
    if (progressBar.isShown()) {
      es.dmoral.toasty.Toasty.normal(this, getString(R.string.please_wait)).show();
    } else {
      super.onBackPressed();
    }
  }


  /**
   * Initialize activity and its views
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initViews();

    // RESULT_CANCELED is sent unless data are restored
    setResult(RESULT_CANCELED);

    // A result from the Drive picker comes before onResume, so a recreated activity that was
    // connected needs its client here
    if (savedInstanceState != null && savedInstanceState.getBoolean("drive_connected")) buildDriveClient();
  }


  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Read back in onCreate to decide whether to rebuild and reconnect the Drive client.
    outState.putBoolean("drive_connected", driveConnectedNotified);
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The toolbar home button goes through onBackPressed so the busy check also applies to it.
      case android.R.id.home:
        onBackPressed();
        break;
    }

    return super.onOptionsItemSelected(item);
  }


  /**
   * Reconnect to Google Drive if needed and resume a pending local restore
   */
  @Override
  protected void onResume() {
    Logger.info(LOG_TAG, "onResume()");
    super.onResume();


    // If connected to Google Drive before, make sure that API client is built and connected
    if (driveConnectedNotified) {
      Logger.debug(LOG_TAG, "Show user account prompt");

      // Builds the client with the same API, scope and listeners as buildDriveClient, but skips
      // the Play Services check and leaves the progress bar alone.
      if (apiClient == null) {
        apiClient = new GoogleApiClient.Builder(this)
            .addApi(Drive.API)
            .addScope(Drive.SCOPE_FILE)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build();
      }

      // Connecting is asynchronous. When it completes, onConnected runs again and carries out any
      // pending Drive action.
      if (!apiClient.isConnected()) {
        apiClient.connect();
      }

      Logger.debug(LOG_TAG, "Client connected");

    }

    // Resume pending local restore operation
    if (pendingLocalBackupIntent != null) {
      // Path extra from the picker result that onActivityResult stored for request 1000.
      String fullPathToBackupFile = pendingLocalBackupIntent.getStringExtra("key_backup_full_file_path");
      Logger.debug(LOG_TAG, "Full of path of local backup file: " + fullPathToBackupFile);
      // Set before the restore starts so that startRestore's success callback can log it.
      pendingEventLabel = "BA_restore_local";
      restoreFromFile(fullPathToBackupFile);
      // Cleared so that a later onResume does not restore the same file again.
      pendingLocalBackupIntent = null;
    }
  }

  @Override
  protected void onDestroy() {
    if (apiClient != null) {
      apiClient.disconnect();
    }
    super.onDestroy();
  }

  /**
   * Connects the five menu items to onClick, caches the coordinator layout for snackbars and the
   * progress bar, and then fills in the stored backup dates.
   */
  private void initViews() {
    coordinatorLayout = findViewById(R.id.layout_coordinator_backup);
    findViewById(R.id.layout_backup_local).setOnClickListener(this);
    findViewById(R.id.layout_restore_local).setOnClickListener(this);
    findViewById(R.id.layout_backup_drive).setOnClickListener(this);
    findViewById(R.id.layout_restore_drive).setOnClickListener(this);
    findViewById(R.id.layout_backup_export_data).setOnClickListener(this);

    progressBar = findViewById(R.id.progress_bar_backup);

    loadLastBackupDates();
  }


  /**
   * A stored value of 0 (the default) means no backup has been made yet, so that date row stays
   * hidden. The date is appended to the TextView's existing text, whereas showLastBackupDate
   * replaces the whole text.
   */
  private void loadLastBackupDates() {
    // Local: Get last backup date
    long lastLocalBackup = prefs.getLong("last_backup_date_local", 0L);
    localBackupDateView = findViewById(R.id.text_last_backup_date_local);
    if (lastLocalBackup > 0) {
      localBackupDateView.append("  " + dateFormat.format(new Date(lastLocalBackup)));
      localBackupDateView.setVisibility(View.VISIBLE);
      findViewById(R.id.layout_last_backup_date_local).setVisibility(View.VISIBLE);
    }

    // Drive: Get last backup date
    long lastDriveBackup = prefs.getLong("last_backup_date_drive", 0L);
    driveBackupDateView = findViewById(R.id.text_backup_last_date_drive);
    if (lastDriveBackup > 0) {
      driveBackupDateView.append("  " + dateFormat.format(new Date(lastDriveBackup)));
      driveBackupDateView.setVisibility(View.VISIBLE);
      findViewById(R.id.layout_last_backup_date_drive).setVisibility(View.VISIBLE);
    }
  }


  /**
   * Handle clicks on the backup, restore and export items
   */
  @Override
  public void onClick(View view) {
    // don't allow to click on backup or restore button when a previous operation is running
    if ((view.getId() == R.id.layout_backup_local
        || view.getId() == R.id.layout_restore_local
        || view.getId() == R.id.layout_backup_export_data)
        && progressBar.isShown()) {
      es.dmoral.toasty.Toasty.normal(this, getString(R.string.please_wait)).show();
      return;
    }

    // This applies to every item, Drive ones included: handleMenuAction is passed as the callback
    // of the storage-permission request. Drive items are not blocked by the busy check above.
    requestPermission("android.permission.WRITE_EXTERNAL_STORAGE",
        () -> handleMenuAction(view.getId()));
  }


  /**
   * Each case either runs its action at once or, when a PIN is stored, prepares a PinSheet whose
   * callback runs the action. The entered pin value is ignored by the callback. Drive cases first
   * ensure the client is built and connected, parking the action in pendingDriveAction when it is
   * not.
   */
  private void handleMenuAction(int menuItemId) {
    PinSheet pinSheet = null;
    PinSheet.PinCallback pinCallback = null;
    switch (menuItemId) {

      case R.id.layout_backup_local:
        if (!TextUtils.isEmpty(UserConfigTableHelper.getPincode(this))) {
          pinSheet = new PinSheet().setMode(PinSheet.PinMode.EXISTING_PIN);
          pinCallback = pin -> startLocalBackup();
        } else {
          startLocalBackup();
        }
        break;

      case R.id.layout_restore_local:
        // Local restore asks for the file in a separate activity. The chosen path comes back
        // through request code 1000.
        startActivityForResult(new Intent(this, ImportDataFromFileActivity.class), 1000);
        break;

      case R.id.layout_backup_drive:
        if (apiClient == null) {
          Logger.debug(LOG_TAG, "Building API client and then connecting to Google Drive before performing drive backup");
          // Remembers the backup so that onConnected can start it once the asynchronous connect
          // finishes.
          pendingDriveAction = 1;
          buildDriveClient();

        } else if (!apiClient.isConnected()) {
          Logger.debug(LOG_TAG, "API client already built, connecting now to Google Drive before performing drive backup");
          pendingDriveAction = 1;
          // The progress bar is shown here because buildDriveClient, which normally shows it, is
          // not called on this path.
          setProgressVisible(true);
          apiClient.connect();

        } else {
          Logger.debug(LOG_TAG, "All prerequisites met, performing drive backup now");
          if (!TextUtils.isEmpty(UserConfigTableHelper.getPincode(this))) {
            pinSheet = new PinSheet().setMode(PinSheet.PinMode.EXISTING_PIN);
            pinCallback = pin -> createDriveBackupFile();
          } else {
            createDriveBackupFile();
          }
        }
        break;

      case R.id.layout_restore_drive:
        if (apiClient == null) {
          Logger.debug(LOG_TAG, "Building API client and then connecting to Google Drive before performing drive restore");
          // Remembers the restore so that onConnected can open the file picker after connecting.
          pendingDriveAction = 2;
          buildDriveClient();

        } else if (!apiClient.isConnected()) {
          Logger.debug(LOG_TAG, "API client already built, connecting now to Google Drive before performing drive restore");
          pendingDriveAction = 2;
          setProgressVisible(true);
          apiClient.connect();

        } else {
          Logger.debug(LOG_TAG, "All prerequisites met, performing drive restore now");
          if (!TextUtils.isEmpty(UserConfigTableHelper.getPincode(this))) {
            pinSheet = new PinSheet().setMode(PinSheet.PinMode.EXISTING_PIN);
            pinCallback = pin -> openDriveFilePicker();
          } else {
            openDriveFilePicker();
          }
        }
        break;

      case R.id.layout_backup_export_data:
        if (!TextUtils.isEmpty(UserConfigTableHelper.getPincode(this))) {
          pinSheet = new PinSheet().setMode(PinSheet.PinMode.EXISTING_PIN);
          pinCallback = pin -> exportData();
        } else {
          exportData();
        }
        break;

      default:
    }

    // At most one sheet is prepared. pinSheet stays null when no PIN is set and for local restore,
    // which needs no PIN.
    if (pinSheet != null) {
      pinSheet.initialize(this, null, pinCallback);
    }
  }

  /**
   * Build a Google Drive client.
   */
  private void buildDriveClient() {
    Logger.info(LOG_TAG, "buildGoogleDriveConnection() ");

    // Build a drive client
    apiClient = new GoogleApiClient.Builder(BackupActivity.this)
        .addApi(Drive.API)
        .addScope(Drive.SCOPE_FILE)
        .addConnectionCallbacks(BackupActivity.this)
        .addOnConnectionFailedListener(BackupActivity.this)
        .build();

    // connect the client once
    apiClient.connect();


    // connect() has already been called when Play Services turns out to be missing. In that case
    // the client reference is dropped, so the next Drive click builds a new one.
    boolean playServicesAvailable = false;
    // Check if Google Play Services is available.
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
      Logger.debug(LOG_TAG, "Google Play Services is available");
      playServicesAvailable = true;
    } else {
      Logger.error(LOG_TAG, "Google Play Services is NOT available");
      apiClient = null;
    }

    // The progress bar stays visible only when a connection attempt can proceed. onConnected or
    // onConnectionFailed hides it again.
    setProgressVisible(playServicesAvailable);
  }


  /**
   * Show a sheet asking the user to confirm the restore
   */
  private void showRestoreConfirmation(final String sourceFilePath, String title, String message, boolean hasSettingsFile) {
    // A positive answer builds a RESTORE config whose settings flag is the checkbox state and
    // starts the restore. Negative, cancel, or a dismiss without the positive button all hide the
    // progress bar.
    AlertSheet.Builder dialogBuilder = new AlertSheet.Builder(this)
        .withTitle(title)
        .withDescription(message)
        .withPositiveText(getString(R.string.restore))
        .withPositiveListener(alertSheet -> {
          BackupConfig backupConfig = new BackupConfig(BackupConfig.OperationType.RESTORE, sourceFilePath, alertSheet.isCheckboxChecked());
          startRestore(backupConfig);
        })
        .withNegativeListener(alertSheet -> setProgressVisible(false))
        .withCancelListener(() -> setProgressVisible(false))
        .withDismissListener((isPositiveButtonClicked) -> {
          // on dismiss
          if (!isPositiveButtonClicked) {
            setProgressVisible(false);
          }
        });

    // if the backup contains settings, let the user choose whether to restore them
    if (hasSettingsFile) {
      // The checkbox is only offered when a settings file sits next to the backup. Its initial
      // state comes from the backup_include_settings preference, which defaults to true.
      dialogBuilder.withCheckbox(String.format(Locale.getDefault(), "%s (%s)",
          getString(R.string.nav_settings), getString(R.string.restart_required)), prefs.getBoolean("backup_include_settings", true));
    }

    // show dialog
    dialogBuilder.build().show();
    // The bar is shown while the sheet is open and is hidden again by whichever listener closes
    // it.
    setProgressVisible(true);
  }


  /**
   * Runs the restore in DataBackupTask. The callback receives a success flag and a result bundle,
   * which drive the result code, the analytics event and an optional app restart.
   */
  private void startRestore(BackupConfig backupConfig) {
    setProgressVisible(true);

    DataBackupTask dataBackupTask = new DataBackupTask(backupConfig, (result, bundle) -> {
      // Operation successful
      if (result) {
        Logger.debug(LOG_TAG, "Restore successful");
        // set result to indicate that data are restored
        setResult(1011);

        // Send event
        if (!TextUtils.isEmpty(pendingEventLabel)) {
          logFirebaseEvent(pendingEventLabel, "backup_restore", LOG_TAG);
          pendingEventLabel = "";
        }

        // if restoring settings from backup file...
        if (bundle.getBoolean("backup_include_settings", false)) {
          setFinishAllowed(false);

          // Inform the user that the app will be restarted now
          es.dmoral.toasty.Toasty.warning(DNApplication.getAppContext(), getString(R.string.restarting_now), Toast.LENGTH_LONG).show();
          new Handler().postDelayed(() -> {
            AppRestarter.restart(BackupActivity.this); // Restart app
          }, 1250L);

        }

        Snackbar.make(coordinatorLayout, R.string.data_successfully_restored, Snackbar.LENGTH_LONG).show();

      } else {
        // Operation failed
        Logger.error(LOG_TAG, "ERROR - Local restore failed!");
        es.dmoral.toasty.Toasty.error(BackupActivity.this, getString(R.string.restore_failed), Toast.LENGTH_LONG).show();
      }

      // The progress bar is hidden on both success and failure.
      setProgressVisible(false);
    });

    dataBackupTask.execute();
  }


  /**
   * INVISIBLE rather than GONE keeps the bar's layout space. It also makes isShown() return false,
   * which is what the busy checks in onClick and onBackPressed rely on.
   */
  private void setProgressVisible(boolean showProgress) {
    if (showProgress) {
      Logger.debug(LOG_TAG, "Showing progress bar");
      progressBar.setVisibility(View.VISIBLE);
    } else {
      Logger.debug(LOG_TAG, "Hiding progress bar");
      progressBar.setVisibility(View.INVISIBLE);
    }
  }


  /**
   * Create File to restore data from using the full file path. The file is not actually created.
   *
   * @param fullPathToBackupFile Full file path
   */
  private void restoreFromFile(String fullPathToBackupFile) {
    // Create sourceFile from full file path
    File sourceFile = new File(fullPathToBackupFile);
    // The file type is chosen by substring, not extension: a name containing ".txt" is treated as
    // JSON, otherwise one containing ".db" as a database, and any other name (for example
    // "notes.zip") triggers nothing here. The ".txt" test wins, so "a.txt.db" is handled as JSON.
    if (!sourceFile.exists()) {
      Logger.error(LOG_TAG, "Could not create restore sourceFile from path: " + fullPathToBackupFile);
      Snackbar.make(coordinatorLayout, R.string.restore_failed, Snackbar.LENGTH_LONG).show();
      return;
    }

    String fileName = sourceFile.getName();
    if (fileName.contains(".txt")) {
      // 1. JSON backup
      final JsonHelper jsonHelper = new JsonHelper();
      // The whole file is read on the calling thread just to detect the JSON format.
      JsonHelper.JsonType jsonType = jsonHelper.detectJsonType(FileUtils.readFileContent(sourceFile));

      String title;
      String message;

      switch (jsonType) {
        case TYPE_JSON_SINGLE_NOTE:
        case TYPE_JSON_PLAIN_TEXT_INSERT:
          title = getString(R.string.md_restore_data);
          // Single-note and plain-text formats always report a count of 1 and offer no settings
          // checkbox.
          message = String.format(Locale.getDefault(), "%s: %d", getString(R.string.nav_notes), 1);

          // Show restore confirmation
          showRestoreConfirmation(fullPathToBackupFile, title, message, false);

          break;

        case TYPE_JSON_NEW_VERSION_1:

          // Version 1 backups are parsed into NotesBackup to build a summary. The notes count is
          // always listed, while categories and attachments only appear when non-zero. For
          // example, 12 notes, 0 categories and 3 attachments gives two lines.
          BackgroundRunner.runInBackground(this, new BackgroundRunner.Callback<String>() {
            // produce can only return the message, so this flag carries the "settings file exists"
            // result over to deliver.
            final AtomicBoolean existsFlag = new AtomicBoolean();

            @Override
            public String produce() {
              // Re-reads the same file, rebuilt from its parent directory and name.
              String text = FileUtils.readFileContent(new File(sourceFile.getParentFile(), fileName));
              NotesBackup backup = jsonHelper.getGson().fromJson(text, NotesBackup.class);

              String message = String.format(Locale.getDefault(), "%s: %d",
                  getString(R.string.nav_notes), backup.getNotes().size());

              if (backup.getCategories().size() > 0) {
                message += String.format(Locale.getDefault(), "\n%s: %d",
                    getString(R.string.nav_categories), backup.getCategories().size());
              }

              if (backup.getAttachments().size() > 0) {
                message += String.format(Locale.getDefault(), "\n%s: %d", getString(R.string.attachments), backup.getAttachments().size());
              }
              // The settings file is looked for in the same directory as the backup.
              existsFlag.set(new File(sourceFile.getParentFile(), FileUtils.getSettingsFileName()).exists());

              return message;
            }


            @Override
            public void deliver(String message) {
              // Show restore confirmation
              showRestoreConfirmation(fullPathToBackupFile, getString(R.string.md_restore_data), message, existsFlag.get());
            }
          });


          break;

        // Versionless formats go to the older dialog, which asks how to treat the existing notes.
        case TYPE_JSON_NEW_VERSIONLESS:
        case TYPE_JSON_OLD_VERSIONLESS:
          showRestoreOptions(fullPathToBackupFile);
          break;

        default:
          break;
      }

    } else if (fileName.contains(".db")) {
      // 2. Restoring a Db file
      String title = getString(R.string.md_attention);
      // A database restore gets a fixed warning message and no settings checkbox.
      String message = getString(R.string.md_restoring_previously_saved_data_will_delete_all_current_notes_restore_data);

      // Show restore confirmation
      showRestoreConfirmation(fullPathToBackupFile, title, message, false);
    }
  }


  /**
   * Restore old json-formatted backups. Restore is performed only after a user has selected a restore action
   */
  @Deprecated
  private void showRestoreOptions(final String sourceFilePath) {
    Logger.info(LOG_TAG, "driveRestoreWithActions()");

    // Let the user decide what to do with existing notes
    new com.afollestad.materialdialogs.MaterialDialog.Builder(BackupActivity.this)
        .title(R.string.restore_from_google_drive)
        .items(R.array.restore_user_choice)
        .itemsCallbackSingleChoice(0, (dialog, itemView, which, text) -> {
          switch (dialog.getSelectedIndex()) {
            case 0:
              conflictAction = BackupConfig.RestoreAction.DELETE_ALL;
              break;
            case 1:
              conflictAction = BackupConfig.RestoreAction.TRASH_ALL;
              break;
            case 2:
              conflictAction = BackupConfig.RestoreAction.DO_NOTHING;
              break;
          }

          Logger.debug(LOG_TAG, "Action selected: " + conflictAction);

          // start task
          BackupConfig backupConfig = new BackupConfig(BackupConfig.OperationType.RESTORE_WITH_ACTIONS_OLD, sourceFilePath, conflictAction);
          startRestore(backupConfig);

          return false;
        })
        .positiveText(R.string.restore)
        .negativeText(R.string.md_cancel)
        .onNegative((dialog, which) -> setProgressVisible(false))
        .cancelListener(dialog -> setProgressVisible(false)) // when user press the back button
        .show();
  }


  /**
   * Write the data as JSON to new Drive contents and let the user save them as a file on Google Drive.
   */
  private void createDriveBackupFile() {
    // Asynchronously requests new Drive contents and writes the database JSON to them as UTF-8,
    // without attachments. It then launches Drive's create-file activity with request code 1002,
    // where the user chooses the location. The outcome is handled in onActivityResult.
    Logger.info(LOG_TAG, "showDriveBackupConfirmation()");

    // Create new Drive contents
    Drive.DriveApi.newDriveContents(apiClient)
        .setResultCallback(result -> {
          Logger.info(LOG_TAG, "onResult() - Drive contents");
          // Create new file
          SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
          // The file name is the app name followed by "-", the current time as
          // yyyy-MM-dd_HH-mm-ss, and ".txt".
          String fileName = getString(R.string.app_name) + "-" + dateFormat.format(System.currentTimeMillis()) + ".txt";
          MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
              .setMimeType("text/plain").setTitle(fileName).build();

          DriveContents originalContent = result.getDriveContents();
          // The try-with-resources block closes the stream before the contents are handed to the
          // creator. On an IOException the method returns without launching Drive.
          try (OutputStream outputStream = originalContent.getOutputStream()) {
            String jsonString = new JsonHelper()
                .setIncludeAttachments(false)
                .createJsonFromDatabase();
            byte[] notesAsBytes = jsonString.getBytes("UTF-8");
            outputStream.write(notesAsBytes);
            Logger.debug(LOG_TAG, "New contents created");
          } catch (IOException e) {
            Logger.error(LOG_TAG, "IOException creating drive contents", e);
            es.dmoral.toasty.Toasty.error(BackupActivity.this, getString(R.string.backup_failed), Toast.LENGTH_LONG).show();
            return;
          }


          IntentSender intentSender = Drive.DriveApi.newCreateFileActivityBuilder()
              .setInitialMetadata(metadataChangeSet)
              .setInitialDriveContents(originalContent)
              .build(apiClient);
          try {
            // Request code 1002 routes the save or cancel result to the creator case in
            // onActivityResult.
            startIntentSenderForResult(intentSender, 1002, null, 0, 0, 0);

            // Show progress bar while the drive activity is open
            setProgressVisible(true);
          } catch (IntentSender.SendIntentException e) {
            Logger.error(LOG_TAG, "SendIntentException launching drive file create intent", e);
          }
        });
  }


  /**
   * Show Google Drive file picker
   */
  private void openDriveFilePicker() {
    // Only text/plain, text/html and application/json files can be picked. When the client is not
    // connected, it only reconnects and leaves pendingDriveAction unchanged.
    if (apiClient.isConnected()) {
      // show file picker
      IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder()
          .setMimeType(new String[]{"text/plain", "text/html", "application/json"})
          .build(apiClient);

      setProgressVisible(true); // Show progress bar for the drive activity

      try {
        // Request code 1001 routes the chosen file to the opener case in onActivityResult.
        startIntentSenderForResult(intentSender, 1001, null, 0, 0, 0);
      } catch (IntentSender.SendIntentException e) {
        Logger.error(LOG_TAG, "SendIntentException opening drive file to restore", e);
        // The picker never opened, so no result will arrive to hide the bar.
        setProgressVisible(false);
      }
    } else {
      apiClient.connect();
    }
  }


  /**
   * Export notes to JSON and share the output file
   */
  private void exportData() {
    // Writes the database JSON (without attachments) to the cache directory. If that fails, it
    // tries an "export" folder under the app's files directory, then shares the file as text/plain
    // through a provider Uri. Any failure, including both writes failing, ends in the catch block
    // and shows a warning toast.
    Logger.info(LOG_TAG, "exportData()");

    try {
      // Create file name
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
      // Unlike Drive backups, which start with the app name resource, this name always uses the "D
      // Notes-" prefix followed by the timestamp.
      String fileName = "D Notes-" + dateFormat.format(System.currentTimeMillis()) + ".txt";


      // 1. Path to cache dir
      String fullPathToExportFile = FileUtils.getCacheDirectory().getPath() + File.separator + fileName;
      // Write JSON data
      boolean writeSuccessful = FileUtils.writeToFile(new File(fullPathToExportFile), new JsonHelper().setIncludeAttachments(false).createJsonFromDatabase());

      // 2. If unsuccessful, try internal storage
      if (!writeSuccessful) {
        Logger.error(LOG_TAG, "Failed to write temporary export file to internal cache, trying internal files dir");
        fullPathToExportFile = getFilesDir().getPath() + File.separator + "export" + File.separator + fileName;
        // The JSON is generated again from the database for the second attempt.
        writeSuccessful = FileUtils.writeToFile(new File(fullPathToExportFile), new JsonHelper().setIncludeAttachments(false).createJsonFromDatabase());

        // 3. If all IO failed, bailout
        if (!writeSuccessful) {
          Logger.error(LOG_TAG, "Failed to write temporary export file to internal files dir");
          // Throwing here reuses the single catch block for the error log and the toast.
          throw new Exception();
        }
      }


      AppNavigator.shareFile(this, UriUtils.toProviderUri(new File(fullPathToExportFile)), "text/plain");

    } catch (Exception e) {
      Logger.error(LOG_TAG, "Exception exporting data to JSON", e);
      es.dmoral.toasty.Toasty.warning(this, getString(R.string.error)).show();
    }
  }


  /**
   * Show an error dialog, or start the resolution of the problem if there is one.
   */
  @Override
  public void onConnectionFailed(ConnectionResult result) {
    // Without a resolution, Play Services shows its own error dialog and the bar is hidden. With
    // one, the resolution activity starts with code 1003 and the bar stays visible until its
    // result arrives.
    Logger.info(LOG_TAG, "onConnectionFailed()");
    Logger.error(LOG_TAG, "GoogleApiClient connection failed: " + result.toString());

    if (!result.hasResolution()) {
      // show google dialog
      GoogleApiAvailability.getInstance().getErrorDialog(this, result.getErrorCode(), 0).show();
      setProgressVisible(false);
      return;
    }

    try {
      Logger.debug(LOG_TAG, "Starting resolution for result");
      result.startResolutionForResult(this, 1003);
    } catch (IntentSender.SendIntentException e) {
      Logger.error(LOG_TAG, "SendIntentException starting resolution activity", e);
    }
  }


  /**
   * Continue with the pending drive action once the client is connected.
   */
  @Override
  public void onConnected(Bundle bundle) {
    // pendingDriveAction is reset before acting, so a later reconnect (for example from onResume)
    // does not repeat the backup or picker.
    Logger.info(LOG_TAG, "onConnected()");
    Logger.debug(LOG_TAG, "API client connected.");
    if (!driveConnectedNotified) {
      Snackbar.make(coordinatorLayout, R.string.connected_to_google_drive, Snackbar.LENGTH_SHORT).show();
      setProgressVisible(false);
      driveConnectedNotified = true;
    }

    if (pendingDriveAction == 1) {
      pendingDriveAction = 0;

      // Ask user for PIN
      if (!UserConfigTableHelper.getPincode(this).isEmpty()) {
        // A pending backup asks for the stored PIN before creating the Drive file, just as a click
        // does on an already-connected client.
        new PinSheet().setMode(PinSheet.PinMode.EXISTING_PIN)
            .initialize(this, null, (PinSheet.PinCallback) pin -> createDriveBackupFile());
      } else {

        // start backup
        createDriveBackupFile();
      }

    } else if (pendingDriveAction == 2) {
      pendingDriveAction = 0;

      // start restore
      openDriveFilePicker();
    }
  }


  @Override
  public void onConnectionSuspended(int cause) {
    Logger.debug(LOG_TAG, "GoogleApiClient connection suspended");
  }


  /**
   * Handle the results of the local file picker, the Google Drive activities and the connection resolution
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.info(LOG_TAG, "onActivityResult()");
    Logger.debug(LOG_TAG, "Request code: " + requestCode);
    Logger.debug(LOG_TAG, "Result code: " + resultCode);

    // The bar is shown first. Each case hides it unless work continues, as in the opener case,
    // where restore dialogs take over.
    setProgressVisible(true);

    switch (requestCode) {
      case 1002:
        Logger.debug(LOG_TAG, "REQUEST_CODE_CREATOR");
        if (resultCode == RESULT_OK) {
          Logger.debug(LOG_TAG, "User clicked SAVE");
          setProgressVisible(false);
          Snackbar.make(coordinatorLayout, R.string.data_successfully_backed_up, Snackbar.LENGTH_LONG).show();
          // Update Preference with new last backup date
          long currentTimeMillis = System.currentTimeMillis();
          PrefsHelper.getInstance(this)
              .putLong("last_backup_date_drive", currentTimeMillis);
          // Update UI with new backup date
          showLastBackupDate(currentTimeMillis, false);

          logFirebaseEvent("BA_backup_google_drive", "backup_restore", LOG_TAG);
        } else {
          Logger.debug(LOG_TAG, "User clicked CANCEL");
          setProgressVisible(false);
        }
        break;


      // The selected Drive file is opened read-only and copied into temp_text.txt in the cache
      // directory. Each Drive restore overwrites that file. The copy is then restored like a local
      // file through restoreFromFile.
      case 1001:
        Logger.debug(LOG_TAG, "REQUEST_CODE_OPENER");
        Logger.debug(LOG_TAG, apiClient.isConnected() ? "Connected" : "Not connected");

        if (resultCode == RESULT_OK) {
          Logger.debug(LOG_TAG, "User clicked SELECT");
          // set result to indicate that data should be refreshed
          setResult(1011);

          // Show progress bar for the drive activity
          setProgressVisible(true);

          DriveId driveId = data.getParcelableExtra("response_drive_id");
          Logger.debug(LOG_TAG, "Selected folder's ID: " + driveId.encodeToString());
          Logger.debug(LOG_TAG, "Selected folder's Resource ID: " + driveId.getResourceId());


          final String pendingLabel = "BA_restore_google_drive";

          DriveFile file = driveId.asDriveFile();
          file.open(apiClient, DriveFile.MODE_READ_ONLY, null)
              .setResultCallback(contentsResult -> {
                String message = "";
                File sourceFile;

                if (contentsResult.getStatus().isSuccess()) {
                  // Create destination file
                  File destFile = new File(FileUtils.getCacheDirectory(), "temp_text.txt");
                  sourceFile = FileUtils.writeStreamToFile(destFile, contentsResult.getDriveContents().getInputStream());

                  // Restore source file
                  if (sourceFile == null || !sourceFile.exists()) {
                    message = "Drive restore failed - Source file could be created";
                  } else {
                    restoreFromFile(sourceFile.getAbsolutePath());
                    // Setting the label after restoreFromFile is still in time: that call only
                    // shows a dialog or starts a summary, and startRestore, which reads the label,
                    // runs only once the user confirms later.
                    pendingEventLabel = pendingLabel;
                    return;
                  }
                } else {
                  message = "Drive restore failed - Something went wrong during the DriveApi call!";
                }

                Logger.error(LOG_TAG, message);
                Snackbar.make(coordinatorLayout, R.string.restore_failed, Snackbar.LENGTH_LONG).show();
                setProgressVisible(false);
              });

        } else {
          Logger.debug(LOG_TAG, "User clicked CANCEL");
          setProgressVisible(false);
        }
        break;


      case 1003:
        Logger.debug(LOG_TAG, "REQUEST_CODE_RESOLUTION");
        if (resultCode == RESULT_OK) {
          Logger.debug(LOG_TAG, "Connecting to Google API client now.");
          // Once the user has resolved the problem, connecting again leads to onConnected, which
          // resumes any pending action.
          apiClient.connect();
        } else {
          Logger.error(LOG_TAG, "Failed to connect to Google API client.");
          setProgressVisible(false);
        }

        break;

      // Handle local restore
      case 1000:
        Logger.debug(LOG_TAG, "REQUEST_CODE_GET_LOCAL_BACKUP_FILE_PATH");
        setProgressVisible(false);
        // onActivityResult runs before onResume, so the intent is kept and the restore with its
        // dialogs is started from onResume.
        if (resultCode == RESULT_OK) {
          // User has selected a backup file.
          // Save backup intent with file path and resume it in onResume()
          pendingLocalBackupIntent = data;
        }
        break;

      default:
        setProgressVisible(false);
    }

    super.onActivityResult(requestCode, resultCode, data);
  }


  /**
   * BackupLocalSheet collects the backup name and the attachment and settings flags. onBackup runs
   * a BACKUP DataBackupTask. The bar is shown while the sheet is open and hidden on cancel or when
   * the task finishes.
   */
  private void startLocalBackup() {
    Logger.info(LOG_TAG, "showAndExecuteLocalBackupTask()");
    new BackupLocalSheet().initialize(this, null, new BackupLocalSheet.BackupCallback() {
      @Override
      public void onCancelled() {
        BackupActivity.this.setProgressVisible(false);
      }

      @Override
      public void onBackup(String backupName, boolean hasAttachments, boolean includeSettings) {
        final BackupConfig backupConfig = new BackupConfig(BackupConfig.OperationType.BACKUP, backupName,
            includeSettings, hasAttachments);

        final DataBackupTask dataBackupTask = new DataBackupTask(backupConfig, (operationSuccess, extras) -> {
          // Handle success
          if (operationSuccess) {
            // Get full path of backup file and show it in UI
            String fullBackupFilePath = extras.getString("key_backup_full_file_path", "");

            // tell the user where file was backed up to
            StringBuilder stringBuilder = new StringBuilder()
                .append(getString(R.string.data_successfully_backed_up))
                .append(!TextUtils.isEmpty(fullBackupFilePath) ? ": " + fullBackupFilePath : fullBackupFilePath);

            // The snackbar stays until dismissed. The OK action does nothing beyond closing it.
            Snackbar.make(coordinatorLayout, stringBuilder.toString(), Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, view -> {
                })
                .show();

            // Update Preference with new last backup date
            long currentTimeMillis = System.currentTimeMillis();
            PrefsHelper.getInstance(BackupActivity.this)
                .putLong("last_backup_date_local", currentTimeMillis);

            // Update UI with new backup date
            showLastBackupDate(currentTimeMillis, true);

            Logger.debug(LOG_TAG, "Local backup successful");
            logFirebaseEvent("BA_backup_local", "backup_restore", LOG_TAG);

          } else {
            // Display error Toast
            es.dmoral.toasty.Toasty.error(BackupActivity.this, getString(R.string.backup_failed), Toast.LENGTH_LONG).show();
            Logger.error(LOG_TAG, "ERROR - Local backup failed!");
          }
          BackupActivity.this.setProgressVisible(false);
        });
        dataBackupTask.execute();
      }
    });
    setProgressVisible(true);
  }


  /**
   * Replaces the row's text with the last_backup label, two spaces and the formatted date, then
   * reveals the container row for the local or Drive backup.
   */
  private void showLastBackupDate(long date, Boolean isLocalBackup) {
    String dateString = getString(R.string.last_backup) + "  " + dateFormat.format(date);
    int layoutId;

    if (isLocalBackup) {
      localBackupDateView.setText(dateString);
      layoutId = R.id.layout_last_backup_date_local;
    } else {
      driveBackupDateView.setText(dateString);
      layoutId = R.id.layout_last_backup_date_drive;
    }

    findViewById(layoutId).setVisibility(View.VISIBLE);
  }
}
