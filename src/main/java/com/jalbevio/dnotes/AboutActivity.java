/*
 * Shows the app's about screen: binds a set of clickable rows, displays the installed version
 * name, and sends each row tap to an action such as rating, sharing, opening a URL, a licenses
 * dialog, a translators list or the change log. onCreate binds the views before loading the
 * version, because loadVersionName writes into versionTextView. Each handled tap ends with
 * logFirebaseEvent, tagged with a per-row action name and the category "about_app".
 */
package com.jalbevio.dnotes;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.utils.AppNavigator;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.dialogs.StartupManager;

public class AboutActivity extends ActivityHost implements View.OnClickListener {

  private TextView versionTextView;

  /**
   * Registers this activity as the click listener for every row, so all taps arrive in onClick and
   * are told apart by view id.
   */
  private void setupViews() {
    versionTextView = findViewById(R.id.app_version_name_text_view);
    findViewById(R.id.layout_rate).setOnClickListener(this);
    findViewById(R.id.layout_survey).setOnClickListener(this);
    findViewById(R.id.layout_feedback).setOnClickListener(this);
    findViewById(R.id.layout_licenses).setOnClickListener(this);
    findViewById(R.id.layout_change_log).setOnClickListener(this);
    findViewById(R.id.layout_linkedin).setOnClickListener(this);
    findViewById(R.id.layout_translator).setOnClickListener(this);
    findViewById(R.id.layout_github).setOnClickListener(this);
    findViewById(R.id.layout_share_app).setOnClickListener(this);
  }

  /**
   * Reads versionName from the package manager for this app's own package; if that lookup throws
   * NameNotFoundException, it falls back to the app_version_code string resource and logs the
   * failure instead of leaving the text unset.
   */
  private void loadVersionName() {
    String name;
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      name = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      name = getResources().getString(R.string.app_version_code);
      Logger.debug("AboutActivity", "NameNotFoundException accessing version name of app", e);
    }
    versionTextView.setText(name);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_about;
  }

  @Override
  public void onClick(View view) {
    // Each case assigns this and it is used once after the switch; an unknown id returns early, so
    // nothing is logged for it.
    String action;
    switch (view.getId()) {
      case R.id.layout_rate:
        AppNavigator.rateApp(this);
        action = "AA_rate_app";
        break;
      case R.id.layout_survey:
        AppNavigator.openUrl("https://goo.gl/forms/example");
        action = "AA_go_to_survey";
        break;
      case R.id.layout_feedback:
        AppNavigator.openFeedback(this);
        action = "AA_feedback";
        break;
      case R.id.layout_licenses:
        new de.psdev.licensesdialog.LicensesDialog.Builder(this)
            .setNotices(R.raw.notices)
            .setTitle(R.string.licenses)
            .setCloseText(R.string.ok)
            .build()
            .show();
        action = "AA_open_source_licenses";
        break;
      case R.id.layout_change_log:
        new StartupManager(this).showScreen(false);
        action = "AA_change_log";
        break;
      case R.id.layout_linkedin:
        AppNavigator.openUrl("https://www.linkedin.com/in/example-developer");
        action = "AA_go_to_linkedin";
        break;
      case R.id.layout_translator:
        new MaterialDialog.Builder(this)
            .title(R.string.about_translators)
            .items(R.array.translators)
            .show();
        action = "AA_translators";
        break;
      case R.id.layout_github:
        AppNavigator.openUrl("https://github.com/example-developer");
        action = "AA_go_to_github";
        break;
      case R.id.layout_share_app:
        AppNavigator.shareApp(this);
        action = "AA_share_app";
        break;
      default:
        return;
    }
    logFirebaseEvent(action, "about_app", "AboutActivity");
  }

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setupViews();
    loadVersionName();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // The toolbar home button closes the screen, and the event is still passed on to the
    // superclass afterwards.
    if (id == android.R.id.home) {
      finish();
    }
    return super.onOptionsItemSelected(item);
  }

}
