/*
 * Shows a list of image URLs in a RecyclerView, one stretched picture per row, loading each
 * through Glide. It has no empty-state row and no click listener.
 */
package com.talvovio.tmk.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talvovio.tmk.R;

import java.util.List;

public class ProductPicAdapter extends RecyclerView.Adapter {
    static public class ProductPicViewHolder extends RecyclerView.ViewHolder {
        ImageView picture;

        public ProductPicViewHolder(View view)
        {
            super(view);
        }
    }

    private LayoutInflater inflater;
    private Context context;

    private List<String> pics;

    public ProductPicAdapter(Context context, List<String> pics) {
        this.inflater = LayoutInflater.from(context);
        this.pics = pics;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // There is no placeholder row: an empty list gives zero rows.
        return pics.size();
    }

    /**
     * viewType is not read; every row inflates activity_pro_dtl_other_pic.
     */
    public ProductPicViewHolder createPicHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.activity_pro_dtl_other_pic, parent, false);
        ProductPicViewHolder holder = new ProductPicViewHolder(view);
        holder.picture = view.findViewById(R.id.imgProPic);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindPic((ProductPicAdapter.ProductPicViewHolder) viewHolder, position);
    }

    public void bindPic(final ProductPicAdapter.ProductPicViewHolder holder, final int position) {
        // No placeholder is set; only a failed load falls back to pic_loading.
        Glide.with(context)
                .load(pics.get(position))
                .error(R.drawable.pic_loading)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.picture);
        // FIT_XY stretches the image to fill the view, ignoring its aspect ratio.
        holder.picture.setScaleType(ImageView.ScaleType.FIT_XY );
        holder.picture.setAdjustViewBounds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPicHolder(parent, viewType);
    }
}
