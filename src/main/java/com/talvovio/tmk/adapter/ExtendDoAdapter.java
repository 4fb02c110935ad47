/*
 * Shows a list of follow-up actions, one ItemDetail per row, each with an icon, its label, a
 * status and a divider. bindExtend picks the icon by searching the label for keywords and turns
 * the remark into a finished or unfinished status. It also hides the divider under the last row
 * and forwards clicks on the kind area to the registered ExtendDoClickListener.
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
import com.talvovio.tmk.model.ItemDetail;

import java.util.List;

public class ExtendDoAdapter extends RecyclerView.Adapter {

    public interface ExtendDoClickListener{ void onItemClick(View view, int position); }

    private int mode;

    public ExtendDoAdapter(Context context, List<ItemDetail> records, int mode){
        inflater = LayoutInflater.from(context);
        this.records = records;
        this.mode = mode;
    }

    private LayoutInflater inflater;
    private List<ItemDetail> records;

    @Override
    public int getItemCount() { return records.size(); }

    public ExtendDoViewHolder createExtendHolder(ViewGroup parent, int viewType){
        View itemView = inflater.inflate(R.layout.activity_extend_do_item, parent, false);
        ExtendDoViewHolder holder = new ExtendDoViewHolder(itemView);
        holder.kindLayout = (ConstraintLayout)itemView.findViewById(R.id.clOrder_ExtendDo_Kind);
        holder.kindIcon = (ImageView)itemView.findViewById(R.id.imgOrder_ExtendDo_Kind);
        holder.kindText = (TextView)itemView.findViewById(R.id.tvOrder_ExtendDo_Kind);
        holder.statusText = (TextView)itemView.findViewById(R.id.tvOrder_ExtendDo_Status);
        holder.divider = itemView.findViewById(R.id.vOrder_ExtendDo);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        bindExtend((ExtendDoViewHolder)holder, position);
    }

    private ExtendDoClickListener clickListener;
    public void setOnExtendClickListener(ExtendDoClickListener clickListener){
        this.clickListener = clickListener;
    }

    public void bindExtend(final ExtendDoViewHolder holder, final int position){
        // FIT_XY stretches the icon to the view's bounds whatever its aspect ratio.
        holder.kindIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        holder.kindText.setText(records.get(position).value);
        // Keywords are tried in order and the first match wins, so the more specific ones come
        // first. A value containing "QQ空间" also contains "QQ" and must not get the plain QQ icon,
        // and one containing both "朋友圈" and "微信" gets the 朋友圈 icon. When no keyword matches, no
        // icon is set here.
        if(records.get(position).value.contains("去看看")) { holder.kindIcon.setImageResource(R.mipmap.ico_dtl_see); }
            else if(records.get(position).value.contains("QQ空间")) { holder.kindIcon.setImageResource(R.mipmap.ico_share_qzone); }
            else if(records.get(position).value.contains("QQ")) { holder.kindIcon.setImageResource(R.mipmap.ico_share_qq); }
            else if(records.get(position).value.contains("朋友圈")) { holder.kindIcon.setImageResource(R.mipmap.ico_share_wechatf); }
            else if(records.get(position).value.contains("微信")) { holder.kindIcon.setImageResource(R.mipmap.ico_share_wechat); }
            else if(records.get(position).value.contains("新浪微博")) { holder.kindIcon.setImageResource(R.mipmap.ico_share_sinaweibo); }
        // Only the exact string "0" means unfinished, shown as 未完成 in its own colour; every other
        // remark, including an empty one, shows 已完成.
        if(records.get(position).remark.equals("0"))
        {
            holder.statusText.setText("未完成");
            holder.statusText.setTextColor(Color.parseColor("#fc0101"));
        }
        else
        {
            holder.statusText.setText("已完成");
            holder.statusText.setTextColor(Color.parseColor("#696969"));
        }
        // only the last row hides its divider
        if(position == getItemCount()-1) holder.divider.setVisibility(View.INVISIBLE);
        else holder.divider.setVisibility(View.VISIBLE);
        // Registered on every bind and checked for a listener only at click time, so a listener
        // set later still receives clicks; the position is the one captured when the row was
        // bound.
        holder.kindLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null)
                    clickListener.onItemClick(v,position);
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createExtendHolder(parent, viewType);
    }

    public static class ExtendDoViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout kindLayout;
        ImageView kindIcon;
        TextView kindText;
        TextView statusText;
        View divider;
        public ExtendDoViewHolder(View itemView) {
            super(itemView);
        }
    }
}
