/*
 * Binds the rows of a note cursor to card views in the main note list. For each row,
 * onBindViewHolder stores the holder and a freshly built Note in fields, and every bind helper
 * reads those two fields, so the helpers have to run in the order set there: loadNote, then
 * updateViews, then typeface and text colour. Inside updateViews, later steps read the
 * visibilities that earlier steps set: bindReminder may replace the body text, bindIcons checks
 * the more-attachments icon set by bindThumbnails, and updateBackground uses the resulting
 * visibilities to decide on the text area and gradient. Locked notes get a placeholder body with
 * no thumbnails or flex row, and the display options come from preferences cached by
 * loadPreferences.
 */
package com.jalbevio.dnotes.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.Space;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.signature.ObjectKey;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.ImageLoader;
import com.jalbevio.dnotes.db.AttachmentTableHelper;
import com.jalbevio.dnotes.db.CategoryTableHelper;
import com.jalbevio.dnotes.model.Attachment;
import com.jalbevio.dnotes.model.Note;
import com.jalbevio.dnotes.utils.CheckboxUtils;
import com.jalbevio.dnotes.utils.ColorUtils;
import com.jalbevio.dnotes.utils.DateUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.PrefsHelper;
import com.jalbevio.dnotes.utils.ThumbnailHelper;
import com.jalbevio.dnotes.utils.TypefaceManager;
import com.google.android.flexbox.FlexboxLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class NoteListAdapter extends CursorRecyclerAdapter<RecyclerView.ViewHolder> {

    private static final String logTag = "c";

    private final Context context;
    /**
     * Resource integers read once: the title gets the note size plus the title offset, and the
     * flex-row texts get the note size minus the flex offset.
     */
    private final int flexTextSizeOffset, titleTextSizeOffset;

    /**
     * Holder and note of the row currently being bound; both are overwritten by each
     * onBindViewHolder call and are only meaningful during that call.
     */
    private NoteViewHolder holder;
    private Note note;

    /**
     * Preference values cached by loadPreferences; a changed setting reaches the rows only after
     * loadPreferences runs again and the rows are rebound.
     */
    private int previewLines;
    private String dateFormat;

    private boolean showModificationTime, darkCards, contrastingText, gradientCards;

    public NoteListAdapter(Context context, Cursor cursor) {
        super(cursor);
        // Declares ids stable, which RecyclerView uses to match rows across data changes.
        setHasStableIds(true);
        this.context = context;
        this.flexTextSizeOffset = this.context.getResources().getInteger(R.integer.default_flex_box_text_size_offset);
        this.titleTextSizeOffset = this.context.getResources().getInteger(R.integer.default_note_title_text_size_offset);
        loadPreferences();
    }

    private void loadNote(Cursor cursor) {
        note = new Note();
        // Columns are looked up by name on every bind, so the cursor has to include every column
        // read here.
        note.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        note.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        note.setContent(cursor.getString(cursor.getColumnIndex("content")));
        note.setColor(cursor.getInt(cursor.getColumnIndex("color")));
        // The stored font size is lowered by one before use, e.g. a stored 17 gives 17 - 1 = 16 as
        // the body text size in applyTextSize.
        note.setFontSize(cursor.getInt(cursor.getColumnIndex("font_size")) - 1);
        note.setFavourite(cursor.getInt(cursor.getColumnIndex("is_favourite")));
        note.setLocked(cursor.getInt(cursor.getColumnIndex("is_locked")));
        note.setChecklist(cursor.getInt(cursor.getColumnIndex("is_checklist")));
        note.setAlarm(cursor.getLong(cursor.getColumnIndex("alarm")));
        note.setReminderFired(cursor.getInt(cursor.getColumnIndex("is_reminder_fired")));
        note.setCategoryId(cursor.getString(cursor.getColumnIndex("category_uuid")));
        note.setArchive(cursor.getInt(cursor.getColumnIndex("is_archive")));
        note.setLastModifiedDate(cursor.getString(cursor.getColumnIndex("last_modified_date")));
        note.setPinned(cursor.getInt(cursor.getColumnIndex("is_pinned")));
        note.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
        // Attachments are queried on each bind, passing 4 along with the note's uuid;
        // bindThumbnails fills three slots and uses a fourth entry only to show the
        // more-attachments icon.
        note.setAttachments(AttachmentTableHelper.getAttachmentsForNote(note.getUuid(), 4));
    }

    private void updateViews() {
        // Locked notes hide everything that could reveal content (flex row, thumbnails, more icon
        // and spacer) and show a fixed block of asterisks as the body.
        if (note.getLocked() == 1) {
            holder.flexboxLayout.setVisibility(View.GONE);
            bindTitle();
            holder.bodyText.setVisibility(View.VISIBLE);
            holder.bodyText.setText("**************\n*********\n**********");
            holder.thumbnail1.setVisibility(View.GONE);
            holder.thumbnail2.setVisibility(View.GONE);
            holder.thumbnail3.setVisibility(View.GONE);
            holder.moreAttachmentsIcon.setVisibility(View.GONE);
            holder.spaceRow.setVisibility(View.GONE);
        } else {
            // Thumbnails are bound first because bindIcons and updateBackground later read the
            // visibilities set here.
            bindThumbnails();
            bindTitle();

            if (!note.getContent().isEmpty()) {
                if (note.getChecklist() == 1) {
                    // Checklist markup is turned into symbols only on the in-memory note, which is
                    // rebuilt from the cursor on every bind.
                    note.setContent(CheckboxUtils.toSymbols(note.getContent()));
                }
                // A preview line count of 0 from preferences hides the body entirely.
                if (previewLines != 0) {
                    holder.bodyText.setVisibility(View.VISIBLE);
                    holder.bodyText.setMaxLines(previewLines);
                    holder.bodyText.setText(note.getContent());
                } else {
                    holder.bodyText.setVisibility(View.GONE);
                }
            } else holder.bodyText.setVisibility(View.GONE);

            // Runs after the body text is set, because for a note with no title and no content it
            // writes reminder text into the body.
            bindReminder();
            bindCategory();
            bindModifiedDate();

            // The flex row is hidden only when it would be empty: no category id, no alarm, no
            // fired reminder and no modification time to show.
            if (TextUtils.isEmpty(note.getCategoryId()) && note.getAlarm() == 0 && note.getReminderFired() == 0 && !showModificationTime) {
                holder.flexboxLayout.setVisibility(View.GONE);
            } else holder.flexboxLayout.setVisibility(View.VISIBLE);
        }
        // Runs for locked and unlocked notes; updateBackground must follow bindIcons because it
        // reads the icon row's visibility.
        bindIcons();
        updateBackground();
        applyTextSize();

        // Dark-card mode replaces the note's own colour with one fixed card colour.
        if (darkCards) holder.cardView.setCardBackgroundColor(ContextCompat.getColor(context, R.color.cardview_background_dark));
        else holder.cardView.setCardBackgroundColor(note.getColor());
    }

    private void bindTitle() {
        if (note.getTitle().isEmpty()) {
            holder.titleText.setVisibility(View.GONE);
        } else {
            holder.titleText.setVisibility(View.VISIBLE);
            holder.titleText.setText(note.getTitle());
            // Unlocked notes allow two title lines, locked ones only one.
            if (note.getLocked() == 0) holder.titleText.setMaxLines(2);
            else holder.titleText.setMaxLines(1);
        }
    }

    private void bindThumbnails() {
        int thumbnailCount = note.getAttachments().size();
        if (thumbnailCount > 0) {
            for (int i = 0; i < thumbnailCount; i++) {
                ImageView imageView = null;
                // There are only three thumbnail views; at the fourth attachment the loop shows
                // the more-attachments icon and spacer and returns, skipping the switch below.
                // With 5 attachments, indexes 0 to 2 are loaded and index 3 ends the method.
                switch (i) {
                    case 0:
                        imageView = holder.thumbnail1;
                        break;
                    case 1:
                        imageView = holder.thumbnail2;
                        break;
                    case 2:
                        imageView = holder.thumbnail3;
                        break;
                    default:
                        holder.moreAttachmentsIcon.setVisibility(View.VISIBLE);
                        holder.spaceRow.setVisibility(View.VISIBLE);
                        return;
                }
                imageView.setVisibility(View.VISIBLE);
                // The attachment's created date is the cache signature, so a thumbnail is loaded
                // again only when that value changes.
                ImageLoader.getImageManager(context).loadUri(ThumbnailHelper.getThumbnailUri((Attachment) note.getAttachments().get(i)))
                        .setSignature(new ObjectKey(((Attachment) note.getAttachments().get(i)).getCreatedDate()))
                        .into(imageView);
            }
        }
        // Hides the slots the loop left unused in a recycled row; case 1 falls through into case
        // 2, so both thumbnail 2 and thumbnail 3 are hidden. With 2 attachments only thumbnail 3
        // is hidden, then the more icon is hidden and the spacer shown.
        switch (thumbnailCount) {
            case 0:
                holder.thumbnail1.setVisibility(View.GONE);
                holder.thumbnail2.setVisibility(View.GONE);
                holder.thumbnail3.setVisibility(View.GONE);
                holder.moreAttachmentsIcon.setVisibility(View.GONE);
                holder.spaceRow.setVisibility(View.GONE);
                return;
            case 1:
                holder.thumbnail2.setVisibility(View.GONE);
            case 2:
                holder.thumbnail3.setVisibility(View.GONE);
                break;
            case 3:
                break;
            default:
                return;
        }
        holder.moreAttachmentsIcon.setVisibility(View.GONE);
        holder.spaceRow.setVisibility(View.VISIBLE);
    }

    private void bindReminder() {
        // An alarm value above 0 counts as set; the fired flag is checked only when no alarm is
        // set.
        if (note.getAlarm() > 0) {
            holder.reminderLayout.setVisibility(View.VISIBLE);
            SimpleDateFormat dateFormat;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(note.getAlarm());
            dateFormat = new SimpleDateFormat(this.dateFormat, Locale.getDefault());

            // With no title and no content the body shows the due text so the card is not blank;
            // this overrides the GONE that updateViews set for the empty content.
            if (note.getTitle().isEmpty() && note.getContent().isEmpty()) {
                holder.bodyText.setVisibility(View.VISIBLE);
                String bodyText = context.getString(R.string.md_reminder_due) + " " + dateFormat.format(calendar.getTime());
                holder.bodyText.setText(bodyText);
            }
            holder.reminderText.setText(dateFormat.format(calendar.getTime()));
        } else if (note.getReminderFired() == 1) {
            holder.reminderText.setVisibility(View.VISIBLE);
            holder.reminderLayout.setVisibility(View.VISIBLE);

            if (note.getTitle().isEmpty() && note.getContent().isEmpty()) {
                holder.bodyText.setVisibility(View.VISIBLE);
                holder.bodyText.setText(context.getString(R.string.reminder_fired));
            }
            holder.reminderText.setText(context.getString(R.string.reminder_fired));

        } else {
            holder.reminderLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The category text is shown only when the lookup returns a non-empty title.
     */
    private void bindCategory() {
        // A null or empty category id hides the text without querying the category table.
        if (!TextUtils.isEmpty(note.getCategoryId())) {
            String title = CategoryTableHelper.getCategoryTitle(note.getCategoryId());
            if (!title.isEmpty()) {
                holder.categoryText.setVisibility(View.VISIBLE);
                holder.categoryText.setText(title);
            } else holder.categoryText.setVisibility(View.GONE);
        } else holder.categoryText.setVisibility(View.GONE);
    }

    private void bindModifiedDate() {
        if (showModificationTime) {
            try {
                // The stored date string is reformatted into the display format with a trailing
                // space; a string that fails to parse is logged and the text view is hidden.
                String modifiedString = String.format("%s ", DateUtils.reformatDate(note.getLastModifiedDate(), dateFormat));
                holder.modifiedText.setText(modifiedString);
                holder.modifiedText.setVisibility(View.VISIBLE);
            } catch (ParseException e) {
                Logger.error(logTag, "ParseException parsing last modified date", e);
                holder.modifiedText.setVisibility(View.GONE);
            }
        } else holder.modifiedText.setVisibility(View.GONE);
    }

    private void bindIcons() {
        // Records whether any icon in the icon row is visible so the row can be hidden when it
        // would be empty.
        boolean iconShown = false;
        if (note.getFavourite() == 1) {
            holder.favoriteIcon.setVisibility(View.VISIBLE);
            iconShown = true;
        } else holder.favoriteIcon.setVisibility(View.GONE);

        if (note.getArchive() == 1) {
            holder.archiveIcon.setVisibility(View.VISIBLE);
            iconShown = true;
        } else holder.archiveIcon.setVisibility(View.GONE);

        if (note.getPinned() == 1) {
            holder.pinIcon.setVisibility(View.VISIBLE);
            iconShown = true;
        } else holder.pinIcon.setVisibility(View.GONE);

        // If bindThumbnails already showed the more-attachments icon it counts as shown; otherwise
        // a locked note with attachments shows it here, since its thumbnails are hidden.
        if (holder.moreAttachmentsIcon.getVisibility() != View.VISIBLE) {
            if (note.getLocked() == 1 && note.getAttachments().size() > 0) {
                holder.moreAttachmentsIcon.setVisibility(View.VISIBLE);
                iconShown = true;
            }
        } else iconShown = true;

        if (iconShown) holder.imageLayout.setVisibility(View.VISIBLE);
        else holder.imageLayout.setVisibility(View.GONE);
    }

    private void updateBackground() {
        boolean hasVisibleContent = false;
        // A card with no title, no visible body, no flex row and no icons hides its text area and
        // spacer when the first thumbnail is visible, so the card shows only images; with no
        // thumbnail either, hasVisibleContent stays false and no gradient is applied.
        if (note.getTitle().isEmpty() && (note.getContent().isEmpty() || holder.bodyText.getVisibility() == View.GONE)
                && holder.flexboxLayout.getVisibility() == View.GONE && holder.imageLayout.getVisibility() == View.GONE) {
            if (holder.thumbnail1.getVisibility() == View.VISIBLE) {
                holder.contentLayout.setVisibility(View.GONE);
                holder.spaceRow.setVisibility(View.GONE);
                hasVisibleContent = true;
            }
        } else {
            holder.contentLayout.setVisibility(View.VISIBLE);
            hasVisibleContent = true;
        }

        // The gradient is used only when the preference is on and the card shows something;
        // setBackgroundResource(0) removes a gradient left on a recycled row.
        if (gradientCards && hasVisibleContent)
            holder.containerLayout.setBackgroundResource(R.drawable.row_item_gradient_background);
        else holder.containerLayout.setBackgroundResource(0);
    }

    private void applyTypeface() {
        // A new TypefaceManager is made on each bind to fetch the typeface.
        Typeface typeface = (new TypefaceManager()).getTypeface();
        // Locked titles use normal weight and other titles bold; the modification time is set in
        // italics.
        if (note.getLocked() == 1) {
            holder.titleText.setTypeface(typeface, Typeface.NORMAL);
        } else {
            holder.titleText.setTypeface(typeface, Typeface.BOLD);
        }
        holder.bodyText.setTypeface(typeface, Typeface.NORMAL);
        holder.reminderText.setTypeface(typeface, Typeface.NORMAL);
        holder.categoryText.setTypeface(typeface, Typeface.NORMAL);
        holder.modifiedText.setTypeface(typeface, Typeface.ITALIC);
    }

    private void applyTextSize() {
        // E.g. with a font size of 16 and a title offset of 2, the title gets 16 + 2 = 18 while
        // the body stays at 16.
        holder.titleText.setTextSize(note.getFontSize() + titleTextSizeOffset);
        holder.bodyText.setTextSize(note.getFontSize());
        // Flex-row text sizes are set only for unlocked notes, the only ones whose flex row can be
        // visible; with a font size of 16 and a flex offset of 4, say, those texts get 16 - 4 =
        // 12.
        if (note.getLocked() == 0) {
            holder.reminderText.setTextSize(note.getFontSize() - flexTextSizeOffset);
            holder.categoryText.setTextSize(note.getFontSize() - flexTextSizeOffset);
            holder.modifiedText.setTextSize(note.getFontSize() - flexTextSizeOffset);
        }
    }

    private void applyTextColor() {
        // Text is white unless contrasting text is on and cards keep their own colour; only then
        // does ColorUtils pick a colour from the note's background, so dark cards always get white
        // text.
        int color = Color.WHITE;
        if (contrastingText && !darkCards) {
            color = ColorUtils.getContrastingTextColor(note.getColor());
        }
        holder.titleText.setTextColor(color);
        holder.bodyText.setTextColor(color);
        holder.modifiedText.setTextColor(color);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_main_note, parent, false);
        return new NoteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vHolder, Cursor cursor) {
        // Kept in a field because every bind helper writes to this holder.
        holder = (NoteViewHolder) vHolder;
        loadNote(cursor);
        updateViews();
        applyTypeface();
        applyTextColor();
    }

    @SuppressWarnings("WeakerAccess")
    public void loadPreferences() {
        PrefsHelper prefsHelper = PrefsHelper.getInstance(context);
        previewLines = prefsHelper.getInt("settings_note_number_preview_lines", context.getResources().getInteger(R.integer.default_number_of_preview_lines));
        showModificationTime = prefsHelper.getBoolean("settings_modification_time_stamp", false);
        darkCards = prefsHelper.getBoolean("settings_dark_note_cards", false);
        contrastingText = prefsHelper.getBoolean("settings_contrasting_text_color", true);
        gradientCards = prefsHelper.getBoolean("settings_gradient_note_cards", true);
        // The same format is used for reminder times and for the modification date.
        dateFormat = DateUtils.getDateDisplayFormat();
    }

    /**
     * View references looked up once for each inflated row.
     */
    private static class NoteViewHolder extends RecyclerView.ViewHolder {

        final ImageView thumbnail1, thumbnail2, thumbnail3, favoriteIcon, archiveIcon, pinIcon;
        final ImageView moreAttachmentsIcon;
        final TextView titleText, bodyText, categoryText, modifiedText, reminderText;
        final FlexboxLayout flexboxLayout;
        final RelativeLayout reminderLayout, contentLayout;
        final LinearLayout imageLayout, containerLayout;
        final CardView cardView;
        final Space spaceRow;

        private NoteViewHolder(View itemView) {
            super(itemView);
            thumbnail1 = itemView.findViewById(R.id.image_thumbnail_1);
            thumbnail2 = itemView.findViewById(R.id.image_thumbnail_2);
            thumbnail3 = itemView.findViewById(R.id.image_thumbnail_3);
            titleText = itemView.findViewById(R.id.text_note_title_row);
            bodyText = itemView.findViewById(R.id.text_note_body_row);
            favoriteIcon = itemView.findViewById(R.id.image_note_row_favorite);
            cardView = itemView.findViewById(R.id.card_view_row_main);
            categoryText = itemView.findViewById(R.id.text_category_title_row);
            flexboxLayout = itemView.findViewById(R.id.layout_note_row_flexbox);
            modifiedText = itemView.findViewById(R.id.text_modification_note_row);
            reminderText = itemView.findViewById(R.id.text_flexbox_reminder);
            reminderLayout = itemView.findViewById(R.id.layout_reminder_note_row);
            archiveIcon = itemView.findViewById(R.id.image_note_row_archive);
            imageLayout = itemView.findViewById(R.id.layout_note_row_image);
            pinIcon = itemView.findViewById(R.id.image_note_row_pin_notification);
            moreAttachmentsIcon = itemView.findViewById(R.id.image_note_row_more_attachments);
            contentLayout = itemView.findViewById(R.id.layout_note_row_content);
            spaceRow = itemView.findViewById(R.id.space_note_row);
            containerLayout = itemView.findViewById(R.id.layout_note_row_container_main);
        }
    }
}
