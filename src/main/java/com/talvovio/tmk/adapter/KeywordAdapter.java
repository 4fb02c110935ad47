/*
 * Shows a list of strings in a RecyclerView, one text row per string, and reports row clicks to an
 * optional listener. The mode passed to the constructor picks the row layout when each holder is
 * created. bindItem then fills the label and wires the click. The listener must be set before rows
 * are bound, because bindItem attaches a click handler only when a listener is present at that
 * moment.
 */
package com.talvovio.tmk.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvovio.tmk.R;

import java.util.List;

public class KeywordAdapter extends RecyclerView.Adapter {
    public static class KeywordItemHolder extends RecyclerView.ViewHolder {
        TextView label;

        public KeywordItemHolder(View itemView) {
            super(itemView);
        }
    }

    public interface KeywordListener {
        void onItemClick(View view, int position);
    }

    private LayoutInflater inflater;
    /**
     * Held by reference, and getItemCount reads its size on every call, so the row count follows
     * the caller's list.
     */
    private List<String> items;
    private KeywordListener listener;
    /**
     * Fixed for the adapter's life and read only in onCreateViewHolder, so every row of one
     * adapter uses the same layout.
     */
    private int mode;

    public KeywordAdapter(Context context, List<String> items, int mode) {
        this.inflater= LayoutInflater.from(context);
        this.items = items;
        this.mode = mode;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public KeywordItemHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = null;

        if(mode == 0) {
            view = inflater.inflate(R.layout.select_keyword_item, parent, false);
        } else if(mode == 1) {
            view = inflater.inflate(R.layout.search_keyword_history_item, parent, false);
        }

        final KeywordItemHolder holder = new KeywordItemHolder(view);

        // Both layouts need a view with id tvSelect_Item, because bindItem writes the item text
        // into it.
        holder.label = view.findViewById(R.id.tvSelect_Item);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((KeywordItemHolder) holder, position);
    }

    public void setListener(KeywordListener listener) {
        this.listener = listener;
    }

    public void bindItem(final KeywordItemHolder holder, final int position) {
        holder.label.setText(items.get(position));

        if(listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position captured when the row was bound, not one looked up at
                    // click time.
                    listener.onItemClick(holder.itemView, position);
                }
            });
        }
    }
}
