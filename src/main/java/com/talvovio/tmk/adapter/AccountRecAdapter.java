/*
 * Shows a list of account money records in a RecyclerView, one row per AccountRecord.
 * onCreateViewHolder inflates a row through createRecordHolder, which looks up the seven text
 * views once and caches them on an AccountRecViewHolder. onBindViewHolder casts the holder back,
 * and bindRecord copies the record's fields into those views. The list is held by reference, so
 * its size at each call decides the row count.
 */
package com.talvovio.tmk.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.model.AccountRecord;

import java.util.List;

public class AccountRecAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    /**
     * Read by every getItemCount and bind call; this adapter never reassigns or modifies it after
     * construction.
     */
    private List<AccountRecord> records;

    public AccountRecAdapter(Context context, List<AccountRecord> records){
        inflater = LayoutInflater.from(context);
        this.records = records;
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    public AccountRecAdapter.AccountRecViewHolder createRecordHolder(ViewGroup parent, int viewType){
        // With attachToRoot false the row takes layout params from the parent, and RecyclerView
        // adds it to the list itself.
        View itemView = inflater.inflate(R.layout.activity_account_rec_item, parent, false);
        AccountRecViewHolder holder = new AccountRecViewHolder(itemView);
        holder.accountNo = (TextView)itemView.findViewById(R.id.tvUC_Account_No);
        holder.recKind = (TextView)itemView.findViewById(R.id.tvUC_Account_Rec_Kind);
        holder.title = (TextView)itemView.findViewById(R.id.tvUC_Account_Title);
        holder.recTime = (TextView)itemView.findViewById(R.id.tvUC_Account_Rec_Time);
        holder.recNote = (TextView)itemView.findViewById(R.id.tvUC_Account_Rec_Note);
        holder.recMoney = (TextView)itemView.findViewById(R.id.tvUC_Account_Rec_Money);
        holder.recCurMoney = (TextView)itemView.findViewById(R.id.tvUC_Account_Rec_CurMoney);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        // The cast holds because onCreateViewHolder only ever returns an AccountRecViewHolder.
        AccountRecViewHolder accountHolder = (AccountRecViewHolder)holder;
        bindRecord(accountHolder, position);
    }

    public void bindRecord(AccountRecViewHolder holder, int position){
        holder.accountNo.setText(records.get(position).moneyId);
        holder.recKind.setText(records.get(position).moneyStyle);
        holder.title.setText(records.get(position).moneyTitle);
        holder.recTime.setText(records.get(position).moneyTime);
        holder.recNote.setText(records.get(position).moneyNote);
        // The amount and the remaining balance get the currency unit 元 appended, so a moneyCount
        // that prints as 12.5 shows as "12.5元".
        holder.recMoney.setText(records.get(position).moneyCount + "元");
        holder.recCurMoney.setText(records.get(position).moneyLeft + "元");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRecordHolder(parent, viewType);
    }

    public static class AccountRecViewHolder extends RecyclerView.ViewHolder {
        /**
         * View references filled in by createRecordHolder; they are package-private so the adapter
         * can assign them directly.
         */
        TextView accountNo;
        TextView recKind;
        TextView title;
        TextView recTime;
        TextView recNote;
        TextView recMoney;
        TextView recCurMoney;
        public AccountRecViewHolder(View itemView) {
            super(itemView);
        }
    }
}
