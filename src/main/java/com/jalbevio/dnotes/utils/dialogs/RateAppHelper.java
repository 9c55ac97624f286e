/*
 * Counts app launches in preferences and, once the count passes 18, asks whether the user likes
 * the app. recordLaunch is meant to run once per launch, and it returns early while
 * "pref_rate_dont_show_again" is true. Answering yes opens a second dialog that asks for a rating.
 * Answering no sets the flag and opens FeedbackActivity. In the rating dialog, yes and no both set
 * the flag, while later zeroes the counter. If the first dialog is closed without a choice, every
 * later launch past the 18th shows it again.
 */
package com.jalbevio.dnotes.utils.dialogs;

import android.content.Context;
import android.content.Intent;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.FeedbackActivity;
import com.jalbevio.dnotes.utils.AppNavigator;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.PrefsHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RateAppHelper {

	private static final String TAG = "m";

	public static void recordLaunch(final Context context) {
		Logger.info(TAG, "appLaunched()");

		final PrefsHelper prefs = PrefsHelper.getInstance(context);

		if (prefs.getBoolean("pref_rate_dont_show_again", false)) {
			Logger.debug(TAG, "Don't show rate app again: true");
			return;
		} else {
			Logger.debug(TAG, "Don't show rate app again: false");
		}

		// Get and increment launch counter.
		long launchCount = prefs.getLong("pref_rate_launch_count", 0) + 1;
		// The incremented count is saved before the threshold check, so a stored 18 becomes 19 and
		// counts for this launch.
		prefs.putLong("pref_rate_launch_count", launchCount);
		Logger.debug(TAG, "Number of times app launched: " + launchCount);

		// Get date of first launch
		long dateFirstLaunch = prefs.getLong("pref_rate_date_first_launched", 0);
		// A stored 0 means no first-launch date has been saved yet, so the current time is written
		// once and kept on later launches. The date is only logged and never affects whether the
		// prompt appears.
		if (dateFirstLaunch == 0) {
			dateFirstLaunch = System.currentTimeMillis();
			prefs.putLong("pref_rate_date_first_launched", dateFirstLaunch);
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(dateFirstLaunch);

		Logger.debug(TAG, "Date of first app launch: " +
				new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault())
						.format(calendar.getTime()));

		// Prompt only after enough launches
		if (launchCount > 18) {
			// The comparison is strict, so the first prompt appears on the 19th counted launch.
			showRatingPrompt(context, prefs);
		}
	}

	private static void showRatingPrompt(final Context context, final PrefsHelper prefs) {
		Logger.info(TAG, "showRatingPrompt()");

		new MaterialDialog.Builder(context).title(R.string.app_name)
				.content(R.string.md_do_you_like_the_app)
				.positiveText(R.string.md_yes)
				.negativeText(R.string.md_no)
				.onPositive((dialog, which) -> {
					Logger.debug(TAG, "Showing ask to rate app dialog now");
					askToRateApp(context, prefs);
				})
				.onNegative((dialog, which) -> {
					Logger.debug(TAG, "Showing feedback activity; setting dont_show_again = true");
					// The flag is written before FeedbackActivity starts, so the prompt stays off
					// even if the start throws. Any such exception is logged and not rethrown.
					prefs.putBoolean("pref_rate_dont_show_again", true);
					try {
						context.startActivity(new Intent(context, FeedbackActivity.class));
					} catch (Exception e) {
						Logger.error(TAG, "Exception starting FeedbackActivity", e);
					}
				}).show();
	}

	private static void askToRateApp(final Context context, final PrefsHelper prefs) {
		Logger.info(TAG, "askToRateApp()");

		new MaterialDialog.Builder(context).title(R.string.rate_app)
				.content(R.string.md_would_you_mind_rating_d_notes)
				.positiveText(R.string.md_yes)
				.neutralText(R.string.md_later)
				.negativeText(R.string.md_no)
				.onPositive((dialog, which) -> {
					Logger.debug(TAG, "User clicked YES; settings dont_show_again = true");
					prefs.putBoolean("pref_rate_dont_show_again", true);
					AppNavigator.rateApp(context);
				})
				.onNegative((dialog, which) -> {
					Logger.debug(TAG, "User clicked NO; settings dont_show_again = true");
					prefs.putBoolean("pref_rate_dont_show_again", true);
				}).onNeutral((dialog, which) -> {
					Logger.debug(TAG,"User clicked LATER; settings don't_show_again = 'false' AND reset launch counter = 0");
					// Writing false and a zero count restarts the countdown: the next launch
					// counts as 1, and the prompt returns after 19 more launches.
					prefs.putBoolean("pref_rate_dont_show_again", false);
					prefs.putLong("pref_rate_launch_count", 0);
				}).show();
	}
}
