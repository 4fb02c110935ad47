/*
 * Fills a RecyclerView with one text row per string from the given list and passes a tapped row's
 * view and position to an optional listener. Every row comes from a single layout, and bindItem
 * sets the label text and the click handler. setListener has to be called before rows are bound,
 * since a row bound with no listener set gets no click handler until it is bound again.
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

public class SelectDlgAdapter extends RecyclerView.Adapter {
    public static class SelectDlgItemHolder extends RecyclerView.ViewHolder {
        TextView label;

        public SelectDlgItemHolder(View itemView) {
            super(itemView);
        }
    }

    public interface SelectDlgListener {
        void onItemClick(View view, int position);
    }

    private LayoutInflater inflater;
    private List<String> items;
    private SelectDlgListener listener;

    public SelectDlgAdapter(Context context, List<String> items) {
        this.inflater= LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public SelectDlgItemHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = inflater.inflate(R.layout.activity_select_dlg_item, parent, false);
        final SelectDlgItemHolder holder = new SelectDlgItemHolder(view);

        // The label is looked up once per holder, so each bind only sets text.
        holder.label = view.findViewById(R.id.tvSelect_Item);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SelectDlgItemHolder) holder, position);
    }

    public void setListener(SelectDlgListener listener) {
        this.listener = listener;
    }

    public void bindItem(final SelectDlgItemHolder holder, final int position) {
        holder.label.setText(items.get(position));

        if(listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position passed is the one captured when this row was last bound.
                    listener.onItemClick(holder.itemView, position);
                }
            });
        }
    }
}
