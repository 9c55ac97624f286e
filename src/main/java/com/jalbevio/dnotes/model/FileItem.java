/*
 * Wraps a File for list display. It reads the file's name and last-modified time once at
 * construction and carries mutable display state: a size text, two include flags and a selection
 * mark.
 */
package com.jalbevio.dnotes.model;

import java.io.File;

/**
 * Model class for a file item shown in a RecyclerView list.
 */
public class FileItem {
    private File file;
    /**
     * Stored as given and not derived from file, so it can differ from the file's own path.
     */
    private final String filePath;
    private final String fileName;
    /**
     * Snapshot of File.lastModified(), which is 0 if the file does not exist or cannot be read;
     * later changes to the file are not picked up.
     */
    private final long dateLastModified;
    private boolean includeSettings;
    private boolean includeAttachments;
    /**
     * Preformatted text set through setSize; it is an empty string until then.
     */
    private String size;
    private boolean selected;

    /**
     * file must be non-null, because its name and timestamp are read here.
     */
    public FileItem(File file, String filePath) {
        this.file = file;
        this.filePath = filePath;
        fileName = file.getName();
        dateLastModified = file.lastModified();
        includeSettings = false;
        includeAttachments = false;
        size = "";
        selected = false;
    }

    public String getFileName() {
        return fileName;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setIncludeSettings(boolean includeSettings) {
        this.includeSettings = includeSettings;
    }

    public long getDateLastModified() {
        return dateLastModified;
    }

    public void setIncludeAttachments(boolean includeAttachments) {
        this.includeAttachments = includeAttachments;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public File getFile() {
        return file;
    }

    public boolean isIncludeSettings() {
        return includeSettings;
    }

    public boolean isIncludeAttachments() {
        return includeAttachments;
    }

    public String getSize() {
        return size;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public String toString() {
        // Puts each field on its own line after the FileRecyclerItem label.
        return "FileRecyclerItem{" +
                "\nfile=" + file +
                ",\nfilePath='" + filePath + '\'' +
                ",\nfilename='" + fileName + '\'' +
                ",\ndateLastModified=" + dateLastModified +
                ",\nincludeSettings=" + includeSettings +
                ",\nincludeAttachments=" + includeAttachments +
                ",\nsize='" + size + '\'' +
                ",\nselected=" + selected +
                "\n}";
    }
}
