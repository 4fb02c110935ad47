/*
 * Implements LoadMoreFooter as a FrameLayout that inflates a layout holding a label, an arrow and
 * a progress bar. onPull turns the arrow over and switches between a pull label and a release
 * label as the pull nears its distance. onLoading hides the arrow and shows the progress bar, and
 * onReset puts back the arrow and the pull label. onRelease and onScroll change nothing.
 */
package com.talvovio.tmk.libs.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvovio.tmk.R;

public class LoadMoreView extends FrameLayout implements LoadMoreFooter {

    private TextView headerText;
    private ImageView headerArrow;
    private ProgressBar headerProgress;

    public LoadMoreView(Context context) {
        this(context, null);
    }

    public LoadMoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadMoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // No parent is passed, so the inflated root's own layout attributes are dropped and
        // addView gives it this FrameLayout's default parameters instead.
        View contentView = LayoutInflater.from(context).inflate(R.layout.pullrefreshlayout_header, null);
        addView(contentView);

        headerText = (TextView) contentView.findViewById(R.id.header_tv);
        headerArrow = (ImageView) contentView.findViewById(R.id.header_arrow);
        headerProgress = (ProgressBar) contentView.findViewById(R.id.header_progress);
    }

    @Override
    public void onRelease() {

    }

    @Override
    public void onPull(float target, float distance) {
        // The arrow points one way once the pull reaches 90% of distance and turns over below
        // that: target 90 of 100 gives 0.9 and rotation 0, while target 50 gives 0.5 and rotation
        // 180.
        if (target / distance >= 0.9f) {
            headerArrow.setRotation(0);
        } else {
            headerArrow.setRotation(180);
        }
        // The label uses a fixed margin of 10 units, not the ratio: with distance 100, target 90
        // already shows the release label and target 89 keeps the pull label.
        if (target >= distance - 10) {
            headerText.setText("松开加载更多");
        } else {
            headerText.setText("上拉加载");
        }
    }

    @Override
    public void onLoading() {
        headerArrow.setVisibility(GONE);
        headerProgress.setVisibility(VISIBLE);
        headerText.setText("加载中...");
    }

    @Override
    public void onScroll(float target, float distance) {

    }

    @Override
    public void onReset() {
        // Undoes onLoading, so after a load the footer starts again with the arrow and the pull
        // label.
        headerArrow.setVisibility(VISIBLE);
        headerProgress.setVisibility(GONE);
        headerText.setText("上拉加载");
    }

    @Override
    public View getView() {
        // The footer is itself the view, so this object is returned.
        return this;
    }

}
