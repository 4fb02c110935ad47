/*
 * Adds spacing around RecyclerView items, either as a single list or as a two-column grid.
 * getItemOffsets is called for each item and sets its offsets from the item's position and the
 * mode given to the constructor.
 */
package com.talvovio.tmk.custom;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    int spacing;
    int layoutMode;
    int gridStyle;
    public SpacingItemDecoration(int spacing, int layoutMode, int gridStyle) {
        super();
        this.spacing = spacing;
        this.layoutMode = layoutMode;
        this.gridStyle = gridStyle;
    }
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // With spacing 10, every item gets 10 on the left, right and bottom, and only adapter
        // position 0 also gets 10 on top, so neighbouring items end up 10 apart.
        if(layoutMode == 0){
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = spacing;
            }
        } else {
            // two columns: spacing goes between the columns
            int position = parent.getChildLayoutPosition(view);
            // With spacing 10 in style 0, position 0 gets no offset, 1 gets right 10 and 2 gets
            // left 10. In any other style, even positions get right 10 and odd positions get left
            // 10, so the two columns are 20 apart.
            if(gridStyle == 0) {
                if (position % 2 == 0) {
                    if (position != 0)
                        outRect.left = spacing;
                } else
                    outRect.right = spacing;
            }
            else{
                if(position %2 != 0)
                    outRect.left = spacing;
                else
                    outRect.right = spacing;
            }
        }
    }
}
