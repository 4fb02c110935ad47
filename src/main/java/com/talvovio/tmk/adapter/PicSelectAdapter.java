/*
 * Shows selectable CategoryItem pictures as rows: each row loads its image through Glide and shows
 * a check mark when the item is marked selected. inflateHolder caches the views and caps the image
 * height once per created holder. bindPicHolder loads the picture, sets the mark and wires the
 * click. The mark follows only each item's selected field, so a change to that field shows once
 * the row is bound again.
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
import com.talvovio.tmk.model.CategoryItem;

import java.util.List;

public class PicSelectAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private List<CategoryItem> pics;
    private OnItemClickListener clickListener;
    /**
     * Cap on image height. It is applied once per holder in inflateHolder because it is the same
     * for every row.
     */
    private int maxHeight;
    private Context context;

    public PicSelectAdapter(Context context, List<CategoryItem> pics,int maxHeight){
        this.inflater= LayoutInflater.from(context);
        this.pics=pics;
        this.maxHeight=maxHeight;
        this.context=context;
    }


    @Override
    public int getItemCount() {
        // An empty list shows no rows.
        return this.pics.size();
    }

    public PicHolder inflateHolder(ViewGroup parent, int type){
        View view=inflater.inflate(R.layout.activity_issue_sel_pic_item,parent,false);
        PicHolder holder=new PicHolder(view);
        holder.container =view.findViewById(R.id.clIssue_Select_Pic);
        holder.pic=view.findViewById(R.id.imgProPic);
        holder.pic.setMaxHeight(this.maxHeight);
        holder.selectedMark=view.findViewById(R.id.imgSelect_Ok);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        PicHolder holder=(PicHolder) viewHolder;
        bindPicHolder(holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent,viewType);
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.clickListener=listener;
    }

    public void bindPicHolder(final PicHolder holder, final int position){
        // FIT_XY stretches the picture to fill the view and ignores its aspect ratio.
        holder.pic.setScaleType(ImageView.ScaleType.FIT_XY);
        Glide.with(context).load(pics.get(position).picUrl)
                .placeholder(R.drawable.pic_loading)
                .error(R.drawable.pic_loading)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.pic);
        // Only the value 1 shows the mark; any other value hides it. The else branch is needed so
        // a recycled holder does not keep the mark of its previous row.
        if(pics.get(position).selected==1){
            holder.selectedMark.setVisibility(View.VISIBLE);
        }else{
            holder.selectedMark.setVisibility(View.GONE);
        }
        // The listener is read at bind time, so rows bound before setOnItemClickListener get no
        // click handler until they are bound again. The handler passes the position captured at
        // that bind.
        if(this.clickListener!=null)
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick(holder.itemView,position);
                }
            });
    }

    public interface OnItemClickListener{
        public void onItemClick(View view, int position);
    }

    /**
     * View cache filled once by inflateHolder; container is looked up but not used by the bind
     * step.
     */
    public static class PicHolder extends RecyclerView.ViewHolder {

        ConstraintLayout container;
        ImageView pic;
        ImageView selectedMark;

        public PicHolder(View itemView) {
            super(itemView);
        }
    }
}
