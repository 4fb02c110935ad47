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
import com.talvovio.tmk.model.ProductInfo;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Binds ProductInfo rows into activity_pro_item. When the list is empty, a single row shows the
 * empty-state layout instead of a product.
 */
public class ProductAdapter extends BaseHeaderAdapter<ProductInfo> {
    static public class ProductViewHolder extends RecyclerView.ViewHolder {
        ImageView picture;
        TextView  title;
        TextView rewardCap;
        TextView reward;
        TextView actPrice;
        TextView pushStyle;
        ImageView kindIcon;
        TextView status;
        TextView shopStyle;
        ConstraintLayout emptyLayout;
        ConstraintLayout itemLayout;
        ConstraintLayout itemBgLayout;
        public ProductViewHolder(View view)
        {
            super(view);
        }
    }

    private LayoutInflater inflater;
    private Context context;
    private List<ProductInfo> products;
    private ProductItemClickListener listener;
    private int minHeight;

    /**
     * The list is kept by reference, so later changes by the caller appear on the next notify.
     * minHeight is only used by the empty-state row.
     */
    public ProductAdapter(Context context, List<ProductInfo> products, int minHeight) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.products = products;
        this.minHeight = minHeight;
    }

    // An empty list still yields one row, which shows the empty-state layout
    @Override
    public int getItemCount() {
        return products.size() == 0 ? 1 : super.getItemCount();
    }

    @Override
    public RecyclerView.ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.activity_pro_item, parent, false);
        ProductViewHolder holder = new ProductViewHolder(view);
        holder.picture = view.findViewById(R.id.imgProPic);
        holder.title  = view.findViewById(R.id.txtProTitle);
        holder.rewardCap = view.findViewById(R.id.tvPro_RewardCap);
        holder.reward = view.findViewById(R.id.txtPro_Reward);
        holder.actPrice = view.findViewById(R.id.txtPro_ActPrice);
        holder.pushStyle = view.findViewById(R.id.tvPro_PushStyle);
        holder.kindIcon = view.findViewById(R.id.imgPro_Kind);
        holder.status = view.findViewById(R.id.txtPro_Status);
        holder.shopStyle = view.findViewById(R.id.txtPro_ShopStyle);
        holder.emptyLayout = view.findViewById(R.id.clProduct_Empty);
        holder.itemLayout = view.findViewById(R.id.clProduct_Item);
        holder.itemBgLayout = view.findViewById(R.id.clProduct_Item_Bg);
        return holder;
    }

    @Override
    public void bindItem(RecyclerView.ViewHolder viewHolder, int position, ProductInfo item) {
        // Row data is read from products by position, not from the item argument. Any exception in
        // this block, including the out-of-range get on the lone empty row, switches the row to
        // the empty-state layout.
        final ProductViewHolder holder = (ProductViewHolder)viewHolder;
        try {
            Glide.with(context)
                    .load(products.get(position).getPicUrl())
                    .placeholder(R.drawable.pic_loading)
                    .error(R.drawable.pic_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.picture);
            holder.title.setText(products.get(position).getTitle());
            // A holder that showed the empty-state row before is turned back into a product row.
            holder.itemLayout.setVisibility(View.VISIBLE);
            holder.emptyLayout.setVisibility(View.GONE);
            holder.itemBgLayout.setMinHeight(0);
            holder.itemBgLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            // Always two decimals with a ￥ prefix, e.g. 12.5 becomes ￥12.50 and 3 becomes ￥3.00.
            DecimalFormat df = new DecimalFormat("￥0.00");
            holder.reward.setText(df.format(products.get(position).getReward()));
            holder.actPrice.setText(df.format(products.get(position).getActPrice()));
            String pushStyle = products.get(position).getPushStyle();
            // pushStyle picks the reward kind. "0" is salary-based ("推广"), "1" is cash-back
            // ("返现"), and any other value shows "免费" with the cash-back caption.
            if (pushStyle.equals( "0" )) {
                holder.rewardCap.setText("薪酬:");
                holder.pushStyle.setText("推广");
            } else {
                holder.rewardCap.setText("返现:");
                if (pushStyle.equals( "1" )) {
                    holder.pushStyle.setText("返现");
                } else {
                    holder.pushStyle.setText("免费");
                }
            }
            // A requirement style of 2 shows the phone icon; every other value shows the PC icon.
            if (products.get(position).getRequirementStyle() == 2) {
                holder.kindIcon.setImageResource(R.drawable.ico_task_phone);
            } else {
                holder.kindIcon.setImageResource(R.drawable.ico_task_pc);
            }
            // The row is open only when status and isOnSale are both 1. An open row with 0 left
            // is sold out; anything else is ended.
            if (products.get(position).getStatus() == 1 && products.get(position).getIsOnSale() == 1) {
                if (products.get(position).getCountLeft() == 0) {
                    holder.status.setText("已售完");
                } else {
                    holder.status.setText("进行中");
                }
            } else {
                holder.status.setText("已结束");
            }
            // getShopStyle carries the shop type: 0 and 1 have their own labels, and any other
            // value shows "其他".
            int shopType = products.get(position).getShopStyle();
            if (shopType == 0) {
                holder.shopStyle.setText("淘宝");
            } else if (shopType == 1) {
                holder.shopStyle.setText("天猫");
            } else {
                holder.shopStyle.setText("其他");
            }

            // The handler is only attached if a listener is already set when the row is bound. The
            // position reported on click is the one captured at bind time.
            if (listener != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(holder.itemView, position );
                    }
                });
            }
        } catch (Exception e) {
            // No item at this position: show the empty-state layout instead
            try {
                holder.itemLayout.setVisibility(View.GONE);
                holder.emptyLayout.setVisibility(View.VISIBLE);
                // The empty row takes the height passed to the constructor, even though the list
                // has no items.
                holder.itemBgLayout.setMinHeight(minHeight);
                holder.itemBgLayout.setBackgroundColor(Color.parseColor("#f7f7f7"));
            } catch (Exception e2) {
            }
        }
    }

    public interface ProductItemClickListener{
        void onItemClick(View view , int position);
    }

    /**
     * Set this before the rows are bound; rows already bound without a listener get no click
     * handler until they are rebound.
     */
    public void setListener(ProductItemClickListener listener) {

        this.listener = listener;
    }
}
