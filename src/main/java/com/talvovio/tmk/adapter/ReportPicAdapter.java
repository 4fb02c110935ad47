/*
 * Shows a list of picture paths for a report, where the entry "default" stands for the add-picture
 * slot. bindPic either draws that slot or loads a real picture with Glide. maxCount decides both
 * whether the slot is visible and whether pictures show a delete icon. Row taps go to the
 * PicItemClickListener and delete-icon taps go to the PicDeleteListener, each with the position
 * the row was bound at.
 */
package com.talvovio.tmk.adapter;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talvovio.tmk.R;

import java.util.List;

public class ReportPicAdapter extends RecyclerView.Adapter {

    public interface PicItemClickListener{
        void onItemClick(View view, int position);
    }

    public interface PicDeleteListener{
        void onDeleteClick(View view, int position);
    }

    private Context context;
    /**
     * Below 2 the add slot shows and each picture has a delete icon; from 2 up the slot is hidden
     * and pictures have no delete icon.
     */
    private int maxCount;

    public ReportPicAdapter(Context context, List<String> picPaths, int maxCount){
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.picPaths = picPaths;
        this.maxCount = maxCount;
    }

    private LayoutInflater inflater;
    private List<String> picPaths;

    @Override
    public int getItemCount() { return picPaths.size(); }

    public PicViewHolder createPicHolder(ViewGroup parent, int viewType){
        View itemView = inflater.inflate(R.layout.activity_extend_report_pic_item, parent, false);
        PicViewHolder holder = new PicViewHolder(itemView);
        holder.container = (ConstraintLayout) itemView.findViewById(R.id.clOrder_ExtendReport_Pic);
        holder.picView = (ImageView)itemView.findViewById(R.id.imgOrder_ExtendReport_Pic);
        holder.deleteView = (ImageView)itemView.findViewById(R.id.imgOrder_ExtendReport_Pic_Del);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        bindPic((PicViewHolder)holder, position);
    }

    private PicDeleteListener deleteListener;
    public void setOnDeleteClickListener(PicDeleteListener deleteListener){
        this.deleteListener = deleteListener;
    }
    private PicItemClickListener itemClickListener;
    public void setOnItemClickListener(PicItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }

    public void bindPic(final PicViewHolder holder, final int position){
        holder.picView.setScaleType(ImageView.ScaleType.FIT_XY);
        // "default" marks the placeholder slot for adding a picture
        if(picPaths.get(position).equals("default")) {
            // For example, maxCount 1 shows the add icon with the delete icon hidden, while
            // maxCount 3 makes the whole slot invisible, though it still takes up its space.
            if(maxCount < 2) {
                holder.picView.setImageResource(R.drawable.ico_default_add);
                holder.deleteView.setVisibility(View.INVISIBLE);
            }
            else{
                holder.container.setVisibility(View.INVISIBLE);
            }
        }
        else {
            // A real picture always makes the container visible again, which undoes the hidden
            // state a reused default-slot row may carry.
            holder.container.setVisibility(View.VISIBLE);
            // Loads the path into the picture view, shows pic_loading both while loading and on
            // failure, and caches all versions on disk.
            Glide.with(context).load(picPaths.get(position)).placeholder(R.drawable.pic_loading).error(R.drawable.pic_loading).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.picView);
            // This mirrors the slot rule: the delete icon is visible only when maxCount is 1 or
            // less.
            if(maxCount > 1){ holder.deleteView.setVisibility(View.INVISIBLE); }
            else{ holder.deleteView.setVisibility(View.VISIBLE); }
        }
        // The row click is attached only if a listener is registered at bind time, whereas the
        // delete click below checks for its listener when tapped.
        if(itemClickListener != null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(holder.itemView, position);
                }
            });
        }
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(deleteListener != null)
                    deleteListener.onDeleteClick(v,position);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPicHolder(parent, viewType);
    }

    public static class PicViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout container;
        ImageView picView;
        ImageView deleteView;
        public PicViewHolder(View itemView) {
            super(itemView);
        }
    }
}
