/*
 * Shows WithdrawInfo records as rows with a caption for the push style, a centre-cropped picture
 * loaded through Glide, and a title. inflateHolder caches the three views in a RewardHolder, and
 * bindRewardHolder fills them for one position; the RecyclerView callbacks delegate to both. Taps
 * on a row go to the OnItemClickListener with the row view and the position it was bound at.
 */
package com.talvovio.tmk.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talvovio.tmk.R;
import com.talvovio.tmk.model.WithdrawInfo;

import java.util.List;

public class RewardAdapter extends RecyclerView.Adapter{

    private OnItemClickListener clickListener;
    private LayoutInflater inflater;
    private List<WithdrawInfo> rewards;
    private Context context;

    public RewardAdapter(Context context, List<WithdrawInfo> rewards){
        this.context=context;
        this.inflater=LayoutInflater.from(context);
        this.rewards=rewards;
    }

    @Override
    public int getItemCount() {
        // An empty list shows no rows.
        return this.rewards.size();
    }

    public RewardHolder inflateHolder(ViewGroup parent,int viewType){
        View view=inflater.inflate(R.layout.activity_jxj_item,parent,false);
        RewardHolder holder=new RewardHolder(view);
        holder.caption=view.findViewById(R.id.txtJxjPicIcoCap1);
        holder.pic=view.findViewById(R.id.imgJxjProPic);
        holder.title=view.findViewById(R.id.txtProTitle);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RewardHolder holder=(RewardHolder) viewHolder;
        bindRewardHolder(holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent,viewType);
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.clickListener=listener;
    }

    public void bindRewardHolder(final RewardHolder holder, final int position){
        // Push styles 0, 1 and 4 each pick a caption. Any other value leaves the caption as it
        // was, which for a recycled holder is the previous row's caption. Case 4 runs on into
        // default, which only breaks.
        switch (rewards.get(position).getPushStyle()) {
            case 0:
                holder.caption.setText("推广领薪");
                break;
            case 1:
                holder.caption.setText("促销返利");
                break;
            case 4:
                holder.caption.setText("免费拿");
            default:
                break;
        }
        // asBitmap loads a single still image, and centerCrop scales it to fill the view, cropping
        // whatever overflows.
        Glide.with(this.context)
                .load(rewards.get(position).getPicUrl())
                .asBitmap().centerCrop()
                .placeholder(R.drawable.pic_loading)
                .error(R.drawable.pic_loading)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.pic);
        holder.title.setText(rewards.get(position).getTitle());
        // Attached only when a listener was set before this bind; position is captured now, not at
        // tap time.
        if(this.clickListener!=null){
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick(holder.itemView,position);
                }
            });
        }
    }

    public interface OnItemClickListener{
        public void onItemClick(View view, int position);
    }

    /**
     * View cache filled once by inflateHolder and read on every bind.
     */
    public static class RewardHolder extends RecyclerView.ViewHolder{

        ImageView pic;
        TextView title;
        TextView caption;

        public RewardHolder(View itemView) {
            super(itemView);
        }
    }
}
