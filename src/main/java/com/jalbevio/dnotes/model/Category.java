/*
 * Represents a note category with an id, a title, a colour, an int hidden flag and a uuid, and
 * passes it between components as a Parcelable. Equality and hashing ignore the id, but
 * differsFrom also compares it. Two categories can therefore be equal and still differ.
 */
package com.jalbevio.dnotes.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Category implements Parcelable {
    private int id;
    private int color;
    private int isHidden;
    private String title;
    private String uuid;

    /**
     * Strings default to empty rather than null, because equals, hashCode and differsFrom call
     * methods on title and uuid. An id of -1 makes isNew return true.
     */
    public Category() {
        id = -1;
        title = "";
        color = 0;
        isHidden = 0;
        uuid = "";
    }

    public Category(int id, String title, int color, int isHidden, String uuid) {
        this.id = id;
        this.title = title;
        this.color = color;
        this.isHidden = isHidden;
        this.uuid = uuid;
    }

    /**
     * The read order must match writeToParcel: id, title, color, isHidden, uuid.
     */
    protected Category(Parcel in) {
        id = in.readInt();
        title = in.readString();
        color = in.readInt();
        isHidden = in.readInt();
        uuid = in.readString();
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public Category(Category category) {
        this(category.id, category.title, category.color, category.isHidden, category.uuid);
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Unlike equals, this includes the id. It throws NullPointerException if this category's title
     * or uuid is null.
     */
    public boolean differsFrom(Category other) {
        return !(id == other.id && title.equals(other.title) &&
                color == other.color && isHidden == other.isHidden &&
                uuid.equals(other.uuid));
    }

    public String getTitle() {
        return title;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getColor() {
        return color;
    }

    public void setHidden(int isHidden) {
        this.isHidden = isHidden;
    }

    public int getHidden() {
        return isHidden;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isNew() {
        return id == -1;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        Category other = (Category) obj;
        if (color != other.color) {
            return false;
        }

        if (isHidden != other.isHidden) {
            return false;
        }

        if (!title.equals(other.title)) {
            return false;
        }

        return uuid.equals(other.uuid);
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Wraps the uuid in single quotes, so uuid abc becomes 'abc'.
     */
    public String getQuotedUuid() {
        return String.format("'%s'", uuid);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields as equals and leaves out the id to stay consistent with it.
        int result = title.hashCode();
        result = 31 * result + color;
        result = 31 * result + isHidden;
        result = 31 * result + uuid.hashCode();

        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeInt(color);
        dest.writeInt(isHidden);
        dest.writeString(uuid);
    }
}
