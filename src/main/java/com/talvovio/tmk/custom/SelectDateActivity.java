package com.talvovio.tmk.custom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.talvovio.tmk.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker dialog. Extras: selTitle, selItem (the initial date as yyyy-MM-dd, or "" for today).
 * OK returns result 1 with the date as yyyy-MM-dd in "sel"; Cancel or back returns 0.
 */
public class SelectDateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_date);
        ((TextView) findViewById(R.id.tvDlg_Title)).setText(getIntent().getStringExtra("selTitle"));
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(format.parse(getIntent().getStringExtra("selItem")));
        } catch (Exception ex) {
            // no initial date: start at today
        }
        final DatePicker picker = (DatePicker) findViewById(R.id.dpDlg_Date);
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        findViewById(R.id.btnDlg_Ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar picked = Calendar.getInstance();
                picked.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                setResult(1, new Intent().putExtra("sel", format.format(picked.getTime())));
                finish();
            }
        });
        findViewById(R.id.btnDlg_Cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
