/*
 * Builds spinner rows where the closed view shows a caller-supplied selected text instead of its
 * list string, and the dropdown hides the first entry. The caller passes the list and the
 * positions to override, then calls setSelectedText whenever the choice changes. getView reads
 * that shared text and a call counter: position 0 is overridden on every call, but the positions
 * in changedPositions are overridden only from the second counted call on.
 */
package com.jalbevio.dnotes.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.ThemeHelper;

import java.util.Arrays;

public class SpinnerReminderAdapter extends ArrayAdapter<String> {

    private static final String TAG = "g";

    private String selectedText;
    private final int[] changedPositions;
    private final String logPrefix;
    /**
     * Read once when the adapter is built, so a later theme change does not recolor rows of this
     * adapter.
     */
    private final boolean useDarkText = ThemeHelper.isLightTheme();
    /**
     * Counts getView calls that did not return through a changed-position match; zero marks the
     * first call, which skips that override.
     */
    private int viewCount = 0;

    public SpinnerReminderAdapter(Context context, int[] changedPositions, String[] spinnerList, String logPrefix) {
        super(context, android.R.layout.simple_spinner_dropdown_item, spinnerList);
        Logger.debug(TAG, logPrefix + "SpinnerReminderAdapter()");
        this.changedPositions = changedPositions;
        this.logPrefix = logPrefix;
        Logger.info(TAG, logPrefix + "Change items at these positions: " + Arrays.toString(changedPositions));
        Logger.info(TAG, logPrefix + "Spinner list strings: " +  Arrays.toString(spinnerList));
    }

    public void setSelectedText(String selectedText) {
        this.selectedText = selectedText;
        // Redraws so that position 0 and the changed positions pick up the new text.
        this.notifyDataSetChanged();
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Rows other than 0 pass null as convertView to the parent, so the collapsed TextView
        // built for position 0 is never recycled into a visible row.
        View view;
        if (position == 0) {
            // To remove unused text in dropdown view
            TextView tv = new TextView(getContext());
            // Zero height plus GONE leaves no gap in the dropdown for entry 0, the slot that
            // mirrors the selection in the closed spinner.
            tv.setHeight(0);
            tv.setVisibility(View.GONE);
            view = tv;

        } else {
            // Always create a fresh view instead of reusing convertView
            view = super.getDropDownView(position, null, parent);
        }

        parent.setVerticalScrollBarEnabled(false);
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = super.getView(position, convertView, parent);

        // With changedPositions {3}, the first call for position 3 sees viewCount 0, keeps the
        // list string and raises the count to 1. The next call for position 3 shows selectedText
        // and returns before the increment.
        if (viewCount > 0) {
            Logger.debug(TAG, logPrefix + "getView()");
            Logger.info(TAG, logPrefix + "Counter of getView(): " + viewCount);

            // On a duplicate position the first match returns, so duplicates change nothing.
            for (int changedPosition : changedPositions) {
                if (changedPosition == position) {
                    Logger.info(TAG, logPrefix + "Matching position found: " + position);
                    Logger.info(TAG, logPrefix + "New text for item at position " + position + ": " + selectedText);
                    TextView textView = view.findViewById(android.R.id.text1);
                    if (useDarkText) {
                        textView.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.black_70));
                    }
                    textView.setText(selectedText);
                    return view;
                }
            }

            Logger.info(TAG, logPrefix + "No match found at position: " + position);
        }

        // The item at position 0 shows the selected text
        if (position == 0) {
            TextView textView = view.findViewById(android.R.id.text1);
            if (useDarkText) {
                textView.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.black_70));
            }
            textView.setText(selectedText);
        }

        viewCount++;

        return view;
    }

}
