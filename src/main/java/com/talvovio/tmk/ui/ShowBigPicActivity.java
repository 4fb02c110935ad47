/*
 * Shows full-screen, zoomable pictures from a '|'-separated URL list, one per page of a swipeable
 * pager. onCreate splits the "picUrl" extra into picUrls. initViewPager then calls loadImages,
 * which builds one TouchImageView per URL and loads it with Glide, and sets an adapter that hands
 * those prebuilt views to the pager by position. A tap on any page or on the root layout closes
 * the screen.
 */
package com.talvovio.tmk.ui;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.custom.TouchImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 查看大图界面
 */
public class ShowBigPicActivity extends BaseActivity {
    private ViewPager viewPager;
    /**
     * Holds every page, built up front, with indexes matching picUrls.
     */
    private List<TouchImageView> pageViews;
    private TouchImageView bigImageView;
    private List<String> picUrls;

    /**
     * 初始化加载图片
     */
    private void initViewPager() {
        try {
            pageViews = new ArrayList<TouchImageView>();
            viewPager = (ViewPager) findViewById(R.id.vpShow_Big_Pic);
            // Pages must exist before the adapter is set, because instantiateItem only looks them
            // up by position.
            loadImages();
            viewPager.setAdapter(new ImagePagerAdapter());
        } catch (Exception ex) {
            showToast(ex.toString());
        }
    }

    /**
     * 图片适配器
     */
    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // The page count comes from picUrls, not pageViews, so the two lists are expected to
            // have the same length.
            return picUrls.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is the view itself, so an identity comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Parcelable saveState() {
            // Returns no saved state, so the pager keeps no adapter state across recreation.
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }
    }

    /**
     * 加载图片
     */
    private void loadImages() {
        // An exception ends the loop and leaves only the pages built so far.
        try {
            for (int i = 0; i < picUrls.size(); i++) {
                final TouchImageView imgView = new TouchImageView(this);
                //点击后退出
                imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                //加载图片
                Glide.with(this).load(picUrls.get(i)).error(R.drawable.pic_loading).diskCacheStrategy(DiskCacheStrategy.ALL).into(imgView);
                imgView.setScaleType(ImageView.ScaleType.MATRIX);
                imgView.setMaxZoom(4);
                pageViews.add(imgView);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_big_pic);
        //初始化控件
        bigImageView = (TouchImageView) findViewById(R.id.imgShow_Big_Pic);
        Bundle bundle = this.getIntent().getExtras();
        String picUrls = bundle.getString("picUrl");
        // With an empty or missing extra, no pager is set up and bigImageView stays visible.
        if (!TextUtils.isEmpty(picUrls)) {
            this.picUrls = new ArrayList<String>();
            // split takes a regex, so the pipe is escaped; for example, "a.jpg|b.jpg" gives two
            // URLs.
            String[] picUrlArray = picUrls.split("\\|");
            for (String item : picUrlArray) {
                // Adds items while the list holds 10 or fewer, so at most 11 URLs are kept.
                if (this.picUrls.size() <= 10) this.picUrls.add(item);
            }
            initViewPager();
            bigImageView.setVisibility(View.GONE);
        }
        //点击后退出
        ConstraintLayout cl = (ConstraintLayout) findViewById(R.id.clShow_Big_Pic);
        cl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
