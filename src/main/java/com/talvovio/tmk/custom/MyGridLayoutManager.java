package com.talvovio.tmk.custom;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * The vertical grid of the product lists.
 */
public class MyGridLayoutManager extends GridLayoutManager {

    public MyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
}
