/*
 * Feeds a list of thumbnails to a Material Dialogs list, showing each entry either as a fixed icon
 * or as an image loaded from a URI, with an optional text label. The dialog hands itself over
 * through setDialog from the MDAdapter interface; until then bindItem leaves rows unbound, and the
 * stored dialog is passed back to the DialogItemListener on each click. createItemViewHolder
 * captures the parent's context for the image loader, so it has to run before bindImage, which
 * RecyclerView's create-then-bind order provides. A click on a row reports the dialog, the row
 * position and its ThumbnailInfo to the listener.
 */
package com.jalbevio.dnotes.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDAdapter;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.jalbevio.bergnotes.beta.R;
import com.jalbevio.dnotes.ImageLoader;
import com.jalbevio.dnotes.model.ThumbnailInfo;
import com.jalbevio.dnotes.utils.Logger;
import com.jalbevio.dnotes.utils.callbacks.DialogItemListener;

import java.util.List;

public class DrawerImageAdapter extends RecyclerView.Adapter implements MDAdapter {

    private static final String logTag = "e";

    private final List<ThumbnailInfo> items;
    private final DialogItemListener itemClickListener;
    /**
     * Set through setDialog; while it is null, bindItem does not bind anything.
     */
    private MaterialDialog dialog;
    /**
     * Taken from the parent in createItemViewHolder and used by bindImage to obtain the image
     * loader.
     */
    private Context context;

    public DrawerImageAdapter(List<ThumbnailInfo> items, DialogItemListener clickListener) {
        this.items = items;
        this.itemClickListener = clickListener;
    }

    private void bindImage(final DrawerImageViewHolder holder, final ThumbnailInfo info) {
        // A non-null icon takes priority over the URI: it is shown centred, and the loader image
        // and spinner are hidden.
        if (info.getIcon() != null) {
            holder.centeredImage.setImageDrawable(info.getIcon());
            holder.centeredImage.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        } else {
            holder.centeredImage.setVisibility(View.GONE);
            // The spinner stays visible until the load listener reports success or failure.
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.VISIBLE);

            if (info.getUri() != null) {
                // Loads the URI centre-cropped into the image view over a transparent placeholder;
                // a signature made from the current time gives every bind a new cache key, so the
                // image is loaded again rather than matched to an earlier cached result.
                ImageLoader.getImageManager(context).loadUri(info.getUri())
                        .setListener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                Logger.warning(logTag, "Failed loading image with uri: " + info.getUri().toString());
                                holder.progressBar.setVisibility(View.GONE);
                                // Returning false lets the image library carry on with its normal
                                // failure handling; this callback only logs the URI and hides the
                                // spinner.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                holder.progressBar.setVisibility(View.GONE);
                                // Returning false leaves setting the drawable to the target; only
                                // the spinner is hidden here.
                                return false;
                            }
                        })
                        .setSignature(new ObjectKey(System.currentTimeMillis()))
                        .setPlaceholderDrawable(new ColorDrawable(Color.TRANSPARENT))
                        .centerCrop().into(holder.image);
            } else {
                // With neither an icon nor a URI the row shows an empty image view and no spinner;
                // clearing the drawable keeps a recycled row from showing an older image.
                holder.progressBar.setVisibility(View.GONE);
                holder.image.setImageDrawable(null);
            }
        }
    }

    private void bindText(DrawerImageViewHolder holder, final ThumbnailInfo info) {
        // An empty label hides the text view so it takes no space in the row.
        if (info.getLabel().isEmpty()) {
            holder.label.setVisibility(View.GONE);
        } else {
            holder.label.setText(info.getLabel());
            holder.label.setVisibility(View.VISIBLE);
        }
    }

    private ThumbnailInfo getItem(int index) {
        return items.get(index);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((DrawerImageViewHolder) holder, position);
    }

    @Override
    public void setDialog(MaterialDialog dialog) {
        this.dialog = dialog;
    }

    public void bindItem(DrawerImageViewHolder holder, int index) {
        // Rows bound before setDialog has been called stay as inflated.
        if (dialog != null) {
            ThumbnailInfo info = items.get(index);
            bindImage(holder, info);
            bindText(holder, info);
        }
    }

    public DrawerImageViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Stores the parent's context for the image loads in bindImage.
        context = parent.getContext();
        return new DrawerImageViewHolder(
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.md_list_item_drawer_image, parent, false), this);
    }

    static class DrawerImageViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        /**
         * Back reference that onClick uses to reach the listener, the dialog and the items.
         */
        final DrawerImageAdapter adapter;
        final ProgressBar progressBar;
        final TextView label;

        final ImageView image, centeredImage;

        DrawerImageViewHolder(View itemView, DrawerImageAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            image = itemView.findViewById(R.id.image_loader_view);
            label = itemView.findViewById(R.id.text_centered_image_list_item);
            centeredImage = itemView.findViewById(R.id.image_centered_image_list_item);
            progressBar = itemView.findViewById(R.id.progress_bar_loader_view);
            // The whole row acts as the click target.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (adapter.itemClickListener != null) {
                // Uses the holder's current adapter position, so the reported index and item match
                // the row even after the list has shifted.
                adapter.itemClickListener.onItemSelected(adapter.dialog, getAdapterPosition(), adapter.getItem(getAdapterPosition()));
            }
        }
    }
}
