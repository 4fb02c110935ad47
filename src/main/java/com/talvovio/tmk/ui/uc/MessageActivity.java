/*
 * Shows the message layout and nothing else; it extends AppCompatActivity directly instead of
 * BaseActivity.
 */
package com.talvovio.tmk.ui.uc;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.talvovio.tmk.R;

public class MessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
    }
}
