/*
 * Lists CategoryItem names as selectable rows and highlights those whose selected flag is 1.
 * createCategoryHolder inflates a row and caches its text and layout views. bindCategory sets the
 * colours, name and click handler, and clicks go back to whoever registered a
 * CategoryClickListener. Selection state lives in the CategoryItem objects, and the adapter only
 * reads it.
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

public class CategorySelAdapter extends RecyclerView.Adapter{

    public interface CategoryClickListener{
        void onItemClick(View view, int position);
    }

    private CategoryClickListener clickListener;

    public CategorySelAdapter(Context context, List<CategoryItem> categories){
        inflater = LayoutInflater.from(context);
        this.categories = categories;
    }

    private LayoutInflater inflater;
    private List<CategoryItem> categories;

    @Override
    public int getItemCount() { return categories.size(); }

    public CategoryViewHolder createCategoryHolder(ViewGroup parent, int viewType){
        View itemView = inflater.inflate(R.layout.activity_category_sel_item, parent, false);
        CategoryViewHolder holder = new CategoryViewHolder(itemView);
        holder.nameText = (TextView)itemView.findViewById(R.id.tvSel_Category_Item);
        holder.itemLayout = (ConstraintLayout)itemView.findViewById(R.id.clSel_Category_Item);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position){
        bindCategory((CategoryViewHolder)holder, position);
    }

    public void setOnCategoryClickListener(CategoryClickListener clickListener){
        this.clickListener = clickListener;
    }

    public void bindCategory(final CategoryViewHolder holder, final int position){
        // Exactly 1 counts as selected; any other value gets the unselected colours. Both branches
        // set the background and the text colour, so a reused row never keeps the other state's
        // colours.
        if(categories.get(position).selected == 1){
            holder.itemLayout.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
            holder.nameText.setTextColor(Color.parseColor("#f90c0c"));
        } else {
            holder.nameText.setTextColor(Color.parseColor("#252424"));
            holder.itemLayout.setBackgroundColor(Color.parseColor("#f2f2f2"));
        }
        holder.nameText.setText(categories.get(position).name);
        // The handler is attached only if a listener was registered before this bind; rows bound
        // earlier keep their previous handler, or none, until they are rebound.
        if(clickListener != null)
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the row view and the position given at bind time.
                    clickListener.onItemClick(holder.itemView, position);
                }
            });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCategoryHolder(parent, viewType);
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ConstraintLayout itemLayout;
        public CategoryViewHolder(View itemView) {
            super(itemView);
        }
    }
}
