/*
 * Holds one file attached to a note: its Uri, MIME type, its own uuid, the owning note's uuid, a
 * display name, two long measurements and a creation time. Instances move between Android
 * components as Parcelables. Value equality covers all nine fields, so lists of attachments can be
 * compared and searched by content. The Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.jalbevio.dnotes.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class Attachment implements Parcelable {
    /**
     * -1 marks an attachment without an id yet; only the no-arg constructor sets it.
     */
    private int id;
    private long size, length;
    private long createdDate;
    private Uri uri;
    private String name, mimeType, noteUuid, uuid;

    /**
     * The delegated call leaves id at 0, so the id is reset to -1 afterwards; both measurements
     * stay zero.
     */
    public Attachment() {
        this(Uri.EMPTY, "", "", 0L);

        id = -1;
        size = 0L;
        length = 0L;
    }

    /**
     * Leaves id, size and length at their Java default of 0. noteUuid and name start as empty
     * strings rather than null.
     */
    public Attachment(Uri uri, String mimeType, String uuid, long createdDate) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.createdDate = createdDate;
        this.uuid = uuid;
        this.noteUuid = "";
        this.name = "";
    }

    /**
     * Reads id, uri, mimeType, uuid, createdDate, noteUuid, name, size and length in that order,
     * matching writeToParcel; reordering either side shifts every later field.
     */
    protected Attachment(Parcel in) {
        id = in.readInt();
        // readValue needs a class loader that can resolve Uri, so the Uri class's own loader is
        // passed.
        uri = (Uri) in.readValue(Uri.class.getClassLoader());
        mimeType = in.readString();
        uuid = in.readString();
        createdDate = in.readLong();

        noteUuid = in.readString();
        name = in.readString();
        size = in.readLong();
        length = in.readLong();
    }

    /**
     * Copies every field one by one; the Uri and string references are shared with the source
     * rather than duplicated.
     */
    public Attachment(Attachment other) {
        this(other.uri, other.mimeType, other.uuid, other.createdDate);

        this.id = other.id;
        this.noteUuid = other.noteUuid;
        this.name = other.name;
        this.size = other.size;
        this.length = other.length;
    }

    /**
     * Android calls this to rebuild attachments from a Parcel, including the attachments inside a
     * parcelled Note's list.
     */
    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    public void setLength(long length) {
        this.length = length;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public long getLength() {
        return length;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setNoteUuid(String noteUuid) {
        this.noteUuid = noteUuid;
    }

    public String getNoteUuid() {
        return noteUuid;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getSize() {
        return size;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeValue(uri);
        dest.writeString(mimeType);
        dest.writeString(uuid);
        dest.writeLong(createdDate);

        dest.writeString(noteUuid);
        dest.writeString(name);
        dest.writeLong(size);
        dest.writeLong(length);
    }

    /**
     * Compares all nine fields and treats two null references as equal. Note.removeAttachment and
     * Note.differsFrom depend on this, so an equal copy matches just as the same instance would.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        Attachment other = (Attachment) obj;
        if (id != other.id) {
            return false;
        }

        if (createdDate != other.createdDate) {
            return false;
        }

        if (size != other.size) {
            return false;
        }

        if (length != other.length) {
            return false;
        }

        if (uri != null ? !uri.equals(other.uri) : other.uri != null) {
            return false;
        }

        if (mimeType != null ? !mimeType.equals(other.mimeType) : other.mimeType != null) {
            return false;
        }

        if (uuid != null ? !uuid.equals(other.uuid) : other.uuid != null) {
            return false;
        }

        if (noteUuid != null ? !noteUuid.equals(other.noteUuid) : other.noteUuid != null) {
            return false;
        }

        return name != null ? name.equals(other.name) : other.name == null;
    }

    @Override
    public int hashCode() {
        // Combines the same nine fields as equals through a multiply-by-31 chain, so equal
        // attachments get equal hashes.
        int result = id;
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
        // Folds the long into an int by XORing its high and low halves: for createdDate = 1L <<
        // 32, high half 1 XOR low half 0 gives 1.
        result = 31 * result + (int) (createdDate ^ (createdDate >>> 32));
        result = 31 * result + (noteUuid != null ? noteUuid.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (int) (size ^ (size >>> 32));
        result = 31 * result + (int) (length ^ (length >>> 32));

        return result;
    }
}
