/*
 * Declares the callbacks a load-more footer receives as a pull moves, releases, loads and resets,
 * plus the view it shows.
 */
package com.talvovio.tmk.libs.view;

import android.view.View;

public interface LoadMoreFooter {

    void onRelease();

    void onPull(float target, float distance);

    void onLoading();

    void onScroll(float target, float distance);

    void onReset();

    View getView();

}
