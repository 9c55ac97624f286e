/*
 * Re-declares most of Note's scalar fields as private fields with Gson SerializedName keys a
 * through p. Each overridden getter and setter reads and writes these shadow fields instead of
 * Note's own. Accessors not overridden here, such as those for uuid, categoryId and attachments,
 * still use Note's fields. Note methods that read fields directly, such as writeToParcel and
 * differsFrom's string checks, use Note's copies rather than these.
 */
package com.jalbevio.dnotes.model;

import com.google.gson.annotations.SerializedName;

public class NoteRecord extends Note {
    /**
     * Each field hides Note's field of the same name, and the annotation sets its JSON key. These
     * fields start at Java defaults (0 and null), not at the empty strings and -1 values that
     * Note's constructor assigns to its own copies.
     */
    @SerializedName("a") private int id;
    @SerializedName("b") private int color;
    @SerializedName("c") private int fontSize;
    @SerializedName("d") private String title;
    @SerializedName("e") private String content;
    @SerializedName("f") private String createdDate;
    @SerializedName("g") private String lastModifiedDate;
    @SerializedName("h") private int isFavourite;
    @SerializedName("i") private int isLocked;
    @SerializedName("j") private int isChecklist;
    @SerializedName("k") private long alarm;
    @SerializedName("l") private int isReminderFired;
    @SerializedName("m") private int recurrenceRule;
    @SerializedName("n") private int isTrash;
    @SerializedName("o") private int isArchive;
    @SerializedName("p") private int isPinned;

    @Override
    public long getAlarm() {
        return alarm;
    }

    @Override
    public void setReminderFired(int isReminderFired) {
        this.isReminderFired = isReminderFired;
    }

    @Override
    public void setAlarm(long alarm) {
        this.alarm = alarm;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int getReminderFired() {
        return isReminderFired;
    }

    @Override
    public void setRecurrenceRule(int recurrenceRule) {
        this.recurrenceRule = recurrenceRule;
    }

    @Override
    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public int getRecurrenceRule() {
        return recurrenceRule;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void setLastModifiedDate(String lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public void setFavourite(int isFavourite) {
        this.isFavourite = isFavourite;
    }

    @Override
    public String getCreatedDate() {
        return createdDate;
    }

    @Override
    public void setLocked(int isLocked) {
        this.isLocked = isLocked;
    }

    @Override
    public void setChecklist(int isChecklist) {
        this.isChecklist = isChecklist;
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public int getFontSize() {
        return fontSize;
    }

    @Override
    public void setTrash(int isTrash) {
        this.isTrash = isTrash;
    }

    @Override
    public String getLastModifiedDate() {
        return lastModifiedDate;
    }

    @Override
    public void setArchive(int isArchive) {
        this.isArchive = isArchive;
    }

    @Override
    public int getFavourite() {
        return isFavourite;
    }

    @Override
    public void setPinned(int isPinned) {
        this.isPinned = isPinned;
    }

    @Override
    public int getLocked() {
        return isLocked;
    }

    @Override
    public int getChecklist() {
        return isChecklist;
    }

    @Override
    public int getTrash() {
        return isTrash;
    }

    @Override
    public int getArchive() {
        return isArchive;
    }

    @Override
    public int getPinned() {
        return isPinned;
    }
}
