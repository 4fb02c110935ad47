/*
 * Shows a list of FavoriteItem records as RecyclerView rows, each with an image loaded through
 * Glide, a title, a price, a save time and either reward or rebate figures. onCreateViewHolder
 * delegates to inflateHolder, which looks up every view once and caches it in a FavoriteHolder.
 * onBindViewHolder delegates to bindFavoriteHolder, which fills those views for one position. When
 * the list is empty the adapter still reports one row, and the bind step turns that row into a
 * placeholder with a fixed minimum height. The click listener is read when a row is tapped, but
 * the long-click listener is read when a row is bound.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talvovio.tmk.R;
import com.talvovio.tmk.model.FavoriteItem;

import java.util.List;

public class FavoriteAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Given to the placeholder row's background as its minimum height; item rows reset it to 0.
     */
    private int itemMinHeight;
    /**
     * Held by reference and read on every count and bind, so changes to the caller's list show
     * once the adapter is notified.
     */
    private List<FavoriteItem> favorites;
    private LayoutInflater inflater;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;

    public FavoriteAdapter(Context context, List<FavoriteItem> favorites, int itemMinHeight) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.itemMinHeight = itemMinHeight;
        this.favorites = favorites;
    }

    // An empty list still yields one row, which is shown as the empty placeholder
    @Override
    public int getItemCount() {
        return this.favorites.size() == 0 ? 1 : this.favorites.size();
    }


    /**
     * Runs once per created holder, so binds reuse the cached views instead of calling
     * findViewById again. viewType is ignored: item rows and the placeholder share one layout and
     * differ only in which inner layout is visible.
     */
    public FavoriteHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.activity_favorite_item, parent, false);
        FavoriteHolder holder = new FavoriteHolder(view);
        holder.pic = view.findViewById(R.id.imgFav_Pro_Pic);
        holder.title = view.findViewById(R.id.tvFav_Pro_Title);
        holder.rewardCap = view.findViewById(R.id.tvFav_Pro_RewardCap);
        holder.reward = view.findViewById(R.id.tvFav_Pro_Reward);
        holder.actPrice = view.findViewById(R.id.tvFav_Pro_ActPrice);
        holder.left = view.findViewById(R.id.tvFav_Pro_Left);
        holder.time = view.findViewById(R.id.tvFav_Pro_Time);

        holder.emptyLayout = view.findViewById(R.id.clFavorite_Empty);
        holder.itemLayout = view.findViewById(R.id.clFavorite_Pro_Item);
        holder.itemBg = view.findViewById(R.id.clFavorite_Item_Bg);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FavoriteHolder holder = (FavoriteHolder) viewHolder;
        bindFavoriteHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void bindFavoriteHolder(final FavoriteHolder holder, final int position) {
        try {
            // Kept in its own try with an empty catch so a failure here never stops the text
            // fields below from being bound. On an empty list, get(0) throws and is swallowed
            // here; the next block meets the same error and shows the placeholder.
            Glide.with(context).load(this.favorites.get(position).picUrl)
                    .placeholder(R.drawable.pic_loading)
                    .error(R.drawable.pic_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.pic);
        } catch (Exception e) {
        }
        // Any exception in this block turns the row into the empty placeholder. That includes the
        // index error on an empty list.
        try {
            // On an empty list this get(0) is the first call to throw, so no text is set before
            // the catch turns the row into the placeholder. A null favStyle in the check below
            // also throws and ends in that catch.
            holder.title.setText(this.favorites.get(position).title);
            // Only favStyle "0" shows the reward fields. Every other value, including an empty
            // string, shows the rebate fields.
            if (this.favorites.get(position).favStyle.equals("0")) {
                holder.rewardCap.setText("薪酬：");
                holder.reward.setText(this.favorites.get(position).rebate + "元");
                holder.left.setText("剩余：" + this.favorites.get(position).countLeft + "份");
            } else {
                holder.rewardCap.setText("返现：");
                holder.reward.setText(this.favorites.get(position).rebateBack + "元");
                holder.left.setText("剩余：" + this.favorites.get(position).countLeftBack + "份");
            }

            holder.actPrice.setText(this.favorites.get(position).actPrice + "元");
            holder.time.setText("收藏时间：" + this.favorites.get(position).favTime + "件");

            // A holder that showed the placeholder before is turned back into an item row.
            holder.itemLayout.setVisibility(View.VISIBLE);
            holder.emptyLayout.setVisibility(View.GONE);
            // Item rows drop the placeholder's minimum height so they size to their content.
            holder.itemBg.setMinHeight(0);
            holder.itemBg.setBackgroundColor(Color.parseColor("#FFFFFF"));

            // position is captured when the row is bound. clickListener is read at tap time, so a
            // listener set after binding still receives image taps.
            holder.pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null)
                        clickListener.onItemClick(view, position);
                }
            });

            // Attached only if a long-click listener exists at bind time; a listener set later
            // reaches a row only after that row is bound again.
            if (longClickListener != null)
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        return longClickListener.onItemLongClick(holder.itemView, position);
                    }
                });

        } catch (Exception e) {
            // Restores the placeholder look: item views hidden, empty view shown, background held
            // at itemMinHeight with a grey fill.
            holder.itemLayout.setVisibility(View.GONE);
            holder.emptyLayout.setVisibility(View.VISIBLE);
            holder.itemBg.setMinHeight(itemMinHeight);
            holder.itemBg.setBackgroundColor(Color.parseColor("#f7f7f7"));
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        public boolean onItemLongClick(View view, int position);
    }

    /**
     * View cache filled by inflateHolder; its fields stay null until then.
     */
    public static class FavoriteHolder extends RecyclerView.ViewHolder {
        ImageView pic;
        TextView title;
        TextView rewardCap;
        TextView reward;
        TextView actPrice;
        TextView left;
        TextView time;

        ConstraintLayout emptyLayout;
        ConstraintLayout itemLayout;
        ConstraintLayout itemBg;

        public FavoriteHolder(View itemView) {
            super(itemView);
        }
    }
}
