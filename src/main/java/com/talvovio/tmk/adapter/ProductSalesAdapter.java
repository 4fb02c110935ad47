/*
 * Shows ProductInfo items as product rows in a RecyclerView, reusing the product item layout but
 * filling its price slot by pushStyle: salary items show the remaining count, and the others show
 * the order price. onCreateViewHolder builds holders via createProductHolder, and onBindViewHolder
 * passes them to bindProduct, which reads items by position. An empty list yields one row, which
 * bindProduct turns into the empty-state layout when its lookup fails. Row clicks go to an
 * optional ProductSalesClickListener with the row view and position.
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
import com.talvovio.tmk.model.ProductInfo;

import java.text.DecimalFormat;
import java.util.List;

public class ProductSalesAdapter extends RecyclerView.Adapter  {
    static public class ProductSalesViewHolder extends RecyclerView.ViewHolder {
        ImageView picture;
        TextView title;
        TextView rewardCap;
        TextView reward;
        TextView price;
        TextView pushStyle;
        ImageView kindIcon;
        TextView status;
        TextView shopStyle;
        TextView priceCap;
        ConstraintLayout emptyLayout;
        ConstraintLayout itemLayout;
        ConstraintLayout itemBgLayout;
        public ProductSalesViewHolder(View view)
        {
            super(view);
        }
    }

    private LayoutInflater inflater;
    private Context context;

    /**
     * Held by reference; bindProduct reads it by position on each bind, so changes need a notify
     * call to show.
     */
    private List<ProductInfo> items;
    private ProductSalesClickListener listener;
    /**
     * Applied as the background's minimum height only for the empty-state row; real rows reset it
     * to 0.
     */
    private int minHeight;

    public ProductSalesAdapter(Context context, List<ProductInfo> items, int minHeight) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = items;
        this.minHeight = minHeight;
    }

    // An empty list still yields one row, which shows the empty-state layout
    @Override
    public int getItemCount() {
        return items.size() == 0 ? 1 : items.size();
    }

    /**
     * Uses the same activity_pro_item layout as the plain product list; priceCap is looked up too
     * because this adapter rewrites the price caption.
     */
    public ProductSalesViewHolder createProductHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.activity_pro_item, parent, false);
        ProductSalesViewHolder holder = new ProductSalesViewHolder(view);
        holder.picture = view.findViewById(R.id.imgProPic);
        holder.title  = view.findViewById(R.id.txtProTitle);
        holder.rewardCap = view.findViewById(R.id.tvPro_RewardCap);
        holder.reward = view.findViewById(R.id.txtPro_Reward);
        holder.price = view.findViewById(R.id.txtPro_ActPrice);
        holder.pushStyle = view.findViewById(R.id.tvPro_PushStyle);
        holder.kindIcon = view.findViewById(R.id.imgPro_Kind);
        holder.status = view.findViewById(R.id.txtPro_Status);
        holder.shopStyle = view.findViewById(R.id.txtPro_ShopStyle);
        holder.priceCap = view.findViewById(R.id.txtPro_ActPriceCap);
        holder.emptyLayout = view.findViewById(R.id.clProduct_Empty);
        holder.itemLayout = view.findViewById(R.id.clProduct_Item);
        holder.itemBgLayout = view.findViewById(R.id.clProduct_Item_Bg);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only returns ProductSalesViewHolder.
        bindProduct((ProductSalesViewHolder) viewHolder, position);
    }

    public void setListener(ProductSalesClickListener listener) {

        this.listener = listener;
    }

    public void bindProduct(final ProductSalesViewHolder holder, final int position) {
        // Any exception in this block ends in the empty-state layout. This covers the out-of-range
        // get on the lone row of an empty list, and also a null pushStyle at its equals call.
        try {
            Glide.with(context)
                    .load(items.get(position).getPicUrl())
                    .placeholder(R.drawable.pic_loading)
                    .error(R.drawable.pic_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.picture);
            holder.title.setText(items.get(position).getTitle());
            // A holder that showed the empty-state row before is turned back into a product row.
            holder.itemLayout.setVisibility(View.VISIBLE);
            holder.emptyLayout.setVisibility(View.GONE);
            holder.itemBgLayout.setMinHeight(0);
            holder.itemBgLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            // Formats amounts with two decimals after a ￥ sign, e.g. 3.5 becomes "￥3.50" and 12
            // becomes "￥12.00".
            DecimalFormat df = new DecimalFormat("￥0.00");
            holder.reward.setText(df.format(items.get(position).getReward()));
            String pushStyle = items.get(position).getPushStyle();
            // For "0" items, the price slot shows the remaining count taken from getCountLeft. Other
            // items show the order price.
            if (pushStyle.equals( "0" )) {
                holder.priceCap.setText("剩余:");
                // A countLeft of 5 shows as " 5 份".
                holder.price.setText(" " + Integer.toString(items.get(position).getCountLeft()) + " 份");
                holder.rewardCap.setText("薪酬:");
                holder.pushStyle.setText("推广");
            } else {
                // Non-salary items show the order price with the cash-back caption; pushStyle "1"
                // reads 返现 and every other value reads 免费.
                holder.priceCap.setText("下单:");
                holder.price.setText(df.format(items.get(position).getActPrice()));
                holder.rewardCap.setText("返现:");
                if (pushStyle.equals( "1" )) {
                    holder.pushStyle.setText("返现");
                } else {
                    holder.pushStyle.setText("免费");
                }
            }
            // A requirement style of 2 shows the phone icon; every other value shows the PC icon.
            if (items.get(position).getRequirementStyle() == 2) {
                holder.kindIcon.setImageResource(R.drawable.ico_task_phone);
            } else {
                holder.kindIcon.setImageResource(R.drawable.ico_task_pc);
            }
            // Open only when status and isOnSale are both 1. At 0 left, salary items read "已领完"
            // and others read "已售完".
            if (items.get(position).getStatus() == 1 && items.get(position).getIsOnSale() == 1) {
                if (items.get(position).getCountLeft() == 0) {
                    if (pushStyle.equals( "0" )) {
                        holder.status.setText("已领完");
                    } else {
                        holder.status.setText("已售完");
                    }
                } else {
                    holder.status.setText("进行中");
                }
            } else {
                holder.status.setText("已结束");
            }
            // getShopStyle carries the shop type: 0 and 1 have their own labels, and any other
            // value shows "其他".
            int shopType = items.get(position).getShopStyle();
            if (shopType == 0) {
                holder.shopStyle.setText("淘宝");
            } else if (shopType == 1) {
                holder.shopStyle.setText("天猫");
            } else {
                holder.shopStyle.setText("其他");
            }

            // The click handler is attached only when a listener exists at bind time; rows bound
            // before setListener get none until they are bound again.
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
                // The inner try swallows a failure here too, so no exception leaves bindProduct.
                holder.itemLayout.setVisibility(View.GONE);
                holder.emptyLayout.setVisibility(View.VISIBLE);
                holder.itemBgLayout.setMinHeight(minHeight);
                holder.itemBgLayout.setBackgroundColor(Color.parseColor("#f7f7f7"));
            } catch (Exception e2) {
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createProductHolder(parent, viewType);
    }

    /**
     * Receives the whole row view and the position captured at bind time.
     */
    public interface ProductSalesClickListener {
        void onItemClick(View view , int position);
    }
}
