/*
 * Displays orders in a RecyclerView, one row per order, with a status label and a set of action
 * buttons picked from the order's status and rewardType; an empty list still produces a single
 * placeholder row. onCreateViewHolder builds holders through createOrderHolder, and
 * onBindViewHolder hands each one to bindItem, which fills the row and records the holder in
 * holders. refreshRemainTime later walks those recorded holders to rewrite only the remaining-time
 * text without rebinding. The picture and all five buttons report clicks through the one
 * OrderItemClickListener, passing the clicked view and the bound position, so the receiver tells
 * actions apart by the view.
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
import com.talvovio.tmk.model.Order;

import java.util.ArrayList;
import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter {
    static public class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView orderNo;
        TextView recStatus;
        ImageView proPic;
        TextView proTitle;
        TextView proId;
        TextView rewardCap;
        TextView  reward;
        TextView actPriceCap;
        TextView actPrice;
        TextView sell;
        TextView time;
        TextView timeLeft;
        Button   btnTgyq;
        Button btnTgbg;
        Button   btnBuy;
        Button   btnInputNo;
        Button   btnClose;
        ConstraintLayout emptyLayout;
        ConstraintLayout itemLayout;
        ConstraintLayout itemBgLayout;

        public OrderViewHolder(View view)
        {
            super(view);
        }
    }

    private LayoutInflater inflater;
    private Context context;

    /**
     * Held by reference, not copied here; rows read it at bind time, so a caller that changes it
     * must notify the adapter for the rows to follow.
     */
    private List<Order> orders;
    /**
     * Holders are kept in the order they were first bound. refreshRemainTime pairs each holder
     * with the order at its adapter position.
     */
    private List<OrderViewHolder> holders;
    /**
     * May stay null; every click handler checks it when the click happens, so it can be set before
     * or after binding.
     */
    private OrderItemClickListener listener;
    /**
     * Minimum height given to the background layout only when the row shows the empty state; real
     * rows set it back to 0.
     */
    private int minHeight;

    public OrderAdapter(Context context, List<Order> orders, int minHeight) {
        this.inflater = LayoutInflater.from(context);
        this.holders = new ArrayList<>();
        this.context = context;
        this.orders = orders;
        this.minHeight = minHeight;
    }

    // An empty list still yields one row, which shows the empty-state layout
    @Override
    public int getItemCount() {
        return orders.size() == 0 ? 1 : orders.size();
    }

    /**
     * viewType is not read, so every row, including the empty-state one, uses activity_order_item;
     * the child views are looked up once here so bindItem never searches the tree.
     */
    public OrderViewHolder createOrderHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.activity_order_item, parent, false);
        OrderViewHolder holder = new OrderViewHolder(view);

        holder.orderNo = view.findViewById(R.id.tvUC_Order_No);
        holder.recStatus = view.findViewById(R.id.tvUC_Order_Rec_Status);
        holder.proPic = view.findViewById(R.id.imgUC_Order_Rec_ProPic);
        holder.proTitle = view.findViewById(R.id.tvUC_Order_Rec_ProTitle);
        holder.proId = view.findViewById(R.id.tvUC_Order_Rec_ProId);
        holder.rewardCap = view.findViewById(R.id.tvUC_Order_Rec_RewardCap);
        holder.reward = view.findViewById(R.id.tvUC_Order_Rec_Reward);
        holder.actPriceCap = view.findViewById(R.id.tvUC_Order_Rec_ActPriceCap);
        holder.actPrice = view.findViewById(R.id.tvUC_Order_Rec_ActPrice);
        holder.sell = view.findViewById(R.id.tvUC_Order_Rec_Sell);
        holder.time = view.findViewById(R.id.tvUC_Order_Rec_Time);
        holder.timeLeft = view.findViewById(R.id.tvUC_Order_Rec_TimeLeft);
        holder.btnTgyq = view.findViewById(R.id.btnUC_Order_Rec_Tgyq);
        holder.btnTgbg = view.findViewById(R.id.btnUC_Order_Rec_Tgbg);
        holder.btnBuy = view.findViewById(R.id.btnUC_Order_Rec_Buy);
        holder.btnInputNo = view.findViewById(R.id.btnUC_Order_Rec_InputNo);
        holder.btnClose = view.findViewById(R.id.btnUC_Order_Rec_Close);
        holder.emptyLayout = view.findViewById(R.id.clOrder_Empty);
        holder.itemLayout = view.findViewById(R.id.clOrder_Item);
        holder.itemBgLayout = view.findViewById(R.id.clOrder_Item_Bg);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only ever returns an OrderViewHolder.
        bindItem((OrderViewHolder) viewHolder, position);
    }

    public void setListener(OrderItemClickListener listener) {

        this.listener = listener;
    }

    /**
     * Fills one row from orders.get(position): it first resets every part a recycled holder may
     * carry, then chooses the status label and buttons. Any exception sends control to the catch
     * block, which shows the placeholder instead.
     */
    public void bindItem(final OrderViewHolder holder, final int position) {
        // contains keeps each holder in the list once, so the list grows only with the number of
        // distinct holders RecyclerView binds, not with each bind.
        if (holders.contains(holder) == false) {
            holders.add(holder);
        }
        try {
            // With an empty list the lone row has position 0, so this get throws
            // IndexOutOfBoundsException before any view changes and the catch block takes over.
            holder.orderNo.setText(orders.get(position).orderId);
            // A recycled holder may still show the placeholder or the remaining time of its
            // previous order.
            holder.itemLayout.setVisibility(View.VISIBLE);
            holder.emptyLayout.setVisibility(View.GONE);
            holder.itemBgLayout.setMinHeight(0);
            holder.itemBgLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
            holder.timeLeft.setText("");
            // A null status or rewardType throws NullPointerException at the equals calls below
            // and also ends in the placeholder.
            String status = orders.get(position).status;
            String recStatus;
            // Status "0": rewardType "0" rows get the promotion buttons, and other rows get the
            // buy and input-number buttons. Only this status shows the remaining time.
            if (status.equals("0")) {
                if (orders.get(position).rewardType.equals("0")) {
                    recStatus = "待推广";
                    holder.btnTgyq.setVisibility(View.VISIBLE);
                    // reportStatus "2" hides btnTgbg and any other value shows it; a null
                    // reportStatus leaves btnTgbg as the previous bind left it.
                    if (orders.get(position).reportStatus != null) {
                        if (orders.get(position).reportStatus.equals("2")) {
                            holder.btnTgbg.setVisibility(View.GONE);
                        } else {
                            holder.btnTgbg.setVisibility(View.VISIBLE);
                        }
                    }
                    holder.btnBuy.setVisibility(View.GONE);
                    holder.btnInputNo.setVisibility(View.GONE);
                } else {
                    recStatus = "待购买";
                    holder.btnTgyq.setVisibility(View.GONE);
                    holder.btnTgbg.setVisibility(View.GONE);
                    holder.btnBuy.setVisibility(View.VISIBLE);
                    holder.btnInputNo.setVisibility(View.VISIBLE);
                }
                holder.btnClose.setVisibility(View.VISIBLE);
                String remainTime = orders.get(position).leftWorkTimeText;
                // Both an empty text and the literal string "null" are skipped, so the line stays
                // blank from the reset above.
                if (TextUtils.isEmpty(remainTime) == false && remainTime.equals("null") == false) {
                    holder.timeLeft.setText("剩余:" + remainTime);
                }
            } else if (status.equals("1")) {
                // Status "1" makes the same button choice as status "0" and also keeps btnClose,
                // but shows no remaining time.
                recStatus = orders.get(position).rewardType.equals("0") ? "待薪酬" : "待返现";
                if (orders.get(position).rewardType.equals("0")) {
                    holder.btnTgyq.setVisibility(View.VISIBLE);
                    if (orders.get(position).reportStatus != null) {
                        if (orders.get(position).reportStatus.equals("2")) {
                            holder.btnTgbg.setVisibility(View.GONE);
                        } else {
                            holder.btnTgbg.setVisibility(View.VISIBLE);
                        }
                    }
                    holder.btnBuy.setVisibility(View.GONE);
                    holder.btnInputNo.setVisibility(View.GONE);
                } else {
                    holder.btnTgyq.setVisibility(View.GONE);
                    holder.btnTgbg.setVisibility(View.GONE);
                    holder.btnBuy.setVisibility(View.VISIBLE);
                    holder.btnInputNo.setVisibility(View.VISIBLE);
                }
                holder.btnClose.setVisibility(View.VISIBLE);
            } else if (status.equals("2")) {
                if (orders.get(position).rewardType.equals("0")) {
                    holder.btnTgyq.setVisibility(View.VISIBLE);
                    if (orders.get(position).reportStatus != null) {
                        if (orders.get(position).reportStatus.equals("2")) {
                            holder.btnTgbg.setVisibility(View.GONE);
                        } else {
                            holder.btnTgbg.setVisibility(View.VISIBLE);
                        }
                    }
                    holder.btnBuy.setVisibility(View.GONE);
                    holder.btnInputNo.setVisibility(View.GONE);
                } else {
                    holder.btnTgyq.setVisibility(View.GONE);
                    holder.btnTgbg.setVisibility(View.GONE);
                    holder.btnBuy.setVisibility(View.GONE);
                    holder.btnInputNo.setVisibility(View.VISIBLE);
                }
                holder.btnClose.setVisibility(View.GONE);
                recStatus = "已完成";
            } else {
                recStatus = "已失效";
                holder.btnTgyq.setVisibility(View.GONE);
                holder.btnTgbg.setVisibility(View.GONE);
                holder.btnBuy.setVisibility(View.GONE);
                holder.btnInputNo.setVisibility(View.GONE);
                holder.btnClose.setVisibility(View.GONE);
            }
            holder.recStatus.setText(recStatus);
            // The loading drawable serves as both placeholder and error image, so a failed load
            // still fills the slot; ALL caches both the fetched data and the resized result on
            // disk.
            Glide.with(context)
                    .load(orders.get(position).proPicUrl)
                    .placeholder(R.drawable.pic_loading)
                    .error(R.drawable.pic_loading)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.proPic);
            holder.proTitle.setText(orders.get(position).proTitle);
            holder.proId.setText("商品编号：" + orders.get(position).proId);
            // rewardType "0" is the salary kind and gets the 薪酬 caption; any other value gets the
            // cash-back caption and, below, the order price.
            if (orders.get(position).rewardType.equals("0")) {
                holder.rewardCap.setText("薪酬:");
            } else {
                holder.rewardCap.setText("返现:");
            }
            // reward is concatenated as is, e.g. a reward whose text is 12.5 reads "12.5元"; no
            // number formatting is applied here.
            holder.reward.setText(orders.get(position).reward + "元");
            // Salary rows clear both price views so that a recycled cash-back row leaves no stale
            // price.
            if (orders.get(position).rewardType.equals("0")) {
                holder.actPriceCap.setText("");
                holder.actPrice.setText("");
            } else {
                holder.actPriceCap.setText("下单价：");
                holder.actPrice.setText(orders.get(position).actPrice + "元");
            }
            holder.sell.setText(orders.get(position).sellUserNick);
            holder.time.setText(orders.get(position).orderTime);

            // All six handlers pass the position captured at bind time; the listener tells which
            // action was tapped from v, e.g. by its id.
            holder.proPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(v, position );
                }
            });

            holder.btnTgyq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(v, position );
                }
            });

            holder.btnTgbg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(v, position );
                }
            });

            holder.btnBuy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(v, position );
                }
            });

            holder.btnInputNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(v, position );
                }
            });

            holder.btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemClick(v, position );
                }
            });
        } catch (Exception e) {
            // No order at this position: show the empty-state layout instead
            holder.itemLayout.setVisibility(View.GONE);
            holder.emptyLayout.setVisibility(View.VISIBLE);
            holder.itemBgLayout.setMinHeight(minHeight);
            holder.itemBgLayout.setBackgroundColor(Color.parseColor("#f7f7f7"));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOrderHolder(parent, viewType);
    }

    /**
     * A single callback shared by the picture and every button of a row.
     */
    public interface OrderItemClickListener{
        void onItemClick(View view , int position);
    }

    // Updates the remaining-time text of the holders seen so far
    public void refreshRemainTime() {
        // Any exception ends the whole refresh silently.
        try {
            // Only holders recorded by bindItem are visited. A holder showing the empty row sits
            // at position 0 while orders.size() is 0, so the check 0 >= 0 skips it.
            for (OrderViewHolder holder : holders) {
                // A recycled or removed holder has no adapter position and is skipped.
                int i = holder.getAdapterPosition();
                if (i < 0 || i >= orders.size())
                    continue;
                // Unlike bindItem, status is not checked, so any order with a non-empty time gets
                // the text; an empty or "null" value leaves whatever the view already shows.
                String remainTime = orders.get(i).leftWorkTimeText;
                if (TextUtils.isEmpty(remainTime) == false && remainTime.equals("null") == false) {
                    holder.timeLeft.setText("剩余:" + remainTime);
                }
            }
        } catch (Exception e) {
        }
    }
}
