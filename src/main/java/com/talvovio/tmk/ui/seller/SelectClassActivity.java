/*
 * Runs a three-level category picker whose levels are fetched from the server one at a time,
 * finishing with the chosen path as a result string. onCreate sets up the handler and asks for
 * level 1. Each loadClasses call posts its reply to the handler on a worker thread. The handler
 * passes only the newest reply for a level to parseClassList, which fills that level's list and
 * builds its adapter. A click on a level-1 or level-2 row loads the next level under that row's
 * code, and the OK button joins the selected rows into the result.
 */
package com.talvovio.tmk.ui.seller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.adapter.ClassSelAdapter;
import com.talvovio.tmk.model.CategoryItem;
import com.talvovio.tmk.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * 类目选择
 *
 */
public class SelectClassActivity extends BaseActivity {
    private ConstraintLayout select2Container;
    private ConstraintLayout select3Container;

    private List<CategoryItem> level1Items;
    private List<CategoryItem> level2Items;
    private List<CategoryItem> level3Items;

    private RecyclerView recyclerLevel1;
    private RecyclerView recyclerLevel2;
    private RecyclerView recyclerLevel3;

    private ClassSelAdapter adapterLevel1;
    private ClassSelAdapter adapterLevel2;
    private ClassSelAdapter adapterLevel3;

    private final int rootType = 1;
    /**
     * Each selectedIndexN is the position of the marked row in levelNItems, or -1 when that level
     * has no selection; the OK button reads all three.
     */
    private int selectedIndex1 = -1;
    private int selectedIndex2 = -1;
    private int selectedIndex3 = -1;
    // The number of the newest request for each level (index 1 to 3); replies to older ones are
    // dropped.
    private final int[] lastRequest = new int[4];

    /**
     * Loads one level of the category tree off the main thread. classNum is the level (1 to 3) and
     * preCode is the parent's code; the reply comes back through handler as what=1 with
     * arg1=classNum and arg2 the request's number.
     */
    private void loadClasses(int classNum, String preCode) {
        try {
            // Pre-increment gives each load of a level its own number: a second level-2 load gets
            // 2, so a late reply tagged 1 fails the handler's check against lastRequest[2] and is
            // dropped.
            final int request = ++lastRequest[classNum];
            if (classNum == 1) {
                level1Items = new ArrayList<>();
            } else if (classNum == 2) {
                // Reloading level 2 drops the level-2 and level-3 selections, because their
                // indexes point into lists that are about to be replaced.
                selectedIndex2 = -1;
                selectedIndex3 = -1;
                level2Items = new ArrayList<>();

                // 更新第三级: a pending third-level reply belongs to the old parent
                lastRequest[3]++;
                // The null checks cover the case where no level-3 reply has arrived yet, so
                // neither the list nor its adapter exists.
                if (level3Items != null && adapterLevel3 != null) {
                    level3Items.clear();
                    adapterLevel3.notifyDataSetChanged();
                }
            } else {
                selectedIndex3 = -1;
                level3Items = new ArrayList<>();
            }
            // For level 2 under parent code X this gives "&pNum=2&pCode=X"; the level-1 call
            // passes "", so pCode is left off and the query is just "&pNum=1".
            final String query = "&pNum=" + classNum + (!TextUtils.isEmpty(preCode) ? ("&pCode=" + preCode) : "");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A failed request leaves result as "", which is still sent; parseClassList
                    // then throws on new JSONObject("") and shows the exception text as a toast.
                    String result = "";
                    try {
                        result = app.postRequest("getdata?action=GetProductClass", query);
                    } catch (Exception e) {
                    }
                    // handler is assigned in onCreate before the first loadClasses call, so it
                    // already exists by the time this runs.
                    Message msg = handler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = classNum;
                    msg.arg2 = request;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            }).start();
        } catch (Exception e) {

        }
    }

    /**
     * Appends the reply's rows to the level list that loadClasses just replaced, then builds a
     * fresh layout manager, adapter and click listener for that level. A missing key in any row
     * throws, which skips the adapter setup and shows the exception text.
     */
    private void parseClassList(int level, String json) {
        try {
            JSONObject jobj = new JSONObject(json);
            // Reading InfoList with getString and parsing it again works whether the server sends
            // a JSON array or a string that holds one.
            JSONArray jarr = new JSONArray(jobj.getString("InfoList"));
            CategoryItem item = new CategoryItem();
            for (int i = 0; i < jarr.length(); i++) {
                jobj = jarr.getJSONObject(i);
                item = new CategoryItem();
                item.id = jobj.getString("ClassID");
                item.name = jobj.getString("ClassName");
                item.code = jobj.getString("ClassCode");
                item.forShort = jobj.getString("ForShort");
                item.forShortFirst = jobj.getString("ForShortFirst");
                item.keywords = jobj.getString("Keywords");
                if (level == 1) {
                    level1Items.add(item);
                } else if (level == 2) {
                    level2Items.add(item);
                } else {
                    level3Items.add(item);
                }
            }
            if (level == 1) {
                recyclerLevel1 = (RecyclerView) findViewById(R.id.rvIssue_Class_Select1);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                recyclerLevel1.setLayoutManager(layoutManager);
                adapterLevel1 = new ClassSelAdapter(this, level1Items);
                adapterLevel1.setOnClassClickListener(new ClassSelAdapter.ClassClickListener() {
                    @Override
                    public void onItemClick(View view, int pos) {
                        // Single selection: the old row's flag is cleared before the new one is
                        // set, so at most one level-1 row has selected == 1.
                        if (selectedIndex1 != -1) {
                            level1Items.get(selectedIndex1).selected = 0;
                        }
                        level1Items.get(pos).selected = 1;
                        selectedIndex1 = pos;
                        String code = level1Items.get(pos).code;
                        adapterLevel1.notifyDataSetChanged();
                        // 加载第二级
                        loadClasses(2, code);
                    }
                });
                recyclerLevel1.setAdapter(adapterLevel1);

            } else if (level == 2) {
                recyclerLevel2 = (RecyclerView) findViewById(R.id.rvIssue_Class_Select2);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                recyclerLevel2.setLayoutManager(layoutManager);
                adapterLevel2 = new ClassSelAdapter(this, level2Items);
                adapterLevel2.setOnClassClickListener(new ClassSelAdapter.ClassClickListener() {
                    @Override
                    public void onItemClick(View view, int pos) {
                        // A row of the list shown before a pending reload is not in the new list.
                        if (pos >= level2Items.size()) return;
                        if (selectedIndex2 != -1) {
                            level2Items.get(selectedIndex2).selected = 0;
                        }
                        level2Items.get(pos).selected = 1;
                        selectedIndex2 = pos;
                        String code = level2Items.get(pos).code;
                        adapterLevel2.notifyDataSetChanged();
                        // 加载第三级
                        loadClasses(3, code);
                    }
                });
                recyclerLevel2.setAdapter(adapterLevel2);
                // 显示第二级
                select2Container.setVisibility(View.VISIBLE);

            } else {
                recyclerLevel3 = (RecyclerView) findViewById(R.id.rvIssue_Class_Select3);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);
                recyclerLevel3.setLayoutManager(layoutManager);
                adapterLevel3 = new ClassSelAdapter(this, level3Items);
                adapterLevel3.setOnClassClickListener(new ClassSelAdapter.ClassClickListener() {
                    @Override
                    public void onItemClick(View view, int pos) {
                        if (pos >= level3Items.size()) return;
                        if (selectedIndex3 != -1) {
                            level3Items.get(selectedIndex3).selected = 0;
                        }
                        level3Items.get(pos).selected = 1;
                        selectedIndex3 = pos;
                        String name = level3Items.get(pos).name;
                        adapterLevel3.notifyDataSetChanged();
                    }
                });
                recyclerLevel3.setAdapter(adapterLevel3);
                // 显示第三级
                select3Container.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            showToast(e.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_class);

        select2Container = (ConstraintLayout) findViewById(R.id.clIssue_Class_Select2);
        select3Container = (ConstraintLayout) findViewById(R.id.clIssue_Class_Select3);

        // 返回
        ConstraintLayout clBack = (ConstraintLayout) findViewById(R.id.clIssue_Pro_Back);
        clBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 确定
        TextView tvOk = (TextView) findViewById(R.id.tvSelect_Class_Ok);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds "id,name" for each level that has a selection, joined by "|"; with levels
                // 1 and 2 picked this is "10,A|20,B". Level 2 can only be chosen after level 1, so
                // the string never begins with "|".
                String sel = "";

                if (selectedIndex1 != -1) {
                    sel = level1Items.get(selectedIndex1).id + "," + level1Items.get(selectedIndex1).name;
                }
                if (selectedIndex2 != -1) {
                    sel += "|" + level2Items.get(selectedIndex2).id + "," + level2Items.get(selectedIndex2).name;
                }
                if (selectedIndex3 != -1) {
                    sel += "|" + level3Items.get(selectedIndex3).id + "," + level3Items.get(selectedIndex3).name;
                }
                if (TextUtils.isEmpty(sel)) {
                    showToast("请选择类目！");
                } else {
                    // The launching intent is reused as the result, and result code 1 is what the
                    // caller has to check for; it is not RESULT_OK (-1).
                    Intent data = getIntent();
                    data.putExtra("sel", sel);
                    setResult(1, data);
                    finish();
                }
            }
        });

        // arg1 carries the level and arg2 the request number set in loadClasses; any other what
        // value is only passed on to the base Handler.
        handler = new Handler() {
            @Override

            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        int num = msg.arg1;
                        String result = msg.obj.toString();
                        // 通用列表更新, only from the newest request of that level
                        if (msg.arg2 == lastRequest[num])
                            parseClassList(num, result);
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // 加载一级类目
        loadClasses(1, "");
    }
}
