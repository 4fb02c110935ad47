/*
 * Lets the user pick one main picture and several description pictures from two lists of URLs
 * passed in through the intent, then returns the choices. The incoming extras are split into
 * CategoryItem rows, where the selected flag marks a choice. Two grid adapters draw those rows.
 * The OK button reads the flags back: the first marked main picture, plus the marked description
 * pictures joined with "|".
 */
package com.talvovio.tmk.ui.seller;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.adapter.PicSelectAdapter;
import com.talvovio.tmk.model.CategoryItem;
import com.talvovio.tmk.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class SelectProPicActivity extends BaseActivity {
    private List<CategoryItem> mainPics;
    private List<CategoryItem> descPics;
    private PicSelectAdapter mainAdapter;
    private PicSelectAdapter descAdapter;

    private int selectedMainPos = -1;
    private int selectedDescPos = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_pro_pic);

        Bundle extras = getIntent().getExtras();
        // Both extras must be present, because getString returns null for a missing key and split
        // would then throw. The regex needs "\\|" because a bare | means alternation;
        // "a.jpg|b.jpg" gives two entries, while "" gives one entry with an empty URL.
        String[] mainPicArray = extras.getString("mainPic").split("\\|");
        String[] descPicArray = extras.getString("descPic").split("\\|");


        // 返回
        ConstraintLayout clBack = (ConstraintLayout) findViewById(R.id.clIssue_Pro_Back);
        clBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mainPics = new ArrayList<>();
        descPics = new ArrayList<>();

        CategoryItem item;
        for (String str : mainPicArray) {
            item = new CategoryItem();
            item.picUrl = str;
            item.selected = 0;
            mainPics.add(item);
        }

        for (String str : descPicArray) {
            item = new CategoryItem();
            item.picUrl = str;
            item.selected = 0;
            descPics.add(item);
        }

        // 设置主图数据
        RecyclerView rvMain = (RecyclerView) findViewById(R.id.rvSelect_ProPic_Main);

        // 设置布局管理器
        GridLayoutManager manager = new GridLayoutManager(this, 5);
        manager.setOrientation(GridLayoutManager.VERTICAL);
        rvMain.setLayoutManager(manager);
        mainAdapter = new PicSelectAdapter(this, mainPics, 120);

        mainAdapter.setOnItemClickListener(new PicSelectAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                // Main pictures are single-select: clearing the previously marked row keeps
                // exactly one flag set after the first click.
                if (selectedMainPos != -1) {
                    mainPics.get(selectedMainPos).selected = 0;
                }
                mainPics.get(pos).selected = 1;
                selectedMainPos = pos;

                // 更新list
                mainAdapter.notifyDataSetChanged();
            }
        });
        rvMain.setAdapter(mainAdapter);

        // 设置描述图
        RecyclerView rvDesc = (RecyclerView) findViewById(R.id.rvSelect_ProPic_Desc);
        GridLayoutManager manager2 = new GridLayoutManager(this, 4);

        rvDesc.setLayoutManager(manager2);
        descAdapter = new PicSelectAdapter(this, descPics, 100);
        descAdapter.setOnItemClickListener(new PicSelectAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                // Description pictures toggle on each click, so any number can be marked; the
                // limit is applied only when OK is pressed.
                if (descPics.get(pos).selected == 0) {
                    descPics.get(pos).selected = 1;
                } else {
                    descPics.get(pos).selected = 0;
                }
                selectedDescPos = pos;
                descAdapter.notifyDataSetChanged();

            }
        });
        rvDesc.setAdapter(descAdapter);

        // 确定
        TextView tvOk = (TextView) findViewById(R.id.tvSelect_Ok);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mainPic = "";
                String descPic = "";
                // Only the first marked row is used; with single selection there is at most one.
                for (int i=0;i<mainPics.size();i++){
                    if (mainPics.get(i).selected==1){
                        mainPic = mainPics.get(i).picUrl;
                        break;
                    }
                }
                int num = 0;
                for (int j=0;j<descPics.size();j++){
                    if (descPics.get(j).selected==1){
                          // The check runs before each append, so when the twelfth marked picture
                          // is reached eleven have already been added and num is 11, and the whole
                          // selection is rejected with a toast.
                          if(num>10) {
                              showToast("宝贝描述图选择过多！");
                              return;
                          }
                        descPic += descPics.get(j).picUrl + "|";
                        num++;
                    }
                }
                // Every URL is added with a trailing "|", so "b|d|" becomes "b|d"; with nothing
                // marked descPic stays "" and the check below catches it.
                if (descPic.endsWith("|")){
                    descPic = descPic.substring(0,(descPic.length()-1));
                }
                if (TextUtils.isEmpty(mainPic)) {
                    showToast("请选择宝贝首图！");
                } else if (TextUtils.isEmpty(descPic)) {
                    showToast("请选择宝贝描述图！");
                } else {
                    // putExtra overwrites the incoming mainPic and descPic values on the reused
                    // intent, so the caller reads back only the chosen URLs under the same keys.
                    Intent data = getIntent();
                    data.putExtra("mainPic", mainPic);
                    data.putExtra("descPic", descPic);
                    setResult(1, data);
                    finish();
                }
            }
        });
    }
}
