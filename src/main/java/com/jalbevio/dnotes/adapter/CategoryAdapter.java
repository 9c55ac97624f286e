/*
 * Shows categories as rows of a MaterialDialog list for picking a note's category. Each row gets a
 * label icon in the category's colour, filled when hidden is 0 and outlined otherwise, a title
 * emphasised when it is the note's current category, and a note count badge tinted with the note's
 * colour. In EditorActivity the counts are shifted by one to reflect the note moving from
 * originalUuid to its current category. Nothing binds until the dialog has called setDialog, and
 * taps go to the DialogItemListener together with that dialog.
 */
package com.jalbevio.dnotes.adapter;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.EditorActivity;
import com.jalbevio.dnotes.db.NoteTableHelper;
import com.jalbevio.dnotes.model.Category;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.utils.ColorUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.TypefaceManager;
import com.jalbevio.dnotes.utils.callbacks.DialogItemListener;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>
        implements com.afollestad.materialdialogs.internal.MDAdapter {

    private static final String TAG = "b";

    static class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /** Reference to {@link ImageView} shown in each item of the {@link RecyclerView} */
        final ImageView icon;

        /** Reference to {@link TextView} containing the title of the category */
        final TextView titleText;

        /** Reference to {@link TextView} containing the note count of each category*/
        final TextView countText;

        /** Reference to the parent {@link CategoryAdapter} */
        final CategoryAdapter adapter;

        CategoryViewHolder(View view, CategoryAdapter adapter) {
            super(view);

            this.icon = view.findViewById(R.id.image_simple_list_item);
            this.titleText = view.findViewById(R.id.text_simple_list_item);
            this.countText = view.findViewById(R.id.text_simple_list_count_item);
            this.adapter = adapter;

            // The whole row is clickable and the holder handles the click itself.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (adapter.itemListener != null) {
                // The position is read at click time, so the reported category matches the row's
                // current place; with no listener a tap does nothing.
                adapter.itemListener.onItemSelected(adapter.dialog, getAdapterPosition(), adapter.getItem(getAdapterPosition()));
            }
        }
    }

    private final Activity activity;
    private final List<Category> categories;
    private final Note note;
    /**
     * Compared with note.getCategoryId() in bindCount; when the two differ, each side's count is
     * adjusted by one.
     */
    private final String originalUuid;
    private final DialogItemListener itemListener;
    /**
     * Set in onCreateViewHolder, recomputed each time a row is inflated, and applied during
     * binding.
     */
    private int defaultTextColor;
    private int accentColor;
    private com.afollestad.materialdialogs.MaterialDialog dialog;

    public CategoryAdapter(Activity context,
                           List<Category> categories,
                           Note note,
                           String originalUuid,
                           DialogItemListener itemListener) {
        this.activity = context;
        this.categories = categories;
        this.note = note;
        this.originalUuid = originalUuid;
        this.itemListener = itemListener;
    }

    private void bindIcon(CategoryViewHolder holder, Category category) {
        // From API 22 up, the icon is tinted through a colour filter and the badge through
        // setTint; earlier versions go through DrawableCompat.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            Drawable drawable;
            if (category.getHidden() == 0) {
                drawable = android.support.v4.content.ContextCompat.getDrawable(activity, com.jalbevio.bergnotes.beta.R.drawable.ic_label_white_48);
            } else {
                drawable = android.support.v4.content.ContextCompat.getDrawable(activity, com.jalbevio.bergnotes.beta.R.drawable.ic_label_outline_white_48);
            }
            if (drawable != null) {
                // mutate() gives this row its own drawable state, so the filter does not recolour
                // other rows loading the same resource.
                drawable.mutate().setColorFilter(category.getColor(), PorterDuff.Mode.SRC_IN);
            }
            holder.icon.setImageDrawable(drawable);
            holder.countText.getBackground().setTint(note.getColor());
        } else {
            Drawable drawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(category.getHidden() == 0 ?
                    android.support.v4.content.ContextCompat.getDrawable(activity, com.jalbevio.bergnotes.beta.R.drawable.ic_label_white_48) :
                    android.support.v4.content.ContextCompat.getDrawable(activity, com.jalbevio.bergnotes.beta.R.drawable.ic_label_outline_white_48));
            holder.icon.setImageDrawable(drawable);
            android.support.v4.graphics.drawable.DrawableCompat.setTint(drawable.mutate(), category.getColor());

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                // setBackground needs API 16 or higher
                Drawable bgCircle = android.support.v4.graphics.drawable.DrawableCompat.wrap(holder.countText.getBackground());
                // Setting the wrapped drawable back on the view makes its tint show; on API 16 and
                // below the badge keeps its original colour.
                holder.countText.setBackground(bgCircle);
                android.support.v4.graphics.drawable.DrawableCompat.setTint(bgCircle.mutate(), note.getColor());
            }
        }
    }

    private void bindTitle(CategoryViewHolder holder, Category category) {
        holder.titleText.setText(category.getTitle());
        // The matching row is drawn in the category colour, bold at 16sp; every other row is reset
        // to the theme text colour, normal at 15sp, which clears highlighting left on a recycled
        // row.
        if (category.getUuid().equals(note.getCategoryId())) {
            Logger.debug(CategoryAdapter.TAG, "Highlighting category with UUID: " + category.getUuid() + "; Title: " + category.getTitle());
            holder.titleText.setTextColor(category.getColor());
            holder.titleText.setTypeface(new TypefaceManager().getTypeface(), Typeface.BOLD);
            holder.titleText.setTextSize(16);
        } else {
            holder.titleText.setTextColor(defaultTextColor);
            holder.titleText.setTypeface(new TypefaceManager().getTypeface(), Typeface.NORMAL);
            holder.titleText.setTextSize(15);
        }
    }

    private void bindCount(CategoryViewHolder holder, Category category) {
        String whereClause = "category_uuid = " + category.getQuotedUuid();
        int notes = NoteTableHelper.countNotes(activity, whereClause);
        // Counts come from the database and are adjusted only inside EditorActivity: the note's
        // current category gets one more unless it is the original, and the original gets one
        // fewer when the note points elsewhere. For example, moving a note from a category with 5
        // notes to one with 2 shows 4 and 3.
        if (note.getCategoryId().equals(category.getUuid())
                && !originalUuid.equals(category.getUuid())
                && activity instanceof EditorActivity) {
            Logger.debug(TAG, "Incrementing note count of category with ID: " + category.getUuid() + "; Title: " + category.getTitle());
            holder.countText.setText(String.valueOf(notes + 1));
        } else if (category.getUuid().equals(originalUuid)
                && !note.getCategoryId().equals(originalUuid)
                && activity instanceof EditorActivity) {
            Logger.debug(TAG, "Decrementing note count of category with ID: " + category.getUuid() + "; Title: " + category.getTitle());
            holder.countText.setText(String.valueOf(notes - 1));
        } else {
            holder.countText.setText(String.valueOf(notes));
        }

        // Set number text color contrasting to selected color
        holder.countText.setTextColor(accentColor);
    }

    private Category getItem(int position) {
        return categories.get(position);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        // Rows stay unbound until setDialog has provided the dialog, which onClick also passes to
        // the listener.
        if (dialog != null) {
            Category category = categories.get(position);

            // Bind data to views
            bindIcon(holder, category);
            bindTitle(holder, category);
            bindCount(holder, category);
        }
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.md_list_item_category, parent, false);

        defaultTextColor = ColorUtils.getThemeColor(activity, android.R.attr.textColorPrimary, android.R.color.black);
        // Chosen to contrast with the note colour, the same colour bindIcon uses for the count
        // badge.
        accentColor = ColorUtils.getContrastingTextColor(note.getColor());

        return new CategoryViewHolder(itemView, this);
    }

    @Override
    public void setDialog(com.afollestad.materialdialogs.MaterialDialog dialog) {
        // MDAdapter callback through which the dialog hands itself to the adapter.
        this.dialog = dialog;
    }
}
