/*
 * Keeps one helper per RecyclerView in the view's tag and gives each child view shared click and
 * long click listeners as that child attaches to the window. Those listeners look up the child's
 * adapter position and pass it, with the view, to the listeners registered here. A single static
 * flag, shared by every helper, can mute both kinds of callback, and getOrCreate switches it back
 * on.
 */
package com.jalbevio.dnotes.click;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jalbevio.bergnotes.beta.R;

/**
 * Attaches item click and long click listeners to the child views of a RecyclerView.
 */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    /**
     * Because this flag is static, turning it off mutes every helper in the process until
     * setEnabled(true) or the next getOrCreate call.
     */
    private static boolean enabled = true;
    private final RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    private final View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (itemClickListener != null) {
                if (enabled) {
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);

                    // The position can be RecyclerView.NO_POSITION while the adapter has changes
                    // not yet laid out.
                    itemClickListener.onItemClicked(recyclerView, holder.getAdapterPosition(), v);
                }
            }
        }
    };

    private final View.OnLongClickListener viewLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (itemLongClickListener != null) {
                if (enabled) {

                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
                    return itemLongClickListener.onItemLongClicked(recyclerView, holder.getAdapterPosition(), view);
                }
            }

            // Returning false reports the long press as not consumed.
            return false;
        }
    };

    private final RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Listeners are only set on children that attach after a listener has been registered
            // here, so children already attached keep whatever listeners they had.
            if (itemClickListener != null) {
                view.setOnClickListener(viewClickListener);
            }
            if (itemLongClickListener != null) {
                view.setOnLongClickListener(viewLongClickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {

        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag lets getOrCreate find this helper again, so repeated calls for one RecyclerView
        // share it instead of adding more attach listeners.
        this.recyclerView.setTag(R.id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    public static ItemClickSupport getOrCreate(RecyclerView recyclerView) {
        ItemClickSupport existing = (ItemClickSupport) recyclerView.getTag(R.id.item_click_support);

        if (existing == null) {

            existing = new ItemClickSupport(recyclerView);
        }

        enabled = true;

        return existing;
    }

    public static void setEnabled(boolean enabled) {
        ItemClickSupport.enabled = enabled;
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        return this;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }
}
