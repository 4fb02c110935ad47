/*
 * Declares the same pull, release, load, scroll and reset callbacks and view accessor as
 * LoadMoreFooter, under a separate interface.
 */
package com.talvovio.tmk.libs.view;

import android.view.View;

public interface LoadMoreIndicator {

    void onRelease();

    void onPull(float target, float distance);

    void onLoading();

    void onScroll(float target, float distance);

    void onReset();

    View getView();
}
