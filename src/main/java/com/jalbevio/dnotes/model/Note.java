/*
 * Models a note: text, colour, font size, two date strings, int flags for favourite, locked,
 * checklist, trash, archive and pinned, a reminder with its fired flag and recurrence rule, a
 * category uuid, its own uuid and a list of attachments. Notes move between components as
 * Parcelables, and the attachment list is written last. differsFrom and differsInSchedule compare
 * two notes field by field. getVisibleColor caches a readability-adjusted colour, and setColor
 * invalidates that cache. Builder creates new notes seeded from preferences, a random uuid and the
 * current time.
 */
package com.jalbevio.dnotes.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.utils.ColorUtils;
import com.jalbevio.dnotes.utils.PrefsHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class Note implements Parcelable {
    private int id;
    private int color;
    private int fontSize;
    private String createdDate;
    private String title;
    private String content;
    private String lastModifiedDate;
    private int isFavourite;
    private int isLocked;
    private int isChecklist;
    private long alarm;
    private int isReminderFired;
    private int recurrenceRule;
    private int isTrash;
    private int isArchive;
    private String categoryId;
    private int isPinned;
    private String uuid;
    /**
     * Created lazily by getAttachments and addAttachment. It is transient, so serializers that
     * honour the modifier skip it, while the Parcel methods write it explicitly.
     */
    private transient List<Attachment> attachments;
    /**
     * Cached result for getVisibleColor, valid only while mustCheckLuminance is false.
     */
    private transient int visibleColor;
    private transient boolean mustCheckLuminance = true;

    /**
     * Strings start empty rather than null because differsFrom calls equals on them. An id of -1
     * makes isNew return true, and colour and font size stay -1 until set.
     */
    public Note() {
        id = -1;
        title = "";
        content = "";
        createdDate = "";
        color = -1;
        fontSize = -1;
        lastModifiedDate = "";
        isFavourite = 0;
        isLocked = 0;
        isChecklist = 0;
        alarm = 0L;
        isReminderFired = 0;
        recurrenceRule = 0;
        isTrash = 0;
        isArchive = 0;
        categoryId = "";
        isPinned = 0;
        uuid = "";
    }

    /**
     * Reads in exactly the order writeToParcel writes. The attachment list comes last and is
     * appended to the empty list that getAttachments creates.
     */
    protected Note(Parcel in) {
        id = in.readInt();
        title = in.readString();
        content = in.readString();
        createdDate = in.readString();
        color = in.readInt();
        fontSize = in.readInt();
        lastModifiedDate = in.readString();
        isFavourite = in.readInt();
        isLocked = in.readInt();
        isChecklist = in.readInt();
        alarm = in.readLong();
        isReminderFired = in.readInt();
        recurrenceRule = in.readInt();
        isTrash = in.readInt();
        isArchive = in.readInt();
        categoryId = in.readString();
        isPinned = in.readInt();
        uuid = in.readString();

        in.readList(getAttachments(), Attachment.class.getClassLoader());
    }

    public static final Creator<Note> CREATOR = new Creator<Note>() {
        @Override
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        @Override
        public Note[] newArray(int size) {
            return new Note[size];
        }
    };

    /**
     * The copy gets its own attachment list holding the same Attachment objects. Adding or
     * removing attachments on one note leaves the other note's list unchanged, but edits to a
     * shared Attachment show in both. The colour cache is not copied and is recomputed on first
     * use.
     */
    public Note(Note other) {
        copyFrom(other);
    }

    private void copyFrom(Note other) {
        id = other.id;
        title = other.title;
        content = other.content;
        createdDate = other.createdDate;
        color = other.color;
        fontSize = other.fontSize;
        lastModifiedDate = other.lastModifiedDate;
        isFavourite = other.isFavourite;
        isLocked = other.isLocked;
        isChecklist = other.isChecklist;
        alarm = other.alarm;
        isReminderFired = other.isReminderFired;
        recurrenceRule = other.recurrenceRule;
        isTrash = other.isTrash;
        isArchive = other.isArchive;
        categoryId = other.categoryId;
        isPinned = other.isPinned;
        uuid = other.uuid;
        attachments = null;
        setAttachments(other.getAttachments());
    }


    public long getAlarm() {
        return alarm;
    }

    public void setReminderFired(int isReminderFired) {
        this.isReminderFired = isReminderFired;
    }

    public void setAlarm(long alarm) {
        this.alarm = alarm;
    }

    /**
     * Creates the list on first use, so no list has to exist before the first add.
     */
    public void addAttachment(Attachment attachment) {
        if (this.attachments == null) {
            this.attachments = new ArrayList<>();
        }

        this.attachments.add(attachment);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Replaces the list with a fresh ArrayList holding the same elements, so later changes to the
     * caller's list do not reach this note. The argument must not be null, because the loop
     * iterates over it.
     */
    public void setAttachments(List<Attachment> attachments) {
        if (this.attachments == null) {
            this.attachments = new ArrayList<>();
        }

        List<Attachment> attachmentsCopy = new ArrayList<>();
        for (Attachment attachment : attachments) {
            attachmentsCopy.add(attachment);
        }
        this.attachments = attachmentsCopy;
    }

    /**
     * Returns true when any persisted field except id and the two dates differs. Attachments are
     * compared with List.equals, so the same attachments in a different order count as a
     * difference. String fields of this note must not be null, since equals is called on them.
     */
    public boolean differsFrom(Note other) {
        return !(title.equals(other.getTitle()) &&
                content.equals(other.getContent()) &&
                color == other.getColor() &&
                fontSize == other.getFontSize() &&
                isFavourite == other.getFavourite() &&
                isLocked == other.getLocked() &&
                isChecklist == other.getChecklist() &&
                !differsInSchedule(other) &&
                isTrash == other.getTrash() &&
                isArchive == other.getArchive() &&
                categoryId.equals(other.getCategoryId()) &&
                isPinned == other.getPinned() &&
                getAttachments().equals(other.getAttachments()) &&
                uuid.equals(other.getUuid()));
    }

    public int getReminderFired() {
        return isReminderFired;
    }

    public void setRecurrenceRule(int recurrenceRule) {
        this.recurrenceRule = recurrenceRule;
    }

    public void removeAttachment(Attachment attachment) {
        if (this.attachments != null) {
            // List.remove uses Attachment.equals, so the first attachment with equal field values
            // is removed even if it is a different instance. If no list exists yet, nothing
            // happens.
            this.attachments.remove(attachment);
        }
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Returns true if the alarm time, the fired flag or the recurrence rule differs; differsFrom
     * negates this for its schedule check.
     */
    public boolean differsInSchedule(Note other) {
        return alarm != other.getAlarm() ||
                isReminderFired != other.getReminderFired() ||
                recurrenceRule != other.getRecurrenceRule();
    }

    public int getRecurrenceRule() {
        return recurrenceRule;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public int getId() {
        return id;
    }

    /**
     * Resets the cache flag so that getVisibleColor recomputes using the new colour.
     */
    public void setColor(int color) {
        this.color = color;
        this.mustCheckLuminance = true;
    }

    public void setLastModifiedDate(String lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTitle() {
        return title;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getContent() {
        return content;
    }

    public void setFavourite(int isFavourite) {
        this.isFavourite = isFavourite;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setLocked(int isLocked) {
        this.isLocked = isLocked;
    }

    public int getColor() {
        return color;
    }

    public void setChecklist(int isChecklist) {
        this.isChecklist = isChecklist;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setTrash(int isTrash) {
        this.isTrash = isTrash;
    }

    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setArchive(int isArchive) {
        this.isArchive = isArchive;
    }

    public int getFavourite() {
        return isFavourite;
    }

    public void setPinned(int isPinned) {
        this.isPinned = isPinned;
    }

    public int getLocked() {
        return isLocked;
    }

    public int getChecklist() {
        return isChecklist;
    }

    public int getTrash() {
        return isTrash;
    }

    public int getArchive() {
        return isArchive;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public int getPinned() {
        return isPinned;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Wraps the uuid in single quotes, so uuid abc yields 'abc'.
     */
    public String getQuotedUuid() {
        return String.format("'%s'", uuid);
    }

    /**
     * Never returns null, because it creates and stores an empty list on the first call. Callers
     * get the live list, not a copy.
     */
    public List<Attachment> getAttachments() {
        if (attachments == null) {
            attachments = new ArrayList<>();
        }
        return attachments;
    }

    public boolean isNew() {
        return id == -1;
    }

    /**
     * Calls ColorUtils.ensureReadableColor only on the first call after construction or after
     * setColor, then returns the cached value.
     */
    public int getVisibleColor() {
        if (mustCheckLuminance) {
            mustCheckLuminance = false;
            visibleColor = ColorUtils.ensureReadableColor(color);
        }

        return visibleColor;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeString(createdDate);
        dest.writeInt(color);
        dest.writeInt(fontSize);
        dest.writeString(lastModifiedDate);
        dest.writeInt(isFavourite);
        dest.writeInt(isLocked);
        dest.writeInt(isChecklist);
        dest.writeLong(alarm);
        dest.writeInt(isReminderFired);
        dest.writeInt(recurrenceRule);
        dest.writeInt(isTrash);
        dest.writeInt(isArchive);
        dest.writeString(categoryId);
        dest.writeInt(isPinned);
        // Same order as the Parcel constructor reads: uuid before the attachment list
        dest.writeString(uuid);
        // getAttachments guarantees a non-null list, so an empty list is written when no
        // attachments were added.
        dest.writeList(getAttachments());
    }

    /**
     * Wraps a single Note created in its constructor. Every build() call returns that same
     * instance, so one Builder yields one note.
     */
    public static class Builder {
        private final Note note;

        public Builder() {
            this.note = new Note();
        }

        public Builder withDefaults() {
            // A random UUID gives each new note a distinct identifier.
            note.setUuid(UUID.randomUUID().toString());

            // -1 means no default colour was stored, and in that case a random theme colour is
            // used instead.
            int defaultNoteColor = PrefsHelper.getInstance(DNApplication.getAppContext()).getInt(
                    "settings_default_note_color", -1);
            if (defaultNoteColor == -1) {
                defaultNoteColor = ColorUtils.getRandomThemeColor();
            }

            note.setColor(defaultNoteColor);

            // Formats the current time in the default locale as year, month and day, then two
            // spaces, then 24-hour time. The last-modified date starts equal to the created date.
            SimpleDateFormat formatDate = new SimpleDateFormat("yyyy MM dd  HH:mm:ss", Locale.getDefault());
            String date = formatDate.format(System.currentTimeMillis());
            note.setCreatedDate(date);
            note.setLastModifiedDate(note.getCreatedDate());

            // The default_note_text_size integer resource is passed as the fallback value for the
            // stored text size.
            int defaultTextSize = PrefsHelper.getInstance(DNApplication.getAppContext()).getInt("settings_note_text_size",
                    DNApplication.getAppContext().getResources().getInteger(R.integer.default_note_text_size));
            note.setFontSize(defaultTextSize);

            return this;
        }

        public Builder withContent(String content) {
            note.setContent(content);
            return this;
        }

        public Note build() {
            return note;
        }
    }
}
