/*
 * Shows OrderInfo records as rows of title, time, note, change in integral and remaining integral.
 * onCreateViewHolder goes through inflateHolder, which caches the five text views in a
 * RecordHolder. onBindViewHolder goes through bindRecordHolder, which copies the fields for one
 * position.
 */
package com.talvovio.tmk.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.model.OrderInfo;

import java.util.List;

public class IntegralRecordAdapter extends RecyclerView.Adapter{

    private List<OrderInfo> records;
    private LayoutInflater inflater;
    public IntegralRecordAdapter(Context context, List<OrderInfo> records){
        this.inflater= LayoutInflater.from(context);
        this.records=records;
    }

    @Override
    public int getItemCount() {
        // No placeholder row: an empty list gives zero rows. The list is held by reference and
        // read on each count.
        return this.records.size();
    }

    /**
     * viewType is ignored; every row uses the same layout.
     */
    public RecordHolder inflateHolder(ViewGroup parent, int viewType) {
        View view=inflater.inflate(R.layout.activity_integral_rec_item,parent,false);
        RecordHolder holder=new RecordHolder(view);
        holder.title= view.findViewById(R.id.tvUC_Integral_Title);
        holder.time=view.findViewById(R.id.tvUC_Integral_Rec_Time);
        holder.note=view.findViewById(R.id.tvUC_Integral_Rec_Note);
        holder.integral=view.findViewById(R.id.tvUC_Integral_Rec_Integral);
        holder.curIntegral=view.findViewById(R.id.tvUC_Integral_Rec_CurIntegral);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RecordHolder holder=(RecordHolder) viewHolder;
        bindRecordHolder(holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent,viewType);
    }

    /**
     * Every field is written on each bind, so a recycled holder never keeps the previous record's
     * text. position comes from RecyclerView and stays below getItemCount.
     */
    public void bindRecordHolder(RecordHolder holder, int position){
        holder.title.setText(records.get(position).title);
        holder.time.setText(records.get(position).time);
        holder.note.setText(records.get(position).note);
        holder.integral.setText(records.get(position).integral);
        holder.curIntegral.setText(records.get(position).integralLeft);
    }

    /**
     * Holds the looked-up views so that binds skip findViewById.
     */
    public static class RecordHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView time;
        TextView note;
        TextView integral;
        TextView curIntegral;

        public RecordHolder(View itemView) {
            super(itemView);
        }
    }
}
