/*
 * Binds a note's attachments into a grid of tiles. Each bind sets a title whose presence, text and
 * size depend on the MIME type and the grid's current span count, then starts an asynchronous
 * image load that hides the tile's progress bar when it finishes or fails. Images and MP4 videos
 * load their own URI into the primary view, with a translucent play icon over videos in the
 * secondary view; other types load a ThumbnailHelper URI into the secondary view. The
 * GridLayoutManager is kept so the column count at bind time drives the styling.
 */
package com.jalbevio.dnotes.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.engine.GlideException;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.ImageLoader;
import com.jalbevio.dnotes.model.Attachment;
import com.jalbevio.dnotes.utils.DateUtils;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.StringUtils;
import com.jalbevio.dnotes.utils.ThumbnailHelper;
import com.jalbevio.dnotes.utils.TypefaceManager;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {

    private static final String TAG = "a";

    /**
     * Holds the views looked up once per inflated tile, so rebinding a recycled tile only updates
     * them.
     */
    static class AttachmentViewHolder extends RecyclerView.ViewHolder {

        /** Reference to {@link ImageView} shown in each item of the {@link RecyclerView} */
        final ImageView primaryImage;

        /** Reference to {@link ImageView} shown in each item of the {@link RecyclerView} */
        final ImageView secondaryImage;

        /** Reference to {@link TextView} containing the title of the attachment */
        final TextView titleText;

        /** Reference to {@link ProgressBar} showing the loading of images */
        final ProgressBar progressBar;

        AttachmentViewHolder(View view) {
            super(view);

            this.primaryImage = view.findViewById(R.id.image_list_attachment_primary);
            this.secondaryImage = view.findViewById(R.id.image_list_attachment_secondary);
            this.titleText = view.findViewById(R.id.text_list_attachment);
            this.progressBar = view.findViewById(R.id.progress_bar_list_attachment);
        }
    }

    private final Context context;
    private final List<Attachment> attachments;
    /**
     * Only its span count is read, at every bind, so a column change affects tiles bound
     * afterwards.
     */
    private final GridLayoutManager layoutManager;
    private final boolean isTablet;
    private final String dateFormat;
    private final int maxTextLines;

    public AttachmentAdapter(Context context, List<Attachment> attachments, GridLayoutManager layoutManager) {
        this.context = context;
        // A null list becomes an immutable empty list, so getItemCount is 0 and nothing binds.
        this.attachments = attachments != null ? attachments : Collections.emptyList();
        this.layoutManager = layoutManager;

        // Read once here; on a tablet the title keeps its layout size and maxTextLines whatever
        // the column count.
        this.isTablet = this.context.getResources().getBoolean(R.bool.is_tablet);
        this.dateFormat = DateUtils.getDateDisplayFormat();
        this.maxTextLines = context.getResources().getInteger(R.integer.max_text_lines);
    }

    private void bindTitle(AttachmentViewHolder holder, Attachment attachment) {
        // Images and MP4 videos get no title; AMR and MPEG audio show the formatted duration when
        // a length is stored, else the name, or the creation date when the name is empty; all
        // other types show the name.
        if (StringUtils.equalsAny(attachment.getMimeType(), "image/jpeg", "video/mp4")) {
            updateTitleStyle(holder, false);
        } else if (StringUtils.equalsAny(attachment.getMimeType(), "audio/amr", "audio/mpeg")) {
            if (attachment.getLength() > 0) {
                holder.titleText.setText(DateUtils.formatDuration(attachment.getLength()));
            } else {
                if (attachment.getName().isEmpty()) {
                    holder.titleText.setText(new SimpleDateFormat(dateFormat, Locale.getDefault()).format(attachment.getCreatedDate()));
                } else {
                    holder.titleText.setText(attachment.getName());
                }
            }
            updateTitleStyle(holder, true);
        } else {
            holder.titleText.setText(attachment.getName());
            updateTitleStyle(holder, true);
        }
    }

    private void updateTitleStyle(AttachmentViewHolder holder, boolean visible) {
        // Reset when re-binding view
        holder.titleText.setMaxLines(maxTextLines);

        if (visible) {
            holder.titleText.setVisibility(View.VISIBLE);

            holder.titleText.setTypeface(new TypefaceManager().getTypeface());

            if (!isTablet) {
                // Shrink the font size as the number of columns grows
                switch (layoutManager.getSpanCount()) {
                    case 1:
                        holder.titleText.setTextSize(14);
                        break;
                    case 2:
                        holder.titleText.setTextSize(12);
                        break;
                    case 3:
                        holder.titleText.setTextSize(10);
                        break;
                    default:
                        // Four or more columns all get 9sp; for example 3 columns give 10sp with
                        // up to maxTextLines lines, while 5 columns give 9sp on a single line.
                        holder.titleText.setTextSize(9);
                        break;
                }
                // Show a single line once there are more than 4 columns
                holder.titleText.setMaxLines(layoutManager.getSpanCount() <= 4 ? maxTextLines : 1);
            }
        } else {
            // GONE rather than INVISIBLE, so a tile without a title leaves that space to the
            // image.
            holder.titleText.setVisibility(View.GONE);
        }
    }

    private void bindThumbnail(AttachmentViewHolder holder, final Attachment attachment) {
        // Shown on every bind, including rebinds of recycled tiles, and hidden only from the load
        // listener.
        holder.progressBar.setVisibility(View.VISIBLE);

        ImageView imageView;
        Uri imageUri;

        if (StringUtils.equalsAny(attachment.getMimeType(), "image/jpeg", "video/mp4")) {
            imageView = holder.primaryImage;
            imageUri = attachment.getUri();

            Drawable icon;
            // The assignment inside the condition makes a missing play drawable fall back to
            // hiding the overlay; alpha 150 of 255 leaves the icon about 59% opaque.
            if (attachment.getMimeType().equals("video/mp4")
                    && (icon = android.support.v4.content.ContextCompat.getDrawable(context, R.drawable.image_play_button_white_640)) != null) {
                icon.setAlpha(150);
                holder.secondaryImage.setVisibility(View.VISIBLE);
                holder.secondaryImage.setImageDrawable(icon);
                holder.secondaryImage.setColorFilter(Color.TRANSPARENT);
            } else {
                // Hides a play icon that a recycled tile may still show from a video.
                holder.secondaryImage.setVisibility(View.INVISIBLE);
            }
        } else {
            // Other types swap the roles of the two views: the thumbnail goes in the secondary
            // view and the primary one is hidden.
            imageView = holder.secondaryImage;
            imageUri = ThumbnailHelper.getThumbnailUri(attachment);
            holder.primaryImage.setVisibility(View.INVISIBLE);
        }

        imageView.setVisibility(View.VISIBLE);

        // The creation date is the cache signature, so a stored thumbnail is reused for the same
        // attachment and reloaded when the date differs.
        ImageLoader.getImageManager(context).loadUri(imageUri)
                .setSignature(new com.bumptech.glide.signature.ObjectKey(attachment.getCreatedDate()))
                .setListener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        Logger.warning(TAG, "Failed loading image with uri: " + attachment.getUri().toString());

                        holder.progressBar.setVisibility(View.GONE);
                        // Both callbacks return false so Glide still applies the result or error
                        // to the view itself; they only hide the progress bar.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        holder.progressBar.setVisibility(View.GONE);
                        return false;
                    }
                })
                .setPlaceholderDrawable(new ColorDrawable(Color.TRANSPARENT))
                .into(imageView);
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    @Override
    public void onBindViewHolder(AttachmentViewHolder holder, int position) {
        Attachment attachment = attachments.get(position);

        bindTitle(holder, attachment);
        bindThumbnail(holder, attachment);
    }

    @Override
    public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_attachment, parent, false);
        return new AttachmentViewHolder(itemView);
    }

    /**
     * Uses the same index as binding; positions outside 0 to size-1 throw from List.get.
     */
    public Attachment getItem(int position) {
        return attachments.get(position);
    }
}
