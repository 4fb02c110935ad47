/*
 * Renders a seller's ProductItem records as cards in a RecyclerView. From each product's status,
 * isOnSale, serProductCheck, refleshTimeOk and isProCleared codes it works out which status label,
 * colour and action buttons appear. onCreateViewHolder looks up every child view once. bindItem
 * resets the holder, picks a status branch, fills the text fields and attaches the same listener
 * callback to all eleven buttons. An empty list still yields one row, and any exception in
 * bindItem replaces that row with an empty placeholder.
 */
package com.talvovio.tmk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talvovio.tmk.R;
import com.talvovio.tmk.model.ProductItem;
import com.talvovio.tmk.codec.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class SellerProductAdapter extends RecyclerView.Adapter {
    /**
     * Caches every child view of a product card; statusLayout, balanceTimeText and the buttons
     * change with each product's state, while emptyLayout and itemLayout switch between
     * placeholder and content.
     */
    public static class SellerProductHolder extends RecyclerView.ViewHolder {
        TextView productNoText;
        TextView statusText;
        ImageView productPic;
        TextView productTitleText;
        TextView rewardCaptionText;
        TextView rewardText;
        TextView priceText;
        TextView countText;
        TextView countLeftText;
        TextView countSuccessText;
        TextView serDepositText;
        TextView serDepositUText;
        TextView timeText;
        TextView balanceTimeText;
        Button btnOnSale;
        Button btnEdit;
        Button btnClose;
        Button btnOffSale;
        Button btnAuto;
        Button btnStopAuto;
        Button btnBalance;
        Button btnReEdit;
        Button btnKf;
        Button btnRefresh;
        Button btnReSale;

        ConstraintLayout statusLayout;
        ConstraintLayout emptyLayout;
        ConstraintLayout itemLayout;
        ConstraintLayout itemContentLayout;

        public SellerProductHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Gets the tapped button and its row position; all buttons share this callback, so the chosen
     * action has to be read from the view.
     */
    public interface SellerProductListener {
        void onItemClick(View view, int position);
    }

    private Context context;
    private LayoutInflater inflater;
    /**
     * Read directly by reference in getItemCount and bindItem, so the caller's edits show once the
     * adapter is notified.
     */
    private List<ProductItem> products;
    /**
     * Checked at click time, so it may be set or replaced after binding.
     */
    private SellerProductListener listener;
    /**
     * Minimum height in pixels for the placeholder row, applied to itemContentLayout in the catch
     * branch.
     */
    private int itemMinHeight;
    /**
     * Holders in first-bind order; bindItem adds each one once.
     */
    private List<SellerProductHolder> holders;

    /**
     * Stores the list and context as given; nothing is bound until RecyclerView asks.
     */
    public SellerProductAdapter(Context context, List<ProductItem> products, int itemMinHeight) {
        this.inflater= LayoutInflater.from(context);
        this.holders = new ArrayList<>();
        this.context = context;
        this.products = products;
        this.itemMinHeight = itemMinHeight;
    }

    // An empty list still shows one row, used for the empty placeholder
    @Override
    public int getItemCount() {
        // Example: an empty list reports 1, and binding position 0 then throws on products.get(0)
        // and draws the placeholder.
        return products.size() == 0 ? 1 : products.size();
    }

    @Override
    public SellerProductHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // One layout serves both product rows and the placeholder; the holder switches between the
        // two.
        View view = inflater.inflate(R.layout.activity_seller_product_item, parent, false);
        final SellerProductHolder holder = new SellerProductHolder(view);

        holder.productNoText = view.findViewById(R.id.tvSeller_Product_No);
        holder.statusText = view.findViewById(R.id.tvSeller_Product_Status);
        holder.productPic = view.findViewById(R.id.imgSeller_Product_ProPic);
        holder.productTitleText = view.findViewById(R.id.tvSeller_Product_ProTitle);
        holder.rewardCaptionText = view.findViewById(R.id.tvSeller_Product_RewardCap);
        holder.rewardText = view.findViewById(R.id.tvSeller_Product_Reward);
        holder.priceText = view.findViewById(R.id.tvSeller_Product_ActPrice);
        holder.countText = view.findViewById(R.id.tvSeller_Product_Count);
        holder.countLeftText = view.findViewById(R.id.tvSeller_Product_CountLeft);
        holder.countSuccessText = view.findViewById(R.id.tvSeller_Product_CountSuccess);
        holder.serDepositText = view.findViewById(R.id.tvSeller_Product_SerDeposit);
        holder.serDepositUText = view.findViewById(R.id.tvSeller_Product_SerDepositU);
        holder.timeText = view.findViewById(R.id.tvSeller_Product_Time);
        holder.balanceTimeText = view.findViewById(R.id.tvSeller_Product_BalanceTime);
        holder.btnOnSale = view.findViewById(R.id.btnSeller_Product_OnSale);
        holder.btnEdit = view.findViewById(R.id.btnSeller_Product_Edit);
        holder.btnClose = view.findViewById(R.id.btnSeller_Product_Close);
        holder.btnOffSale = view.findViewById(R.id.btnSeller_Product_OffSale);
        holder.btnAuto = view.findViewById(R.id.btnSeller_Product_Auto);
        holder.btnStopAuto = view.findViewById(R.id.btnSeller_Product_StopAuto);
        holder.btnBalance = view.findViewById(R.id.btnSeller_Product_Balance);
        holder.btnReEdit = view.findViewById(R.id.btnSeller_Product_ReEdit);
        holder.btnKf = view.findViewById(R.id.btnSeller_Product_Kf);
        holder.btnRefresh = view.findViewById(R.id.btnSeller_Product_Refresh);
        holder.btnReSale = view.findViewById(R.id.btnSeller_Product_ReSale);

        // Shown only for settled products with status "2"; bindItem hides it on every other bind.
        holder.statusLayout = view.findViewById(R.id.clSeller_Product_Status);
        holder.emptyLayout = view.findViewById(R.id.clSeller_Product_Empty);
        holder.itemLayout = view.findViewById(R.id.clSeller_Product_Item);
        holder.itemContentLayout = view.findViewById(R.id.clSeller_Product_Item_Content);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates SellerProductHolder instances.
        bindItem((SellerProductHolder) holder, position);
    }

    /**
     * Stores the callback that every button uses; no rebind is needed after calling it.
     */
    public void setListener(SellerProductListener listener) {
        this.listener = listener;
    }

    /**
     * Runs for every position RecyclerView binds, including 0 when the list is empty.
     */
    public void bindItem(final SellerProductHolder holder, final int position) {
        // contains stops a recycled holder from being recorded again when it is rebound.
        if(!holders.contains(holder)) {
            holders.add(holder);
        }

        // With an empty list, position 0 makes products.get throw. A null status or refleshTimeOk
        // also throws. Either way the catch shows the placeholder.
        try {
            // Read first, so an empty list throws before any view is reset and goes straight to
            // the placeholder.
            holder.productNoText.setText(products.get(position).proId);

            // A recycled or updated holder may still show views of its previous product, so the
            // ones that not every status branch below sets are reset first.
            holder.itemLayout.setVisibility(View.VISIBLE);
            holder.emptyLayout.setVisibility(View.GONE);
            // Clears the minimum height the placeholder may have left on this holder.
            holder.itemContentLayout.setMinHeight(0);
            holder.statusLayout.setVisibility(View.GONE);
            holder.balanceTimeText.setVisibility(View.GONE);
            // Default status colour; only the listed and off-sale branches set another.
            holder.statusText.setTextColor(Color.parseColor("#6c6c6c"));
            // btnClose, btnEdit, btnOnSale and btnKf are not in this reset, so each of the three
            // status branches sets them explicitly.
            holder.btnOffSale.setVisibility(Button.GONE);
            holder.btnRefresh.setVisibility(Button.GONE);
            holder.btnAuto.setVisibility(Button.GONE);
            holder.btnStopAuto.setVisibility(Button.GONE);
            holder.btnReSale.setVisibility(Button.GONE);
            holder.btnBalance.setVisibility(Button.GONE);
            holder.btnReEdit.setVisibility(Button.GONE);
            String statusCode = products.get(position).status;

            // Status "0" is the only state that offers btnClose, btnEdit and btnOnSale; every
            // other button is hidden.
            if(statusCode.equals("0")) {
                holder.statusText.setText("等待提交");

                holder.btnClose.setVisibility(Button.VISIBLE);
                holder.btnEdit.setVisibility(Button.VISIBLE);
                holder.btnOnSale.setVisibility(Button.VISIBLE);

                holder.btnReSale.setVisibility(Button.GONE);
                holder.btnRefresh.setVisibility(Button.GONE);
                holder.btnKf.setVisibility(Button.GONE);
                holder.btnReEdit.setVisibility(Button.GONE);
                holder.btnBalance.setVisibility(Button.GONE);
                holder.btnStopAuto.setVisibility(Button.GONE);
                holder.btnAuto.setVisibility(Button.GONE);
                holder.btnOffSale.setVisibility(Button.GONE);
            } else if(statusCode.equals("1")) {
                // Status "1" with isOnSale 1 is on sale. serProductCheck 1 means listed. Any other
                // serProductCheck means still under review, and only the Kf button is offered.
                if (products.get(position).isOnSale == 1) {
                    // Example: serProductCheck 1 gives the listed label with btnOffSale,
                    // btnRefresh and one of the auto buttons; 0 or 2 gives the review label with
                    // only btnKf.
                    if (products.get(position).serProductCheck == 1) {
                        holder.statusText.setText("已上架");
                        holder.statusText.setTextColor(Color.parseColor("#6db110"));
                        holder.btnOffSale.setVisibility(Button.VISIBLE);
                        holder.btnRefresh.setVisibility(Button.VISIBLE);

                        // refleshTimeOk "1" means automatic mode is running, so only the stop
                        // button shows. Any other value shows only the start button.
                        if(products.get(position).refleshTimeOk.equals("1")) {
                            holder.btnStopAuto.setVisibility(Button.VISIBLE);
                            holder.btnAuto.setVisibility(Button.GONE);
                        } else {
                            holder.btnStopAuto.setVisibility(Button.GONE);
                            holder.btnAuto.setVisibility(Button.VISIBLE);
                        }

                        holder.btnKf.setVisibility(Button.GONE);
                    } else {
                        holder.statusText.setText("待审核");
                        holder.btnKf.setVisibility(Button.VISIBLE);
                    }

                    // Hides the buttons that belong to the draft, off-sale and ended states.
                    holder.btnReSale.setVisibility(Button.GONE);
                    holder.btnReEdit.setVisibility(Button.GONE);
                    holder.btnBalance.setVisibility(Button.GONE);
                    holder.btnClose.setVisibility(Button.GONE);
                    holder.btnEdit.setVisibility(Button.GONE);
                    holder.btnOnSale.setVisibility(Button.GONE);
                } else {
                    // Status "1" with isOnSale other than 1 is off sale. The balance button is
                    // always offered here.
                    holder.statusText.setText("未上架");
                    holder.statusText.setTextColor(Color.parseColor("#ff4400"));

                    // Resale is offered only while count exceeds countSuccess. Example: count 10
                    // and countSuccess 7 show btnReSale; 10 and 10 leave it hidden from the reset
                    // above.
                    if(products.get(position).count > products.get(position).countSuccess) {
                        holder.btnReSale.setVisibility(Button.VISIBLE);
                    }

                    // Shown whether or not resale is offered.
                    holder.btnBalance.setVisibility(Button.VISIBLE);

                    holder.btnReEdit.setVisibility(Button.GONE);
                    holder.btnClose.setVisibility(Button.GONE);
                    holder.btnEdit.setVisibility(Button.GONE);
                    holder.btnOnSale.setVisibility(Button.GONE);
                    holder.btnOffSale.setVisibility(Button.GONE);
                    holder.btnRefresh.setVisibility(Button.GONE);
                    holder.btnStopAuto.setVisibility(Button.GONE);
                    holder.btnAuto.setVisibility(Button.GONE);
                    holder.btnKf.setVisibility(Button.GONE);
                }
            } else if(statusCode.equals("2")) {
                // Status "2" has ended. isProCleared 1 means settled, which shows the status bar,
                // re-edit and the settlement time. Otherwise the balance button is offered.
                holder.statusText.setText("已结束");

                // Example: isProCleared 1 shows the status bar, btnReEdit and the settlement time
                // text; 0 shows btnBalance and leaves the status bar and time hidden from the
                // reset.
                if (products.get(position).isProCleared == 1) {
                    // ConstraintLayout.VISIBLE, Button.VISIBLE and TextView.VISIBLE are the same
                    // View constant, so mixing them changes nothing.
                    holder.statusLayout.setVisibility(ConstraintLayout.VISIBLE);
                    holder.btnReEdit.setVisibility(Button.VISIBLE);

                    holder.balanceTimeText.setVisibility(TextView.VISIBLE);
                    // proClearTime is appended as it is, with no formatting.
                    holder.balanceTimeText.setText("结算时间：" + products.get(position).proClearTime);
                } else {
                    holder.btnBalance.setVisibility(Button.VISIBLE);
                }

                // Status "2" rows never show the draft buttons btnClose, btnEdit or btnOnSale.
                holder.btnClose.setVisibility(Button.GONE);
                holder.btnEdit.setVisibility(Button.GONE);
                holder.btnOnSale.setVisibility(Button.GONE);

                holder.btnOffSale.setVisibility(Button.GONE);
                holder.btnReSale.setVisibility(Button.GONE);
                holder.btnRefresh.setVisibility(Button.GONE);
                holder.btnStopAuto.setVisibility(Button.GONE);
                holder.btnAuto.setVisibility(Button.GONE);
                holder.btnKf.setVisibility(Button.GONE);
            }

            // pic_loading serves as both placeholder and error image; DiskCacheStrategy.ALL caches
            // the source and resized image for reuse when the row scrolls back.
            Glide.with(context).load(products.get(position).picUrl).placeholder(R.drawable.pic_loading)
                    .error(R.drawable.pic_loading).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.productPic);
            holder.productTitleText.setText(products.get(position).title);
            // Joins the price, formatted with the "0.00" pattern, and the discount, formatted with
            // the "0.0" pattern, each followed by its own unit suffix.
            holder.priceText.setText(TextUtil.formatNumber(products.get(position).price, "0.00" ) + "元 "
                    + TextUtil.formatNumber(products.get(position).discount, "0.0") + "折");

            // proPushStyle is an int here. 0 is labelled salary and any other value cashback.
            if(products.get(position).proPushStyle == 0) {
                holder.rewardCaptionText.setText("薪酬：");
            } else {
                holder.rewardCaptionText.setText("返现：");
            }

            // reward uses the "0.00" pattern and carries a per-unit suffix; the three counts below
            // are plain integers.
            holder.rewardText.setText(TextUtil.formatNumber(products.get(position).reward, "0.00") + "元/份");
            holder.countText.setText(String.valueOf(products.get(position).count));
            holder.countLeftText.setText(String.valueOf(products.get(position).countLeft));
            holder.countSuccessText.setText(String.valueOf(products.get(position).countSuccess));
            // serDeposit and serDepositSuccess share the "0.00" pattern and carry no unit suffix.
            holder.serDepositText.setText(TextUtil.formatNumber(products.get(position).serDeposit, "0.00"));
            holder.serDepositUText.setText(TextUtil.formatNumber(products.get(position).serDepositSuccess, "0.00"));
            // addTime is shown as it is after the creation-time caption.
            holder.timeText.setText("创建时间:" + products.get(position).addTime);

            // Listeners are attached on every bind, whatever the status, so hidden buttons carry
            // one too; each reports the position captured at this bind.
            holder.btnOnSale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });

            holder.btnEdit.setOnClickListener(new View.OnClickListener() {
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

            holder.btnOffSale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });

            holder.btnAuto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });

            holder.btnStopAuto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });

            holder.btnBalance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });

            holder.btnReEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });

            holder.btnKf.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });

            holder.btnRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });

            // Like the others, this reports the bind-time position, and the receiver tells resale
            // apart from other actions by the view it gets.
            holder.btnReSale.setOnClickListener(new View.OnClickListener() {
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
            // Keeps the placeholder at least itemMinHeight tall once the product content is
            // hidden.
            holder.itemContentLayout.setMinHeight(itemMinHeight);
            holder.itemContentLayout.setBackgroundColor(Color.parseColor("#f7f7f7"));
        }
    }
}
