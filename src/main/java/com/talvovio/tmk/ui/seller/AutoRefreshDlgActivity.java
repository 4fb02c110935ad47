/*
 * A dialog-style screen for picking an automatic refresh interval of 2, 3, 6, 12, 24, 48 or 72
 * hours. A hint shows the points cost per refresh, taken from the time extra. Every option row
 * shares the HourOptionListener logic: it hides the previous checkmark, records the new hours and
 * icon, and shows that icon, so at most one checkmark is visible. OK returns the choice in minutes
 * as the sel extra with result code 1. Cancel closes without setting a result.
 */
package com.talvovio.tmk.ui.seller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvovio.tmk.R;

public class AutoRefreshDlgActivity extends Activity {

    private ImageView hour2Icon;
    private ImageView hour3Icon;
    private ImageView hour6Icon;
    private ImageView hour12Icon;
    private ImageView hour24Icon;
    private ImageView hour48Icon;
    private ImageView hour72Icon;
    /**
     * 0 means nothing has been chosen yet, and OK refuses to close while it stays 0. Once a row is
     * tapped it holds one of the seven hour values.
     */
    private int selectedHours = 0;
    /**
     * The icon currently marked. It is null until the first row is tapped, which is why reset
     * checks it before hiding it.
     */
    private ImageView selectedIcon;

    private void reset(){
        if(selectedIcon!=null){
            selectedIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each row gets its own instance. It tells rows apart only by the clicked view's id, so the
     * listener must sit on a ConstraintLayout whose id appears in the switch.
     */
    class HourOptionListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            reset();

            // The case ids belong to the row layouts, not the icons, because the click lands on
            // the row. Each row maps to its icon and hour count.
            switch (v.getId()){
                case R.id.clSelect_Item_Hour2:{
                    selectedIcon = hour2Icon;
                    selectedHours = 2;
                    break;
                }
                case R.id.clSelect_Item_Hour3:{
                    selectedIcon = hour3Icon;
                    selectedHours = 3;
                    break;
                }
                case R.id.clSelect_Item_Hour6:{
                    selectedIcon = hour6Icon;
                    selectedHours = 6;
                    break;
                }
                case R.id.clSelect_Item_Hour12:{
                    selectedIcon = hour12Icon;
                    selectedHours = 12;
                    break;
                }
                case R.id.clSelect_Item_Hour24:{
                    selectedIcon = hour24Icon;
                    selectedHours = 24;
                    break;
                }
                case R.id.clSelect_Item_Hour48:{
                    selectedIcon = hour48Icon;
                    selectedHours = 48;
                    break;
                }
                case R.id.clSelect_Item_Hour72:{
                    selectedIcon = hour72Icon;
                    selectedHours = 72;
                    break;
                }
                default:
                    break;
            }

            // The icon is shown after reset, so tapping the same row twice leaves its checkmark
            // visible.
            selectedIcon.setVisibility(View.VISIBLE);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_refresh_dlg);

        Bundle extras = getIntent().getExtras();
        // The extra named time carries the points cost per refresh, which appears inside the
        // brackets of the hint text.
        String refreshCost = extras.getString("time");
        TextView tvSelect_Item_Hint = findViewById(R.id.tvSelect_Item_Hint);
        tvSelect_Item_Hint.setText("每刷新排前一次消耗【"+refreshCost+"】积分");


        hour2Icon = (ImageView)findViewById(R.id.imgSelect_Item_Hour2);
        hour3Icon = (ImageView)findViewById(R.id.imgSelect_Item_Hour3);
        hour6Icon = (ImageView)findViewById(R.id.imgSelect_Item_Hour6);
        hour12Icon = (ImageView)findViewById(R.id.imgSelect_Item_Hour12);
        hour24Icon = (ImageView)findViewById(R.id.imgSelect_Item_Hour24);
        hour48Icon = (ImageView)findViewById(R.id.imgSelect_Item_Hour48);
        hour72Icon = (ImageView)findViewById(R.id.imgSelect_Item_Hour72);


        ConstraintLayout clSelect_Item_Hour2 = findViewById(R.id.clSelect_Item_Hour2);
        ConstraintLayout clSelect_Item_Hour3 = findViewById(R.id.clSelect_Item_Hour3);
        ConstraintLayout clSelect_Item_Hour6 = findViewById(R.id.clSelect_Item_Hour6);
        ConstraintLayout clSelect_Item_Hour12 = findViewById(R.id.clSelect_Item_Hour12);
        ConstraintLayout clSelect_Item_Hour24 = findViewById(R.id.clSelect_Item_Hour24);
        ConstraintLayout clSelect_Item_Hour48 = findViewById(R.id.clSelect_Item_Hour48);
        ConstraintLayout clSelect_Item_Hour72 = findViewById(R.id.clSelect_Item_Hour72);

        clSelect_Item_Hour2.setOnClickListener(new HourOptionListener());
        clSelect_Item_Hour3.setOnClickListener(new HourOptionListener());
        clSelect_Item_Hour6.setOnClickListener(new HourOptionListener());
        clSelect_Item_Hour12.setOnClickListener(new HourOptionListener());
        clSelect_Item_Hour24.setOnClickListener(new HourOptionListener());
        clSelect_Item_Hour48.setOnClickListener(new HourOptionListener());
        clSelect_Item_Hour72.setOnClickListener(new HourOptionListener());

        TextView tvSelect_Ok = findViewById(R.id.tvSelect_Ok);
        tvSelect_Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedHours==0){
                    Toast.makeText(AutoRefreshDlgActivity.this,"请选择自动刷新时间！",Toast.LENGTH_LONG).show();
                }else{
                    // 跳转回去
                    Intent intent = getIntent();
                    // Sent as minutes in a String. For example, a 12-hour choice gives 12 * 60 =
                    // "720", and the largest, 72 hours, gives "4320".
                    intent.putExtra("sel",String.valueOf(selectedHours * 60));
                    setResult(1,intent);
                    finish();
                }
            }
        });

        TextView tvSelect_Cancel = findViewById(R.id.tvSelect_Cancel);
        tvSelect_Cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without setResult, so the caller receives no sel extra.
                finish();
            }
        });

    }
}
