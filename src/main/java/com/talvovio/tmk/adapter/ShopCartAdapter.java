/*
 * Shows the shopping cart goods, or a single empty-state row when the cart list is empty. For an
 * empty list, bindCart's first lookup at position 0 throws, and its catch block switches the row
 * to the empty layout with a minimum height and background; getItemViewType gives that row its own
 * type. Every bound holder is remembered in holders, so refreshCheckStates can redraw just the
 * checkbox icons from the items' selected flags. Taps on the checkbox and on the picture go to one
 * CartClickListener, and long presses go to a CartLongClickListener.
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
import com.talvovio.tmk.model.CartGoods;

import java.util.ArrayList;
import java.util.List;

public class ShopCartAdapter extends RecyclerView.Adapter {

    public interface CartClickListener{
        void onItemClick(View view, int position);
    }
    public interface CartLongClickListener{
        boolean onItemLongClick(View view, int position);
    }

    public ShopCartAdapter(Context context, List<CartGoods> carts, int itemMinHeight) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.itemMinHeight = itemMinHeight;
        this.carts = carts;
    }

    private Context context;

    private List<CartGoods> carts;
    /**
     * Every holder bound so far, each added once and never removed; refreshCheckStates walks it
     * and uses each holder's current adapter position.
     */
    private List<CartViewHolder> holders = new ArrayList<>();

    /**
     * Minimum height in pixels applied to the background of the empty-state row.
     */
    private int itemMinHeight;

    private LayoutInflater inflater;

    // an empty cart still shows one placeholder row
    @Override
    public int getItemCount() {
        return carts.size() == 0 ? 1 : carts.size();
    }

    public CartViewHolder createCartHolder(ViewGroup parent, int viewType){
        View itemView = inflater.inflate(R.layout.activity_shopcart_item, parent, false);
        CartViewHolder holder = new CartViewHolder(itemView);
        holder.selectIcon = (ImageView)itemView.findViewById(R.id.imgCart_Pro_Select);
        holder.shopName = (TextView)itemView.findViewById(R.id.tvCart_Pro_Shop);
        holder.picture = (ImageView)itemView.findViewById(R.id.imgCart_Pro_Pic);
        holder.status = (TextView)itemView.findViewById(R.id.tvCart_Pro_Status);
        holder.title = (TextView)itemView.findViewById(R.id.tvCart_Pro_Title);
        holder.productId = (TextView)itemView.findViewById(R.id.tvCart_Pro_Id);
        holder.reward = (TextView)itemView.findViewById(R.id.tvCart_Pro_Reward);
        holder.actPrice = (TextView)itemView.findViewById(R.id.tvCart_Pro_ActPrice);
        holder.leftCount = (TextView)itemView.findViewById(R.id.tvCart_Pro_Left);
        holder.buyLimit = (TextView)itemView.findViewById(R.id.tvCart_Pro_BuyLimit);
        holder.emptyLayout = (ConstraintLayout)itemView.findViewById(R.id.clCart_Empty);
        holder.itemLayout = (ConstraintLayout)itemView.findViewById(R.id.clCart_Pro_Item);
        holder.itemBg = (ConstraintLayout)itemView.findViewById(R.id.clCart_Item_Bg);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        bindCart((CartViewHolder)holder, position);
    }

    private CartClickListener clickListener;
    public void setOnCartClickListener(CartClickListener clickListener){
        this.clickListener = clickListener;
    }

    private CartLongClickListener longClickListener;
    public void setOnCartLongClickListener(CartLongClickListener longClickListener){
        this.longClickListener = longClickListener;
    }

    public void bindCart(final CartViewHolder holder, final int position){
        // Tracked here so refreshCheckStates can reach it; the contains check keeps a reused
        // holder from being listed twice.
        if(!holders.contains(holder))
            holders.add(holder);
        try{
            // Hidden first on every bind. With an empty cart, carts.get(position) on the next line
            // throws IndexOutOfBoundsException, so control jumps to the catch block before any
            // item field is set.
            holder.emptyLayout.setVisibility(View.GONE);
            holder.shopName.setText(carts.get(position).shopName);
            String status = "";
            // Only status 1 shows "可抢购", and every other value shows "已结束".
            if(carts.get(position).status == 1)
            {     status = "可抢购";   }
            else{ status = "已结束";  }
            holder.status.setText(status);
            if(carts.get(position).selected){holder.selectIcon.setImageResource(R.mipmap.ico_cbx_sel);}
            else{ holder.selectIcon.setImageResource(R.mipmap.ico_cbx_nosel); }
            // Loads picUrl into the picture, shows pic_loading while loading and on failure, and
            // caches all versions on disk.
            Glide.with(context).load(carts.get(position).picUrl).placeholder(R.drawable.pic_loading).error(R.drawable.pic_loading).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.picture);
            holder.title.setText(carts.get(position).title);
            // Labels wrap the values, so a proId of 1024 shows as "商品编号：1024", and the rebate and
            // price get 元 appended.
            holder.productId.setText("商品编号："+carts.get(position).proId);
            holder.reward.setText(carts.get(position).rebateBack + "元");
            holder.actPrice.setText(carts.get(position).actPrice+"元");
            holder.leftCount.setText("剩余："+carts.get(position).countLeftBack+"份");
            holder.buyLimit.setText("限购："+carts.get(position).buyLimit+"件");
            // The checkbox and the picture share one click listener, so only the view passed along
            // tells them apart; the position is fixed at bind time.
            holder.selectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(clickListener != null)
                        clickListener.onItemClick(v,position);
                }
            });
            holder.picture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(clickListener != null)
                        clickListener.onItemClick(v,position);
                }
            });
            // Registered only when a listener exists at bind time; its return value tells Android
            // whether the long press was consumed.
            if(longClickListener != null)
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return longClickListener.onItemLongClick(holder.itemView, position);
                    }
                });
        }catch (Exception error){
            holder.itemLayout.setVisibility(View.GONE);
            holder.emptyLayout.setVisibility(View.VISIBLE);
            // Gives the placeholder row at least the height passed to the constructor.
            holder.itemBg.setMinHeight(itemMinHeight);
            holder.itemBg.setBackgroundColor(Color.parseColor("#f7f7f7"));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The placeholder row of an empty cart gets type -1, so RecyclerView keeps its holder
        // apart from item-row holders, which get type 0 from the default implementation.
        return carts.size() == 0 ? -1 : super.getItemViewType(position) ;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCartHolder(parent, viewType);
    }

    public static class CartViewHolder extends RecyclerView.ViewHolder {
        ImageView selectIcon;
        TextView shopName;
        TextView status;
        ImageView picture;
        TextView title;
        TextView productId;
        TextView reward;
        TextView actPrice;
        TextView leftCount;
        TextView buyLimit;
        ConstraintLayout emptyLayout;
        ConstraintLayout itemLayout;
        ConstraintLayout itemBg;
        public CartViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Updates only the checkbox icon of each tracked holder from its item's selected flag and
     * leaves the rest of each row as it was bound.
     */
    public void refreshCheckStates(){
        try{
            // Any exception in this loop is swallowed, leaving the remaining icons as they were.
            // Each holder shows the item at its own adapter position; a recycled or removed one has none.
            for(CartViewHolder holder : holders){
                int i = holder.getAdapterPosition();
                // NO_POSITION (-1) and positions beyond the current end of the list are both
                // skipped here.
                if(i < 0 || i >= carts.size())
                    continue;
                if(carts.get(i).selected)
                {
                    holder.selectIcon.setImageResource(R.mipmap.ico_cbx_sel);
                }
                else{
                    holder.selectIcon.setImageResource(R.mipmap.ico_cbx_nosel);
                }
            }
        } catch (Exception ex){

        }
    }
}
