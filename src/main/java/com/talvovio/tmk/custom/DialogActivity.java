package com.talvovio.tmk.custom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talvovio.tmk.R;

/**
 * Confirm dialog. Extras: msg (main text), hint (second line, may be empty), ok (OK button text,
 * default 确定), okOnly ("1" hides Cancel). OK returns result 1; Cancel or back returns 0.
 */
public class DialogActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.tvDlg_Msg)).setText(intent.getStringExtra("msg"));
        TextView hintView = (TextView) findViewById(R.id.tvDlg_Hint);
        hintView.setText(intent.getStringExtra("hint"));
        hintView.setVisibility(TextUtils.isEmpty(intent.getStringExtra("hint")) ? View.GONE : View.VISIBLE);
        Button okButton = (Button) findViewById(R.id.btnDlg_Ok);
        if (!TextUtils.isEmpty(intent.getStringExtra("ok"))) okButton.setText(intent.getStringExtra("ok"));
        okButton.setOnClickListener(this);
        View cancelButton = findViewById(R.id.btnDlg_Cancel);
        cancelButton.setVisibility("1".equals(intent.getStringExtra("okOnly")) ? View.GONE : View.VISIBLE);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        setResult(v.getId() == R.id.btnDlg_Ok ? 1 : 0);
        finish();
    }
}
