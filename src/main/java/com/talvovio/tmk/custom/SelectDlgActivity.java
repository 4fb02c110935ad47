package com.talvovio.tmk.custom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.adapter.SelectDlgAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * Pick-one dialog. Extras: selTitle, selItem (the choices joined by ","). A tap returns result 1
 * with the chosen text in "sel"; back returns 0.
 */
public class SelectDlgActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_dlg);
        ((TextView) findViewById(R.id.tvDlg_Title)).setText(getIntent().getStringExtra("selTitle"));
        final List<String> items = Arrays.asList(getIntent().getStringExtra("selItem").split(","));
        SelectDlgAdapter adapter = new SelectDlgAdapter(this, items);
        adapter.setListener(new SelectDlgAdapter.SelectDlgListener() {
            @Override
            public void onItemClick(View view, int position) {
                setResult(1, new Intent().putExtra("sel", items.get(position)));
                finish();
            }
        });
        RecyclerView list = (RecyclerView) findViewById(R.id.rvDlg_List);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }
}
