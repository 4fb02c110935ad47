/*
 * Feeds a RecyclerView with rows built from a list of ShopItem records. RecyclerView calls
 * onCreateViewHolder to inflate a row and look up its child views once, then onBindViewHolder to
 * copy one record's name, handle, shop id, time and review status into those views. Taps on a
 * row's background go to the listener set through setOnItemClickListener, together with the
 * position the row was bound at.
 */
package com.talvovio.tmk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.model.ShopItem;

import java.util.List;

public class SettledShopAdapter extends RecyclerView.Adapter<SettledShopAdapter.SettledShopViewHolder> {
    private LayoutInflater inflater;
    private List<ShopItem> shops;

    public interface SettledShopClickListener {
        void onItemClick(View view, int position);
    }

    private SettledShopClickListener listener;

    public SettledShopAdapter(Context context, List<ShopItem> shops,
                              int width) {

        inflater = LayoutInflater.from(context);
        // The list is kept by reference, not copied, so the caller's later edits to it change what
        // getItemCount and onBindViewHolder see.
        this.shops = shops;
    }

    @Override
    public int getItemCount() {
        return shops.size();
    }

    @Override
    public SettledShopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the
        // looked-up views are stored on the holder so binding never searches the view tree again.
        View itemView = inflater.inflate(R.layout.activity_settled_item, parent, false);
        SettledShopViewHolder viewHolder = new SettledShopViewHolder(itemView);

        viewHolder.shopBackground = (ConstraintLayout) itemView.findViewById(R.id.clSettled_Shop_List_Bg);
        viewHolder.shopName = (TextView) itemView.findViewById(R.id.tvSettled_ShopName);
        viewHolder.status = (TextView) itemView.findViewById(R.id.tvSettled_Status);
        viewHolder.shopPic = (ImageView) itemView.findViewById(R.id.imgSettled_Shop_Pic);
        viewHolder.shopWw = (TextView) itemView.findViewById(R.id.tvSettled_ShopWw);
        viewHolder.shopId = (TextView) itemView.findViewById(R.id.tvSettled_ShopID);
        viewHolder.time = (TextView) itemView.findViewById(R.id.tvSettled_Time);
        return viewHolder;
    }

    public void setOnItemClickListener(SettledShopClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(SettledShopViewHolder holder, final int position) {
        holder.shopName.setText(shops.get(position).shopName);
        holder.shopWw.setText(shops.get(position).shopWw);
        holder.shopId.setText(shops.get(position).shopId);
        holder.time.setText(shops.get(position).time);
        // Any status containing 已 is shown as 已审核 (reviewed) in one colour; every other value gets
        // 未审核 and the other colour. Both branches set text and colour because holders are reused
        // and would otherwise keep the previous row's look.
        if (shops.get(position).status.contains("已")) {
            holder.status.setText("已审核");
            holder.status.setTextColor(Color.parseColor("#5e5e5e"));
        } else {
            holder.status.setText("未审核");
            holder.status.setTextColor(Color.parseColor("#fa7202"));
        }
        holder.shopBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read at click time, so one set after binding still receives
                // taps; with none set, taps do nothing.
                if (listener != null) {
                    listener.onItemClick(view, position);
                }
            }
        });
    }

    public static class SettledShopViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout shopBackground;
        TextView shopName;
        TextView status;
        ImageView shopPic;
        TextView shopWw;
        TextView shopId;
        TextView time;

        public SettledShopViewHolder(View itemView) {
            super(itemView);
        }
    }
}
