package com.talvovio.tmk.custom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talvovio.tmk.R;

/**
 * One-line input dialog. Extras: title, hint (the prompt, e.g. a security question), iv (the
 * initial text). OK returns result 1 with the typed text in "sel"; Cancel or back returns 0.
 */
public class InputDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_dialog);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.tvDlg_Title)).setText(intent.getStringExtra("title"));
        TextView hintView = (TextView) findViewById(R.id.tvDlg_Hint);
        hintView.setText(intent.getStringExtra("hint"));
        hintView.setVisibility(TextUtils.isEmpty(intent.getStringExtra("hint")) ? View.GONE : View.VISIBLE);
        final EditText input = (EditText) findViewById(R.id.edtDlg_Input);
        CharSequence initial = intent.getCharSequenceExtra("iv");
        if (initial != null) {
            input.setText(initial);
            input.setSelection(input.length());
        }
        findViewById(R.id.btnDlg_Ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(1, new Intent().putExtra("sel", input.getText().toString()));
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
