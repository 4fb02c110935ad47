/*
 * Lists TransferInfo records as rows showing the user nick, the isLockEmail value, a reward
 * integral with a unit suffix and two money amounts with a unit suffix. inflateHolder caches the
 * five text views in an InviteHolder, and bindInviteHolder fills them for one position. The
 * RecyclerView callbacks only delegate to these two methods.
 */
package com.talvovio.tmk.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.model.TransferInfo;

import java.util.List;

public class InviteAdapter extends RecyclerView.Adapter {

    private List<TransferInfo> records;
    private LayoutInflater inflater;
    private Context context;

    public InviteAdapter(Context context, List<TransferInfo> records) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.records = records;
    }

    @Override
    public int getItemCount() {
        // An empty list shows no rows; this adapter has no placeholder row.
        return this.records.size();
    }

    /**
     * viewType is ignored, so every row inflates the same layout and gets the same five cached
     * views.
     */
    public InviteHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.activity_invite_item, parent, false);
        InviteHolder holder = new InviteHolder(view);

        holder.account = view.findViewById(R.id.tvInvite_Account);
        holder.mail = view.findViewById(R.id.tvInvite_mail);
        holder.jf = view.findViewById(R.id.tvInvite_Jf);
        holder.inAmount = view.findViewById(R.id.tvInvite_In);
        holder.xf = view.findViewById(R.id.tvInvite_Xf);

        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        InviteHolder holder = (InviteHolder) viewHolder;
        bindInviteHolder(holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    /**
     * Each of the five views is rewritten on every bind, so a recycled holder shows no stale text.
     * Appending the unit with + turns each value into text before setText; a null object value
     * would show as "null" followed by the unit.
     */
    public void bindInviteHolder(final InviteHolder holder, final int position) {
        holder.account.setText(this.records.get(position).userNick);
        holder.mail.setText(this.records.get(position).isLockEmail);
        holder.jf.setText(this.records.get(position).rewardIntegral + "分");
        holder.inAmount.setText(this.records.get(position).rewardMoney1 + "元");
        holder.xf.setText(this.records.get(position).rewardMoney2 + "元");
    }


    /**
     * View cache filled once by inflateHolder and read on every bind.
     */
    public static class InviteHolder extends RecyclerView.ViewHolder {
        TextView account;
        TextView mail;
        TextView jf;
        TextView inAmount;
        TextView xf;

        public InviteHolder(View itemView) {
            super(itemView);
        }
    }
}
