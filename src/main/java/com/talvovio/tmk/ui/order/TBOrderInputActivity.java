/*
 * Lets the user enter or edit an order number for the order passed in as orderId, with the field
 * prefilled from the tbOrder extra. Save accepts only a non-blank entry, shows a loading
 * indicator, and later calls submitOrder. submitOrder posts the token, order id and number off the
 * main thread and handles the reply back on it. When the reply's Code is 1, the screen returns the
 * number to its caller in the tbOrder extra with result code 1, then closes two seconds after the
 * toast.
 */
package com.talvovio.tmk.ui.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.custom.CEditText;

import org.json.JSONObject;

public class TBOrderInputActivity extends BaseActivity{
    /**
     * Set once in onCreate from the orderId extra. submitOrder reads it when it builds the
     * request.
     */
    private String orderId;

    private CEditText tbOrderInput;

    /**
     * Posts the entered order number for orderId on a worker thread and reads the answer back on
     * the main thread. code starts at 0, so a failed read or a Code other than 1 keeps the screen
     * open and shows either the server's Info or the retry text.
     */
    protected void submitOrder(){
        final String orderNum = tbOrderInput.getText().toString().trim();
        // Only the token goes through TextUtil.encodeUrl. orderId and orderNum are appended as
        // they are.
        final String param = "&token="+TextUtil.encodeUrl(app.getUserToken())+"&pOrderId="+orderId+"&pOrderNum="+orderNum;
        new Thread(new Runnable() {
            public void run() {
                final String result = app.postRequest("getdatauser?action=OrderFlPost",param);
                runOnUiThread(new Runnable() {
                    public void run() {
                        String message;
                        int code = 0;
                        // The Save handler showed the loading indicator. It is hidden here before
                        // parsing, so it goes away on every outcome, including an unreadable
                        // reply.
                        hideLoading();
                        try{
                            JSONObject json = new JSONObject(result);
                            code = json.getInt("Code");
                            message = json.getString("Info");
                            if(code ==1){
                                message ="淘宝交易订单号提交成功！";
                            }
                        }catch (Exception e){
                            message="提交失败，请重试！";
                        }
                        showToast(message);
                        if(code == 1){
                            // 跳转回去
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    Intent intent = getIntent();
                                    intent.putExtra("tbOrder",orderNum);
                                    setResult(1,intent);
                                    finish();
                                }
                            }, 2000);
                        }
                    }
                });
            }
        }).start();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_tborder_input);

        Bundle extras = getIntent().getExtras();
        // extras is used directly, so callers must start this activity with extras present.
        String tbOrder = extras.getString("tbOrder");
        orderId = extras.getString("orderId");

        tbOrderInput = findViewById(R.id.edtOrder_Input_TbNo);
        tbOrderInput.setText(tbOrder);

        // 返回按钮
        ConstraintLayout clOrder_Input_TbNo_Back = findViewById(R.id.clOrder_Input_TbNo_Back);
        clOrder_Input_TbNo_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 保存
        Button btnOrder_Input_Save = findViewById(R.id.btnOrder_Input_Save);
        btnOrder_Input_Save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or whitespace-only entry is ignored: no toast, no loading indicator and
                // no request.
                if (!TextUtils.isEmpty(tbOrderInput.getText().toString().trim()))
                    {
                    showLoading("提交订单中...");
                    // submitOrder starts 2 seconds after the loading indicator appears.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            submitOrder();
                        }
                    }, 2000);
                }
            }
        });
    }
}
