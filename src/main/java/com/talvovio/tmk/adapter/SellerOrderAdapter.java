/*
 * Renders a list of OrderItem records as cards in a RecyclerView. It turns each order's status and
 * proPushStyle codes into a status label, caption texts and a set of visible action buttons.
 * onCreateViewHolder looks up every child view once. bindItem resets a holder, fills it from the
 * order at its position and wires the picture and buttons to one listener callback. An empty list
 * shows as a single placeholder row, and any exception while binding falls back to that
 * placeholder. bindItem also records each holder so refreshCountdowns can rewrite the time-left
 * text in place from the current leftWorkTimeText values in the shared list.
 */
package com.talvovio.tmk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talvovio.tmk.R;
import com.talvovio.tmk.model.OrderItem;

import java.util.ArrayList;
import java.util.List;

public class SellerOrderAdapter extends RecyclerView.Adapter {
    /**
     * Caches the card's child views so binding does not search the view tree each time;
     * emptyLayout and itemLayout are the two alternative faces of one row.
     */
    public static class SellerOrderHolder extends RecyclerView.ViewHolder {
        TextView orderNoText;
        TextView statusText;
        ImageView productPic;
        TextView productTitleText;
        TextView productIdText;
        TextView rewardCaptionText;
        TextView rewardText;
        TextView priceCaptionText;
        TextView priceText;
        TextView buyerText;
        TextView timeText;
        TextView timeLeftText;
        Button btnTgyq;
        Button btnTgbg;
        Button btnPay;
        Button btnClose;

        ConstraintLayout emptyLayout;
        ConstraintLayout itemLayout;
        ConstraintLayout itemBgLayout;

        public SellerOrderHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Receives the clicked view and the row position; the picture and all four buttons share this
     * callback, so the receiver tells them apart by the view.
     */
    public interface SellerOrderListener {
        void onItemClick(View view, int position);
    }

    private Context context;
    private LayoutInflater inflater;
    /**
     * Shared with the caller by reference: getItemCount, bindItem and refreshCountdowns all read
     * it directly, so changes redraw rows only after the usual RecyclerView notify calls.
     */
    private List<OrderItem> orders;
    /**
     * Read at click time, so a listener set after rows were bound still receives their clicks.
     */
    private SellerOrderListener listener;
    /**
     * Minimum height in pixels for the placeholder row, applied in the catch branch of bindItem.
     */
    private int itemMinHeight;
    /**
     * Every holder bound so far, in first-bind order. refreshCountdowns pairs each holder with the
     * order at its adapter position.
     */
    private List<SellerOrderHolder> holders;

    public SellerOrderAdapter(Context context, List<OrderItem> orders, int itemMinHeight) {
        this.inflater= LayoutInflater.from(context);
        this.holders = new ArrayList<>();
        this.context = context;
        this.orders = orders;
        this.itemMinHeight = itemMinHeight;
    }

    // An empty list still shows one row, used for the empty placeholder
    @Override
    public int getItemCount() {
        // Example: 0 orders give a count of 1, and bindItem then fails on orders.get(0) and draws
        // the placeholder; 3 orders give 3.
        return orders.size() == 0 ? 1 : orders.size();
    }

    @Override
    public SellerOrderHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Every row, the placeholder included, uses this one layout, since no view type is chosen.
        View view = inflater.inflate(R.layout.activity_seller_order_item, parent, false);
        final SellerOrderHolder holder = new SellerOrderHolder(view);

        holder.orderNoText = view.findViewById(R.id.tvSeller_Order_No);
        holder.statusText = view.findViewById(R.id.tvSeller_Order_Status);
        holder.productPic = view.findViewById(R.id.imgSeller_Order_ProPic);
        holder.productTitleText = view.findViewById(R.id.tvSeller_Order_ProTitle);
        holder.productIdText = view.findViewById(R.id.tvSeller_Order_ProId);
        holder.rewardCaptionText = view.findViewById(R.id.tvSeller_Order_RewardCap);
        holder.rewardText = view.findViewById(R.id.tvSeller_Order_Reward);
        holder.priceCaptionText = view.findViewById(R.id.tvSeller_Order_ActPriceCap);
        holder.priceText = view.findViewById(R.id.tvSeller_Order_ActPrice);
        holder.buyerText = view.findViewById(R.id.tvSeller_Order_Buyer);
        holder.timeText = view.findViewById(R.id.tvSeller_Order_Time);
        holder.timeLeftText = view.findViewById(R.id.tvSeller_Order_TimeLeft);
        holder.btnTgyq = view.findViewById(R.id.btnSeller_Order_Tgyq);
        holder.btnTgbg = view.findViewById(R.id.btnSeller_Order_Tgbg);
        holder.btnPay = view.findViewById(R.id.btnSeller_Order_Pay);
        holder.btnClose = view.findViewById(R.id.btnSeller_Order_Close);

        holder.emptyLayout = view.findViewById(R.id.clSeller_Order_Empty);
        holder.itemLayout = view.findViewById(R.id.clSeller_Order_Item);
        holder.itemBgLayout = view.findViewById(R.id.clSeller_Order_Item_Bg);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SellerOrderHolder) holder, position);
    }

    public void setListener(SellerOrderListener listener) {
        this.listener = listener;
    }

    public void bindItem(final SellerOrderHolder holder, final int position) {
        // contains keeps a holder from being added twice when it is rebound to another position.
        if(!holders.contains(holder)) {
            holders.add(holder);
        }

        // With an empty list, position 0 makes orders.get throw. A null field such as proPushStyle
        // or requirementStyle also throws. Either way the catch shows the placeholder instead of a
        // half-filled row.
        try {
            String status, type;
            // A recycled or updated holder may still show views of its previous order.
            holder.itemLayout.setVisibility(View.VISIBLE);
            holder.emptyLayout.setVisibility(View.GONE);
            // Undoes the minimum height the catch branch sets for the placeholder.
            holder.itemBgLayout.setMinHeight(0);
            // Cleared because only status "0" rows write a countdown or timeout text.
            holder.timeLeftText.setText("");
            // All four buttons start hidden, and the branches below show only those that apply.
            holder.btnTgyq.setVisibility(Button.GONE);
            holder.btnTgbg.setVisibility(Button.GONE);
            holder.btnPay.setVisibility(Button.GONE);
            holder.btnClose.setVisibility(Button.GONE);

            holder.orderNoText.setText(orders.get(position).orderId);

            // status is reused: it first holds the code, then the label text that ends up in
            // statusText.
            status = orders.get(position).status;

            // Only proPushStyle "0" (promotion) shows btnTgyq. btnTgbg also needs a
            // requirementStyle other than "2".
            if(orders.get(position).proPushStyle.equals("0")) {
                holder.btnTgyq.setVisibility(Button.VISIBLE);
                if(!orders.get(position).requirementStyle.equals("2")) {
                    holder.btnTgbg.setVisibility(Button.VISIBLE);
                }
            }

            // Status "0" is waiting, "1" is awaiting payout, "2" is completed, and any other value
            // is shown as expired. The label text depends on proPushStyle.
            if(status.equals("0")) {
                // Both the label and the word type, which is used in the timeout text, follow
                // proPushStyle.
                if(orders.get(position).proPushStyle.equals("0")) {
                    status = "待推广";
                    type = "推广";
                } else {
                    status = "待购买";
                    type = "购买";
                }

                holder.btnClose.setVisibility(Button.VISIBLE);

                String timeLeft = orders.get(position).leftWorkTimeText;

                // Time left counts as present only when the text is non-empty and not the literal
                // "null". Example: "" or "null" gives the timeout text with btnClose shown, while
                // any other text gives the countdown with btnClose hidden.
                if(!TextUtils.isEmpty(timeLeft) && !timeLeft.equals("null")) {
                    holder.timeLeftText.setText("剩余:" + timeLeft);
                    holder.btnClose.setVisibility(Button.GONE);
                } else {
                    holder.timeLeftText.setText(type + "超时");
                    holder.btnClose.setVisibility(Button.VISIBLE);
                }

            } else if(status.equals("1")) {
                // The pay button shows for every status "1" order except promotion orders whose
                // requirementStyle is "2".
                boolean needPay = true;

                if(orders.get(position).proPushStyle.equals("0")) {
                    status = "待发薪酬";

                    if(orders.get(position).requirementStyle.equals("2")) {
                        needPay = false;
                    }
                } else {
                    status = "待返现";
                }

                if(needPay) {
                    holder.btnPay.setVisibility(Button.VISIBLE);
                }
            } else if(status.equals("2")) {
                status = "已完成";
            } else {
                // Example: status "3" lands here and leaves btnPay and btnClose hidden, while
                // btnTgyq and btnTgbg still follow the proPushStyle check above.
                status = "已失效";
            }

            holder.statusText.setText(status);

            // pic_loading serves as both placeholder and error image, so the same picture shows
            // while loading and after a failed load; DiskCacheStrategy.ALL caches the fetched
            // image and its resized form.
            Glide.with(context).load(orders.get(position).proPicUrl).placeholder(R.drawable.pic_loading)
                    .error(R.drawable.pic_loading).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.productPic);
            holder.productTitleText.setText(orders.get(position).proTitle);
            holder.productIdText.setText("商品编号：" + orders.get(position).productId);

            if(orders.get(position).proPushStyle.equals("0")) {
                holder.rewardCaptionText.setText("薪酬:");
            } else {
                holder.rewardCaptionText.setText("返现:");
            }
            // reward and actPrice are concatenated as they are, with no number formatting.
            holder.rewardText.setText(orders.get(position).reward + "元");

            // For promotion orders the price texts are blanked rather than hidden, so a recycled
            // holder never keeps an earlier order's price.
            if(orders.get(position).proPushStyle.equals("0")) {
                holder.priceCaptionText.setText("");
                holder.priceText.setText("");
            } else {
                holder.priceCaptionText.setText("下单价：");
                holder.priceText.setText(orders.get(position).actPrice + "元");
            }

            holder.buyerText.setText(orders.get(position).buyUserName);
            holder.timeText.setText(orders.get(position).orderTime);

            // Each click handler reports the position captured at this bind, so a row must be
            // rebound after items move for clicks to report its new position.
            holder.productPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });

            holder.btnTgyq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });

            holder.btnTgbg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });

            holder.btnPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });

            holder.btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });

        } catch (Exception e) {
            // No data for this row: show the empty placeholder instead
            holder.itemLayout.setVisibility(View.GONE);
            holder.emptyLayout.setVisibility(View.VISIBLE);
            // Keeps the placeholder row at least itemMinHeight tall once the item content is
            // hidden.
            holder.itemBgLayout.setMinHeight(itemMinHeight);
            holder.itemBgLayout.setBackgroundColor(Color.parseColor("#f7f7f7"));
        }
    }

    /**
     * Rewrites only the countdown text of rows with time left, without a full rebind. Any
     * exception ends the pass silently and leaves the remaining rows as they were.
     */
    public void refreshCountdowns() {
        // Sets TextView text, so like any Android view update it must run on the main thread.
        try {
            String timeLeft;

            // Walks the recorded holders rather than the list, so only rows that have been bound
            // are touched.
            for (SellerOrderHolder holder : holders) {
                // A recycled or removed holder has no adapter position and is skipped.
                int i = holder.getAdapterPosition();
                // Example: with 5 orders, a holder at adapter position 2 reads orders.get(2),
                // while one at -1 (NO_POSITION) or at 5 is skipped.
                if(i < 0 || i >= orders.size())
                    continue;
                timeLeft = orders.get(i).leftWorkTimeText;

                // An empty or "null" value leaves the row's current text, such as a timeout label,
                // as it was.
                if(!TextUtils.isEmpty(timeLeft) && !timeLeft.equals("null")) {
                    holder.timeLeftText.setText("剩余:" + timeLeft);
                }
            }
        } catch (Exception ignored) {}
    }
}
