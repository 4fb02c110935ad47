/*
 * Lists StockInfo entries as selectable labels, each showing the title and the formatted reward,
 * with a background chosen by the entry's selected flag. onBindViewHolder passes each holder to
 * bindSelect, and a tap on a row goes to the optional SelectClickListener with the row view and
 * its position. The adapter never changes selected itself, so the caller updates the items and
 * notifies the adapter for a background to change.
 */
package com.talvovio.tmk.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.model.StockInfo;
import com.talvovio.tmk.codec.TextUtil;

import java.util.List;

public class SelectAdapter extends RecyclerView.Adapter  {
    static public class SelectViewHolder extends RecyclerView.ViewHolder {
        TextView label;

        public SelectViewHolder(View view)
        {
            super(view);
        }
    }

    private LayoutInflater inflater;

    private List<StockInfo> items;
    private SelectClickListener listener;

    /**
     * The context is used only to get the inflater and is not kept.
     */
    public SelectAdapter(Context context, List<StockInfo> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // There is no placeholder row; an empty list shows nothing.
        return items.size();
    }

    public SelectViewHolder createSelectHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.issue_req_item, parent, false);
        SelectViewHolder holder = new SelectViewHolder(view);
        holder.label = view.findViewById(R.id.tvSelect_Item);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindSelect((SelectViewHolder) viewHolder, position);
    }

    public void setListener(SelectClickListener listener) {

        this.listener = listener;
    }

    public void bindSelect(final SelectViewHolder holder, final int position) {
        // The label is the title followed by the reward, formatted by TextUtil.formatNumber with
        // pattern "0.00" and suffixed with 元.
        holder.label.setText(items.get(position).title + "(薪酬:" + TextUtil.formatNumber(items.get(position).reward, "0.00") + "元)");
        // Only selected == 1 picks the rectangle_10 background; every other value picks the
        // gray one.
        if (items.get(position).selected == 1) {
            holder.label.setBackgroundResource(R.drawable.rectangle_10);
        } else {
            holder.label.setBackgroundResource(R.drawable.rectangle_gray_10);
        }
        // The handler is attached only if a listener was set before this bind, and it passes the
        // position captured at that bind.
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(holder.itemView, position );
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSelectHolder(parent, viewType);
    }

    public interface SelectClickListener {
        void onItemClick(View view , int position);
    }
}
