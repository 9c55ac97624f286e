/*
 * Bundles notes, categories, attachments, a Credentials object and a JsonMeta into one object.
 * Setters store the given references as they are. Getters replace a missing value with an empty
 * list, a new Credentials or version -1, so getters never return null. equals and hashCode read
 * the raw fields, so calling a getter on a backup whose field was null can change its equality and
 * hash.
 */
package com.jalbevio.dnotes.model;

import java.util.ArrayList;
import java.util.List;

public class NotesBackup {
    private List<Note> notes;
    private List<Category> categories;
    private List<Attachment> attachments;
    private Credentials userConfig;
    private JsonMeta jsonMeta;

    public void setJsonMeta(JsonMeta jsonMeta) {
        this.jsonMeta = jsonMeta;
    }

    public void setUserConfig(Credentials userConfig) {
        this.userConfig = userConfig;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in this backup.
     */
    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public List<Note> getNotes() {
        if (notes == null) {
            notes = new ArrayList<>();
        }
        return notes;
    }

    public List<Category> getCategories() {
        if (categories == null) {
            categories = new ArrayList<>();
        }
        return categories;
    }

    public List<Attachment> getAttachments() {
        if (attachments == null) {
            attachments = new ArrayList<>();
        }
        return attachments;
    }

    public Credentials getUserConfig() {
        if (userConfig == null) {
            userConfig = new Credentials();
        }
        return userConfig;
    }

    public JsonMeta getJsonMeta() {
        if (jsonMeta == null) {
            // Version -1 is the fallback when no metadata was set, and it is stored so later calls
            // return the same object.
            jsonMeta = new JsonMeta(-1);
        }

        return jsonMeta;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        NotesBackup other = (NotesBackup) obj;

        // Lists compare element by element, so order matters and each element uses its own equals.
        if (notes != null ? !notes.equals(other.notes) : other.notes != null) {
            return false;
        }

        if (categories != null ? !categories.equals(other.categories) : other.categories != null) {
            return false;
        }

        if (attachments != null ? !attachments.equals(other.attachments) : other.attachments != null) {
            return false;
        }

        if (userConfig != null ? !userConfig.equals(other.userConfig) : other.userConfig != null) {
            return false;
        }

        // JsonMeta does not override equals, so this compares the two objects by reference.
        return jsonMeta != null ? jsonMeta.equals(other.jsonMeta) : other.jsonMeta == null;
    }

    @Override
    public int hashCode() {
        int result = notes != null ? notes.hashCode() : 0;
        result = 31 * result + (categories != null ? categories.hashCode() : 0);
        result = 31 * result + (attachments != null ? attachments.hashCode() : 0);
        result = 31 * result + (userConfig != null ? userConfig.hashCode() : 0);
        result = 31 * result + (jsonMeta != null ? jsonMeta.hashCode() : 0);

        return result;
    }
}
