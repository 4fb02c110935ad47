/*
 * Shows FluxItem records as RecyclerView rows with an id, a status label, a product image and
 * title, a keyword, two view counts, a keeper and a time. Each row also has four action buttons
 * whose visibility depends on the item state. inflateHolder caches every view in a FluxHolder once
 * per created row, and bindFluxHolder fills it for a position; both are reached through the
 * RecyclerView callbacks. An empty list still yields one row, which the bind step shows as a
 * placeholder using the minimum height given to the constructor. All four buttons report taps
 * through the single OnItemClickListener and pass the tapped button view, so the listener can tell
 * which action was chosen.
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
import com.talvovio.tmk.model.FluxItem;

import java.util.ArrayList;
import java.util.List;

public class FluxAdapter extends RecyclerView.Adapter {

    private List<FluxItem> items;
    private LayoutInflater inflater;
    private OnItemClickListener clickListener;
    /**
     * Collects each distinct holder passed to bindFluxHolder; the contains check keeps duplicates
     * out, because RecyclerView binds the same holder many times.
     */
    private List<FluxHolder> holders;
    /**
     * Minimum height applied to the placeholder row's background; item rows reset it to 0.
     */
    private int itemMinHeight;
    private Context context;

    public FluxAdapter(Context context, List<FluxItem> items, int itemMinHeight) {
        this.inflater = LayoutInflater.from(context);
        this.holders = new ArrayList<FluxHolder>();
        this.context=context;
        this.items = items;
        this.itemMinHeight = itemMinHeight;
    }

    // An empty list still yields one row, which is shown as the empty placeholder
    @Override
    public int getItemCount() {
        return this.items.size() == 0 ? 1 : this.items.size();
    }

    /**
     * viewType is ignored, so item and placeholder rows share one layout and differ only in which
     * inner layout is visible.
     */
    public FluxHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.activity_flux_list_item, parent, false);
        FluxHolder holder = new FluxHolder(view);

        holder.no = view.findViewById(R.id.tvFlux_List_No);
        holder.status = view.findViewById(R.id.tvFlux_List_Status);
        holder.pic = view.findViewById(R.id.imgFlux_List_ProPic);
        holder.title = view.findViewById(R.id.tvFlux_List_ProTitle);
        holder.keyword = view.findViewById(R.id.tvFlux_List_Keyword);
        holder.num = view.findViewById(R.id.tvFlux_List_Num);
        holder.numCom = view.findViewById(R.id.tvFlux_List_NumCom);
        holder.keeper = view.findViewById(R.id.tvFlux_List_Keeper);
        holder.time = view.findViewById(R.id.tvFlux_List_Time);

        holder.addButton = view.findViewById(R.id.btnFlux_List_Add);
        holder.continueButton = view.findViewById(R.id.btnFlux_List_Continue);
        holder.stopButton = view.findViewById(R.id.btnFlux_List_Stop);
        holder.setupButton = view.findViewById(R.id.btnFlux_List_Setup);

        holder.emptyLayout = view.findViewById(R.id.clFlux_List_Empty);
        holder.itemLayout = view.findViewById(R.id.clFlux_List_Item);
        holder.itemBg = view.findViewById(R.id.clFlux_List_Item_Bg);

        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        FluxHolder holder = (FluxHolder) viewHolder;
        bindFluxHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public void bindFluxHolder(FluxHolder holder, final int position) {
        // The contains check scans the list, but the list grows only with the number of holders
        // RecyclerView creates, not with the number of binds.
        if (!holders.contains(holder))
            holders.add(holder);
        try {
            // First list access: on an empty list get(0) throws here before any view changes, and
            // the outer catch shows the placeholder.
            holder.no.setText(this.items.get(position).referrerId);
            // A holder that showed the placeholder before is turned back into an item row.
            holder.itemLayout.setVisibility(View.VISIBLE);
            holder.emptyLayout.setVisibility(View.GONE);
            holder.itemBg.setMinHeight(0);
            holder.itemBg.setBackgroundColor(Color.parseColor("#FFFFFF"));
            // State 0 shows stop and setup, state 1 shows continue and setup, and state 2 shows
            // only add. Each of these branches sets all four buttons, because a recycled holder
            // may still show the previous row's buttons. Any other code sets neither the label nor
            // the buttons.
            int statusCode = this.items.get(position).state;
            if (statusCode == 0) {
                holder.status.setText("进行中");
                holder.status.setTextColor(Color.parseColor("#032ab3"));
                holder.stopButton.setVisibility(View.VISIBLE);
                holder.continueButton.setVisibility(View.GONE);
                holder.setupButton.setVisibility(View.VISIBLE);
                holder.addButton.setVisibility(View.GONE);
            } else if (statusCode == 1) {
                holder.status.setText("暂停中");
                holder.status.setTextColor(Color.parseColor("#fe7700"));
                holder.stopButton.setVisibility(View.GONE);
                holder.continueButton.setVisibility(View.VISIBLE);
                holder.setupButton.setVisibility(View.VISIBLE);
                holder.addButton.setVisibility(View.GONE);
            } else if (statusCode == 2) {
                holder.status.setText("已完成");
                holder.status.setTextColor(Color.parseColor("#008000"));
                holder.stopButton.setVisibility(View.GONE);
                holder.continueButton.setVisibility(View.GONE);
                holder.setupButton.setVisibility(View.GONE);
                holder.addButton.setVisibility(View.VISIBLE);
            }
            // A failure while loading the image or setting the title is caught here, so the row
            // stays an item row; the title then shows the exception text instead of the product
            // title.
            try {
                Glide.with(context).load(this.items.get(position).picUrl)
                        .placeholder(R.drawable.pic_loading)
                        .error(R.drawable.pic_loading)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.pic);
                holder.title.setText(this.items.get(position).title);
            } catch (Exception e) {
                holder.title.setText(e.toString());
            }
            holder.keyword.setText("引流关键词：" + this.items.get(position).keyword);
            // String.valueOf turns the counts into text; passing a bare int to setText would look
            // it up as a string resource id instead.
            holder.num.setText(String.valueOf(this.items.get(position).views));
            holder.numCom.setText(String.valueOf(this.items.get(position).viewsCom));
            holder.keeper.setText(this.items.get(position).keeper);
            holder.time.setText(this.items.get(position).time);

            // The four buttons share one handler shape. position is captured at bind time and
            // clickListener is read at tap time, so the listener may be set after binding. The
            // listener receives the button itself and can branch on its id.
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null)
                        clickListener.onItemClick(view, position);
                }
            });
            holder.continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null)
                        clickListener.onItemClick(view, position);
                }
            });
            holder.stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null)
                        clickListener.onItemClick(view, position);
                }
            });
            holder.setupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null)
                        clickListener.onItemClick(view, position);
                }
            });

        } catch (Exception e) {
            // Any exception in the outer block lands here, even one thrown after the row was
            // already switched to item mode, and switches it back to the placeholder.
            holder.itemLayout.setVisibility(View.GONE);
            holder.emptyLayout.setVisibility(View.VISIBLE);
            holder.itemBg.setMinHeight(itemMinHeight);
            holder.itemBg.setBackgroundColor(Color.parseColor("#f7f7f7"));
        }
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * View cache filled once by inflateHolder; bindFluxHolder uses the buttons for both visibility
     * and clicks.
     */
    public static class FluxHolder extends RecyclerView.ViewHolder {

        TextView no;
        TextView status;
        ImageView pic;
        TextView title;
        TextView keyword;
        TextView num;
        TextView numCom;
        TextView keeper;
        TextView time;

        Button addButton;
        Button continueButton;
        Button stopButton;
        Button setupButton;

        ConstraintLayout emptyLayout;
        ConstraintLayout itemLayout;
        ConstraintLayout itemBg;

        public FluxHolder(View itemView) {
            super(itemView);
        }
    }
}
