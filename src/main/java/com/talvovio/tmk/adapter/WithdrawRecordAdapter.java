/*
 * Feeds a RecyclerView with one row per WithdrawRecord. onCreateViewHolder inflates the row layout
 * and caches its child views on the holder, and onBindViewHolder fills them with the record's
 * number, status, account, time, amount with fee, and trade number. The row's cancel button is
 * shown or hidden from the status text, and its taps go to the listener set by
 * setOnItemClickListener with the bound position.
 */
package com.talvovio.tmk.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.model.WithdrawRecord;

import java.util.List;

public class WithdrawRecordAdapter extends RecyclerView.Adapter<WithdrawRecordAdapter.WithdrawRecordViewHolder> {
    private LayoutInflater inflater;
    private List<WithdrawRecord> records;

    public interface WithdrawRecordClickListener {
        void onItemClick(View view, int position);
    }

    private WithdrawRecordClickListener listener;

    public WithdrawRecordAdapter(Context context, List<WithdrawRecord> records) {

        inflater = LayoutInflater.from(context);
        this.records = records;
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @Override
    public WithdrawRecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.activity_withdraw_rec_item, parent, false);
        WithdrawRecordViewHolder viewHolder = new WithdrawRecordViewHolder(itemView);
        viewHolder.withdrawNo = (TextView) itemView.findViewById(R.id.tvUC_Withdraw_No);
        viewHolder.status = (TextView) itemView.findViewById(R.id.tvUC_Withdraw_Status);
        viewHolder.account = (TextView) itemView.findViewById(R.id.tvUC_Withdraw_Account);
        viewHolder.time = (TextView) itemView.findViewById(R.id.tvUC_Withdraw_Time);
        viewHolder.sum = (TextView) itemView.findViewById(R.id.tvUC_Withdraw_Sum);
        viewHolder.tradeNo = (TextView) itemView.findViewById(R.id.tvUC_Withdraw_TNo);
        viewHolder.cancelButton = (Button) itemView.findViewById(R.id.btnUC_Withdraw_Cancel);
        return viewHolder;
    }

    public void setOnItemClickListener(WithdrawRecordClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(WithdrawRecordViewHolder holder, final int position) {
        holder.withdrawNo.setText(records.get(position).withdrawNo);
        holder.status.setText(records.get(position).status);
        holder.account.setText(records.get(position).account);
        holder.time.setText(records.get(position).time);
        // Amount and fee are joined as amount元(fee); for example amount 100 and fee 2 give
        // 100元(2).
        holder.sum.setText(records.get(position).amount+"元"+"("+records.get(position).fee+")");
        String tradeNo = records.get(position).tradeNo;
        // A null or empty trade number is shown as 暂无 (none yet) rather than a blank cell.
        holder.tradeNo.setText(TextUtils.isEmpty(tradeNo)?"暂无":tradeNo);
        // A status containing 已撤 (already withdrawn) hides the button with INVISIBLE, which keeps
        // its space so the row layout does not shift. The VISIBLE branch is needed because holders
        // are recycled: without it, a row reused from a withdrawn record would keep a hidden
        // button.
        if (records.get(position).status.contains("已撤")) {
            //hide cancel button
            holder.cancelButton.setVisibility(View.INVISIBLE);
        } else {
            holder.cancelButton.setVisibility(View.VISIBLE);
        }
        holder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the cancel button reports clicks, and the listener is read at click time,
                // so one set after binding still receives taps.
                if (listener != null) {
                    listener.onItemClick(view, position);
                }
            }
        });
    }

    public static class WithdrawRecordViewHolder extends RecyclerView.ViewHolder {
        TextView withdrawNo;
        TextView status;
        TextView account;
        TextView time;
        TextView sum;
        TextView tradeNo;
        Button cancelButton;

        public WithdrawRecordViewHolder(View itemView) {
            super(itemView);
        }
    }
}
