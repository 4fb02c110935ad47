/*
 * Shows CategoryItem entries as class choice rows, with its own layout and highlight colours. Each
 * holder caches the name text and the row layout. bindClass paints selected entries (selected ==
 * 1) with the highlight background and light text, and the others with dark text on a plain
 * background. It then wires the row click to the registered ClassClickListener.
 */
package com.talvovio.tmk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.model.CategoryItem;

import java.util.List;

public class ClassSelAdapter extends RecyclerView.Adapter{

    public interface ClassClickListener{
        void onItemClick(View view, int position);
    }

    private ClassClickListener clickListener;

    public ClassSelAdapter(Context context, List<CategoryItem> classes){
        inflater = LayoutInflater.from(context);
        this.classes = classes;
    }

    private LayoutInflater inflater;
    /**
     * Kept by reference, so changes to the list or its selected flags show only after the caller
     * notifies the adapter.
     */
    private List<CategoryItem> classes;

    @Override
    public int getItemCount() { return classes.size(); }

    public ClassViewHolder createClassHolder(ViewGroup parent, int viewType){
        View itemView = inflater.inflate(R.layout.activity_class_sel_item, parent, false);
        ClassViewHolder holder = new ClassViewHolder(itemView);
        holder.nameText = (TextView)itemView.findViewById(R.id.tvSel_Class_Item);
        holder.itemLayout = (ConstraintLayout)itemView.findViewById(R.id.clSel_Class_Item);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        bindClass((ClassViewHolder)holder, position);
    }

    public void setOnClassClickListener(ClassClickListener clickListener){
        this.clickListener = clickListener;
    }

    public void bindClass(final ClassViewHolder holder, final int position){
        // Only the value 1 selects; both branches set both colours, so recycled rows are fully
        // repainted.
        if(classes.get(position).selected == 1){
            holder.itemLayout.setBackgroundColor(Color.parseColor("#df1e54"));
            holder.nameText.setTextColor(Color.parseColor("#ffffff"));
        } else {
            holder.nameText.setTextColor(Color.parseColor("#252424"));
            holder.itemLayout.setBackgroundColor(Color.parseColor("#ffffff"));
        }
        holder.nameText.setText(classes.get(position).name);
        // Without a registered listener no click handler is set, so the listener has to be set
        // before rows bind.
        if(clickListener != null)
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the row view and the position captured when this row was bound.
                    clickListener.onItemClick(holder.itemView, position);
                }
            });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createClassHolder(parent, viewType);
    }

    public static class ClassViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ConstraintLayout itemLayout;
        public ClassViewHolder(View itemView) {
            super(itemView);
        }
    }
}
