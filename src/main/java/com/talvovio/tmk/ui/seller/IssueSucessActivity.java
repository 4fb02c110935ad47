/*
 * Shown after a product is created, it returns the user's choice to the caller with result code 1
 * and a "code" extra: "0" from the back arrow or the Back key, "1" and "2" from the two text
 * buttons.
 */
package com.talvovio.tmk.ui.seller;

import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;

public class IssueSucessActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_issue_sucess);

        ConstraintLayout backLayout = findViewById(R.id.clIssue_Success_Back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithCode(0);
            }
        });

        TextView tvUp = findViewById(R.id.tvIssue_Success_Up);
        tvUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithCode(1);
            }
        });

        TextView tvAdd = findViewById(R.id.tvIssue_Success_Add);
        tvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithCode(2);
            }
        });
    }

    /**
     * Reuses the starting intent as the result, adds the code as a string and closes the screen.
     */
    private void finishWithCode(int code) {
        Intent intent = getIntent();
        intent.putExtra("code", String.valueOf(code));
        setResult(1, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithCode(0);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }
}
