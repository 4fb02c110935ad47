/*
 * Generic base for lists that may carry one optional header view above their items. With a header
 * set, adapter position 0 is the header (view type 0) and item i sits at position i+1, so
 * getItemCount adds one and getItemPosition subtracts one. Subclasses only build and bind item
 * rows through createItemHolder and bindItem. Grid and staggered-grid layouts are told to stretch
 * the header across the full width.
 */
package com.talvovio.tmk.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseHeaderAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null means no header; it switches getItemViewType, getItemCount, getItemPosition and
     * onCreateViewHolder between the shifted and unshifted layouts.
     */
    private View headerView;

    private List<T> items = new ArrayList<>();

    private BaseItemClickListener itemClickListener;

    public abstract RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType);

    public abstract void bindItem(RecyclerView.ViewHolder holder, int position, T item);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        if(getItemViewType(position) != TYPE_HEADER) {
            // The item index comes from the holder's layout position minus the header, so with a
            // header, layout position 3 maps to items[2].
            final int itemPosition = getItemPosition(holder);
            final T item = items.get(itemPosition);
            bindItem(holder, itemPosition, item);
            // The click reports the index and item captured at bind time.
            if (itemClickListener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(itemPosition, item);
                    }
                });
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if(manager instanceof GridLayoutManager){
            final GridLayoutManager gridLayoutManager = (GridLayoutManager)manager;
            // the header takes a whole row of the grid
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return getItemViewType(position) == TYPE_HEADER ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }
    }

    public void setHeaderView(View headerView){
        this.headerView = headerView;
        // The header joins at position 0, and every item moves down one position.
        notifyItemInserted(0);
    }

    public void setItems(List<T> items){
        // The list is replaced by reference, and every row is redrawn.
        this.items = items;
        notifyDataSetChanged();
    }

    private final int TYPE_HEADER = 0;

    @Override
    public int getItemViewType(int position) {
        // All items share view type 1, which is the viewType createItemHolder receives.
        return headerView != null && position == 0 ? TYPE_HEADER : 1 ;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each new header holder wraps the same headerView instance.
        return headerView != null && viewType == TYPE_HEADER ? new HeaderViewHolder(headerView) : createItemHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return headerView == null ? items.size() : items.size()+1;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        // in a staggered grid the header spans all columns
        if(lp != null && lp instanceof StaggeredGridLayoutManager.LayoutParams && holder.getLayoutPosition() == 0){
            ((StaggeredGridLayoutManager.LayoutParams)lp).setFullSpan(true);
        }
    }

    public interface BaseItemClickListener<T>{
        void onItemClick(int position, T item);
    }

    /**
     * Subtracting one only when a header exists keeps the result a zero-based index into items.
     */
    public int getItemPosition(RecyclerView.ViewHolder holder){
        int p = holder.getLayoutPosition();
        return headerView != null ? p-1 : p;
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
