// Stand-in for checklistview's ChecklistManager (it.feio.android:checklistview, not served by the
// registry): turns an EditText into a checklist, one CheckBox row per line ("[x]" checked, "[ ]"
// unchecked) plus an empty new-entry row, and turns that checklist back into the EditText.
package it.feio.android.checklistview.models;

import android.content.Context;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import it.feio.android.checklistview.exceptions.ViewNotSupportedException;

public class ChecklistManager {
    private static final String CHECKED = "[x]";
    private static final String UNCHECKED = "[ ]";

    private final Context context;
    private String newEntryHint = "";
    /** 0 leaves a checked row in place, 1 moves it to the bottom, 2 to the top of the checked rows. */
    private int moveCheckedOnBottom;
    private boolean keepChecked = true;
    private boolean showCheckMarks = true;
    /** The EditText last converted; converting the checklist gives it back with the rebuilt text. */
    private EditText editText;
    /** The checklist last made: its rows, then the new-entry row last. */
    private LinearLayout checklist;

    public ChecklistManager(Context context) {
        this.context = context;
    }

    public ChecklistManager newEntryHint(String hint) {
        newEntryHint = hint;
        return this;
    }

    public ChecklistManager moveCheckedOnBottom(int mode) {
        moveCheckedOnBottom = mode;
        return this;
    }

    public ChecklistManager keepChecked(boolean keepChecked) {
        this.keepChecked = keepChecked;
        return this;
    }

    public ChecklistManager showCheckMarks(boolean showCheckMarks) {
        this.showCheckMarks = showCheckMarks;
        return this;
    }

    public View convert(View view) throws ViewNotSupportedException {
        if (view instanceof EditText) {
            editText = (EditText) view;
            checklist = new LinearLayout(context);
            checklist.setOrientation(LinearLayout.VERTICAL);
            String text = editText.getText().toString();
            for (String line : text.isEmpty() ? new String[0] : text.split("\n")) {
                boolean checked = line.startsWith(CHECKED);
                checklist.addView(newRow(checked || line.startsWith(UNCHECKED) ? line.substring(3) : line, checked));
            }
            checklist.addView(newEntry());
            return checklist;
        }
        if (view != null && view == checklist) {
            editText.setText(getText());
            return editText;
        }
        throw new ViewNotSupportedException("Cannot convert " + view);
    }

    public void replaceViews(View oldView, View newView) {
        ViewGroup parent = (ViewGroup) oldView.getParent();
        int index = parent.indexOfChild(oldView);
        parent.removeViewAt(index);
        parent.addView(newView, index, oldView.getLayoutParams());
    }

    public String getText() {
        StringBuilder text = new StringBuilder();
        String separator = "";
        for (int i = 0; checklist != null && i < checklist.getChildCount() - 1; i++) {
            boolean checked = isChecked(checklist, i);
            if (checked && !keepChecked) {
                continue;
            }
            text.append(separator).append(showCheckMarks ? (checked ? CHECKED : UNCHECKED) : "")
                    .append(((EditText) ((ViewGroup) checklist.getChildAt(i)).getChildAt(1)).getText());
            separator = "\n";
        }
        return text.toString();
    }

    public int getCheckedCount() {
        int count = 0;
        for (int i = 0; checklist != null && i < checklist.getChildCount() - 1; i++) {
            count += isChecked(checklist, i) ? 1 : 0;
        }
        return count;
    }

    private static boolean isChecked(ViewGroup list, int index) {
        return ((CheckBox) ((ViewGroup) list.getChildAt(index)).getChildAt(0)).isChecked();
    }

    private LinearLayout newRow(String text, boolean checked) {
        final LinearLayout row = new LinearLayout(context);
        CheckBox checkBox = new CheckBox(context);
        checkBox.setChecked(checked);
        final EditText item = new EditText(context);
        // One line of text per row: Enter moves on instead of breaking the line, long text wraps.
        item.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        item.setHorizontallyScrolling(false);
        item.setMaxLines(Integer.MAX_VALUE);
        item.setBackground(null);
        item.setTextSize(TypedValue.COMPLEX_UNIT_PX, editText.getTextSize());
        item.setTextColor(editText.getTextColors());
        item.setHintTextColor(editText.getHintTextColors());
        item.setTypeface(editText.getTypeface());
        item.setText(text);
        strike(item, checked);
        checkBox.setOnCheckedChangeListener((button, isChecked) -> {
            strike(item, isChecked);
            move(row, isChecked);
        });
        row.addView(checkBox);
        row.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return row;
    }

    /** An empty row with the hint; once typed into it becomes a row and a new one follows it. */
    private LinearLayout newEntry() {
        final LinearLayout entry = newRow("", false);
        entry.getChildAt(0).setVisibility(View.INVISIBLE);
        final EditText item = (EditText) entry.getChildAt(1);
        item.setHint(newEntryHint);
        item.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    item.removeTextChangedListener(this);
                    item.setHint(null);
                    entry.getChildAt(0).setVisibility(View.VISIBLE);
                    ((ViewGroup) entry.getParent()).addView(newEntry());
                }
            }
        });
        return entry;
    }

    private static void strike(EditText item, boolean checked) {
        item.setPaintFlags(checked ? item.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                : item.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /** Puts a checked row at the bottom (1) or on top of the checked rows (2), an unchecked one above them. */
    private void move(LinearLayout row, boolean checked) {
        ViewGroup list = (ViewGroup) row.getParent();
        if (moveCheckedOnBottom == 0 || list == null) {
            return;
        }
        list.removeView(row);
        int index = list.getChildCount() - 1;
        if (!checked || moveCheckedOnBottom == 2) {
            for (index = 0; index < list.getChildCount() - 1 && !isChecked(list, index); index++) {
            }
        }
        list.addView(row, index);
    }
}
