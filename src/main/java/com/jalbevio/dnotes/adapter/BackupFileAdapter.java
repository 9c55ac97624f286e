/*
 * Shows a list of backup file entries in a RecyclerView, one row per FileItem with its name, path,
 * modification date and size, plus icons for a supported format, included settings and included
 * attachments. The list arrives through setBackupFiles, which replaces it and refreshes every row;
 * onCreateViewHolder and onBindViewHolder hand off to createItemViewHolder and bindItem. One
 * selection is kept both as selectedIndex and as the selected flag on the FileItem, and bindItem
 * turns that flag into a theme-dependent row highlight. setSelectedIndex, getSelectedItem and
 * clearSelection work on the list, so they rely on setBackupFiles having been called first.
 */
package com.jalbevio.dnotes.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.DNApplication;
import com.jalbevio.dnotes.model.FileItem;
import com.jalbevio.dnotes.utils.DateUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.StringUtils;
import com.jalbevio.dnotes.utils.ThemeHelper;
import com.jalbevio.dnotes.utils.callbacks.BackupConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BackupFileAdapter extends RecyclerView.Adapter {

    private static final String logTag = "f";
    /**
     * Application context taken once in the constructor; it is used only to resolve the highlight
     * colours in bindItem.
     */
    private final Context context;

    private List<FileItem> backupFiles;
    /**
     * Position of the selected item, or -1 when nothing is selected; the constructor starts it at
     * -1.
     */
    private int selectedIndex;

    public BackupFileAdapter() {
        context = DNApplication.getAppContext();
        selectedIndex = -1;
    }

    /**
     * Passes the file name and three fixed backup file names to StringUtils.equalsAny; bindItem
     * also requires the path to contain BackupConstants.backupTitle before it shows the supported
     * icon.
     */
    private boolean isSupportedFile(String filename) {
        return StringUtils.equalsAny(filename,
                "manual_backup.txt", "auto_backup.txt",
                "DNotes.db");
    }

    @Override
    public int getItemCount() {
        // Before setBackupFiles runs the list is null, so the view reports no rows and bindItem is
        // not reached.
        if (backupFiles == null) return 0;
        return backupFiles.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BackupFileViewHolder) holder, position);
    }

    public void bindItem(BackupFileViewHolder holder, int index) {
        // Skips binding for an index past the end of the list, e.g. index 3 with a list of 3 items
        // gives 3 < 4 and returns, leaving the row as it was.
        if (backupFiles.isEmpty() || backupFiles.size() < (index + 1)) return;

        FileItem item = backupFiles.get(index);
        holder.filenameText.setText(item.getFileName());

        boolean isSupportedFile = item.getFilePath().contains(BackupConstants.backupTitle) && isSupportedFile(item.getFileName());
        holder.supportedIcon.setVisibility(isSupportedFile ? View.VISIBLE : View.GONE);

        holder.pathText.setText(item.getFilePath());
        // The last-modified value is epoch milliseconds; a new formatter is built on each bind
        // from the app's display format and the default locale.
        holder.dateText.setText((new SimpleDateFormat(DateUtils.getDateDisplayFormat(), Locale.getDefault())).format(new Date(item.getDateLastModified())));
        holder.sizeText.setText(item.getSize());

        holder.settingsIcon.setVisibility(item.isIncludeSettings() ? View.VISIBLE : View.GONE);
        holder.attachmentsIcon.setVisibility(item.isIncludeAttachments() ? View.VISIBLE : View.GONE);

        // Every branch sets a background because rows are recycled; without the transparent case a
        // reused row would keep an earlier highlight.
        if (item.isSelected()) {
            if(ThemeHelper.isLightTheme()) {
                holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.md_grey_200));
            } else if(ThemeHelper.isDarkTheme()) {
                holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.md_grey_700));
            } else {
                holder.container.setBackgroundColor(ContextCompat.getColor(context, R.color.md_grey_800));
            }
        } else {
            holder.container.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void setBackupFiles(List<FileItem> items) {
        // The list is held by reference, so the selection flags set later are written into the
        // caller's FileItem objects.
        backupFiles = items;
        notifyDataSetChanged();
    }

    public BackupFileViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new BackupFileViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_import_backup_file, parent, false));
    }

    public void setSelectedIndex(int index) {
        try {
            // Clears the flag on the previously selected item before flagging the new one, so at
            // most one item carries it; an index outside the list is caught and logged, and the
            // refresh is skipped.
            if (selectedIndex != -1) backupFiles.get(selectedIndex).setSelected(false);
            backupFiles.get(index).setSelected(true);
            selectedIndex = index;
            notifyDataSetChanged();
        } catch (IndexOutOfBoundsException e) {
            Logger.error(logTag, "Exception while changing selected item index" , e);
        }
    }

    public FileItem getSelectedItem() {
        // Returns null when nothing is selected.
        if (selectedIndex != -1) return backupFiles.get(selectedIndex);
        else return null;
    }

    public void clearSelection() {
        if (selectedIndex != -1) backupFiles.get(selectedIndex).setSelected(false);
        // notifyItemChanged runs before selectedIndex is reset so it still receives the position
        // of the row that was highlighted.
        notifyItemChanged(selectedIndex);
        selectedIndex = -1;
    }

    /**
     * Holds a row's views, looked up once when the row is inflated so binding does not search the
     * layout again.
     */
    static class BackupFileViewHolder extends RecyclerView.ViewHolder {

        final LinearLayout container;
        final TextView filenameText, pathText, dateText, sizeText;
        final ImageView supportedIcon, settingsIcon, attachmentsIcon;

        BackupFileViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.layout_item_background);
            filenameText = itemView.findViewById(R.id.text_item_filename);
            supportedIcon = itemView.findViewById(R.id.image_item_supported);
            pathText = itemView.findViewById(R.id.text_item_path);
            dateText = itemView.findViewById(R.id.text_item_date);
            sizeText = itemView.findViewById(R.id.text_item_size);
            settingsIcon = itemView.findViewById(R.id.image_item_settings);
            attachmentsIcon = itemView.findViewById(R.id.image_item_attachments);
        }
    }
}
