/*
 * Shows the list of users the current user has invited, with a button to the invite-sharing
 * screen. onCreate installs a handler for message 1 and then starts requestInvitees. That method
 * fetches the list on a background thread and posts the raw reply back. On the UI thread the
 * handler passes the reply to parseInvitees, which fills a TransferInfo list and attaches a new
 * adapter. The handler must be assigned before the request starts, because the thread sends
 * through it.
 */
package com.talvovio.tmk.ui.uc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.talvovio.tmk.R;
import com.talvovio.tmk.adapter.InviteAdapter;
import com.talvovio.tmk.model.TransferInfo;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteActivity extends BaseActivity {
    /**
     * Replaced with a new list by each parseInvitees call; the adapter is handed this list.
     */
    private List<TransferInfo> invitees;
    private RecyclerView recyclerView;
    private InviteAdapter adapter;
    private final int listType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        ConstraintLayout clInvite_Back = (ConstraintLayout) findViewById(R.id.clInvite_Back);
        clInvite_Back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button btnInvite_Go = (Button) findViewById(R.id.btnInvite_Go);
        btnInvite_Go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(InviteShareActivity.class);
            }
        });

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        String result = msg.obj.toString();
                        parseInvitees(result);
                        break;
                }

                super.handleMessage(msg);
            }
        };

        // Must follow the handler assignment above, because the request thread posts its reply
        // through handler.
        requestInvitees();
    }

    /**
     * Parses InfoList from the reply into invitees. It then always attaches a fresh layout manager
     * and adapter, even when parsing fails.
     */
    private void parseInvitees(String json) {
        invitees = new ArrayList<>();
        try {
            JSONObject oResult = new JSONObject(json);
            // InfoList arrives as a string holding a JSON array, so it is read as a string and
            // parsed a second time.
            JSONArray oList = new JSONArray(oResult.getString("InfoList"));
            for (int i = 0; i < oList.length(); i++) {
                JSONObject oObj = oList.getJSONObject(i);
                TransferInfo invitee = new TransferInfo();
                invitee.userName = oObj.getString("UserName");
                invitee.userNick = oObj.getString("UserNick");
                invitee.isLockEmail = oObj.getString("IsLockEmail");
                invitee.rewardIntegral = oObj.getDouble("RewardIntegral");
                invitee.rewardMoney1 = oObj.getDouble("RewardMoney1");
                invitee.rewardMoney2 = oObj.getDouble("RewardMoney2");
                invitees.add(invitee);
            }
        } catch (Exception ex) {

        }

        // Also reached after a parse error. The list then holds the entries read before the
        // failing one, or none if the reply itself could not be parsed.
        recyclerView = (RecyclerView) findViewById(R.id.rvInvite_List);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new InviteAdapter(this, invitees);
        recyclerView.setAdapter(adapter);
    }

    private void requestInvitees() {
        // Only page 1 is requested, with room for 5000 entries; no later page is ever fetched.
        final String postData = "&token=" + TextUtil.encodeUrl(app.getUserToken())
                + "&pageIndex=1&pageSize=5000";
        // postRequest runs off the UI thread here, and its return value is wrapped as message 1
        // with the text in obj.
        new Thread(new Runnable() {
            public void run() {
                String result = app.postRequest("getdatauser?action=GetInviteList", postData);
                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                handler.sendMessage(msg);
            }
        }).start();
    }
}
