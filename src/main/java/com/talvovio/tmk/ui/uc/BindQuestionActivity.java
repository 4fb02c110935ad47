/*
 * Lets the logged-in user pick three distinct security questions and answer them. On creation a
 * worker thread fetches the question list and posts it to the handler, which fills the parallel
 * questionTitles and questionIds lists. Each of the three rows then opens SelectDlgActivity with
 * the titles, and onActivityResult maps the chosen title back to its id. Saving posts the three
 * ids and the URL-encoded answers on another thread, and the handler passes that response to
 * handleBindResult. Both responses arrive on the one handler, told apart by their what-code, so
 * the handler must exist before loadQuestions starts.
 */
package com.talvovio.tmk.ui.uc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.custom.CEditText;
import com.talvovio.tmk.custom.SelectDlgActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设置找回密码密保
 */
public class BindQuestionActivity extends BaseActivity {

    private TextView question1View;
    private TextView question2View;
    private TextView question3View;
    private CEditText answer1Edit;
    private CEditText answer2Edit;
    private CEditText answer3Edit;


    /**
     * Ids of the chosen questions, empty until picked. They start as empty strings rather than
     * null, so the equals calls in onActivityResult and the emptiness check in onSaveClick work
     * before any choice is made.
     */
    private String question1Id = "";
    private String question2Id = "";
    private String question3Id = "";

    /**
     * Parallel lists: the title at index i belongs to the id at index i. Both stay null until the
     * list response arrives, and each response replaces them rather than appending.
     */
    private List<String> questionTitles;
    private List<String> questionIds;

    /**
     * Message what-codes that tell the question-list response (questionListMsg) apart from the
     * bind response (bindResultMsg) in the shared handler.
     */
    private final int questionListMsg = 1;
    /**
     * Both what-codes are final and set from literals, so they are compile-time constants and can
     * serve as case labels in the handler's switch.
     */
    private final int bindResultMsg = 2;

    /***************************************** 以下为Activity的默认事件 *****************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_question);

        ConstraintLayout clBack = (ConstraintLayout) findViewById(R.id.clUC_Bind_Que_Back);
        clBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        question1View = findViewById(R.id.tvUC_Que1);
        question2View = findViewById(R.id.tvUC_Que2);
        question3View = findViewById(R.id.tvUC_Que3);
        answer1Edit = (CEditText) findViewById(R.id.edtUC_Que_Answer1);
        answer2Edit = (CEditText) findViewById(R.id.edtUC_Que_Answer2);
        answer3Edit = (CEditText) findViewById(R.id.edtUC_Que_Answer3);
        answer3Edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                // Pressing done on the last answer saves, just as the button does. Returning false
                // lets the editor's default handling of the action run as well.
                if (id == R.id.btnUC_Que_Save || id == EditorInfo.IME_ACTION_DONE) {
                    onSaveClick(v);
                }
                return false;
            }
        });

        ConstraintLayout clQue1 = findViewById(R.id.clUC_Que1_Bg);
        clQue1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BindQuestionActivity.this,SelectDlgActivity.class);
                intent.putExtra("selTitle", "选择问题");
                String content = "";
                // Titles are joined with commas, and the last comma is then cut off, e.g.
                // ["A","B"] gives "A,B". Titles must contain no comma. Until the list has loaded,
                // or when it came back empty, a tap opens nothing.
                if (questionTitles == null || questionTitles.isEmpty()) return;
                for (String item:questionTitles){
                    content = content + item + ",";
                }
                intent.putExtra("selItem", content.substring(0, content.length() - 1));
                // Each row uses its own request code, so onActivityResult knows which of the three
                // slots the chosen title fills.
                startActivityForResult(intent,app.getQuestion1RequestCode());
            }
        });


        ConstraintLayout clQue2 = findViewById(R.id.clUC_Que2_Bg);
        clQue2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BindQuestionActivity.this,SelectDlgActivity.class);
                intent.putExtra("selTitle", "选择问题");
                String content = "";
                // Same steps as the first row, differing only in the request code passed below.
                if (questionTitles == null || questionTitles.isEmpty()) return;
                for (String item:questionTitles){
                    content = content + item + ",";
                }
                intent.putExtra("selItem", content.substring(0, content.length() - 1));
                startActivityForResult(intent,app.getQuestion2RequestCode());
            }
        });

        ConstraintLayout clQue3 = findViewById(R.id.clUC_Que3_Bg);
        clQue3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BindQuestionActivity.this,SelectDlgActivity.class);
                intent.putExtra("selTitle", "选择问题");
                String content = "";
                if (questionTitles == null || questionTitles.isEmpty()) return;
                for (String item:questionTitles){
                    content = content + item + ",";
                }
                intent.putExtra("selItem", content.substring(0, content.length() - 1));
                startActivityForResult(intent,app.getQuestion3RequestCode());
            }
        });

        Button btnSave = (Button) findViewById(R.id.btnUC_Que_Save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick(v);
            }
        });
        // Created on the main thread, so it handles messages there, and the lists and views are
        // changed only on that thread even though both requests finish on worker threads.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String res = msg.obj.toString();
                switch (msg.what) {
                    case questionListMsg:
                        //获取问题列表
                        questionTitles = new ArrayList<String>();
                        questionIds = new ArrayList<String>();
                        try {
                            JSONObject jsonObject = new JSONObject(res);
                            // For example, an InfoList holding
                            // [{"QuestionTitle":"A","QuestionId":"7"}] gives titles ["A"] and ids
                            // ["7"].
                            JSONArray infoList = new JSONArray(jsonObject.getString("InfoList"));
                            for (int i = 0; i < infoList.length(); i++) {
                                JSONObject item = infoList.getJSONObject(i);
                                questionTitles.add(item.getString("QuestionTitle"));
                                questionIds.add(item.getString("QuestionId"));
                            }
                        } catch (Exception e) {

                        }
                        break;
                    case bindResultMsg:
                        handleBindResult(res);
                        break;
                }
            }
        };
        // Must run after the handler is assigned, since the worker thread posts its result to it.
        loadQuestions();
    }

    /**
     * Code 1 means the questions were bound: the server's Info goes back to the caller as "que"
     * with result 1, and the screen closes. Any other code shows Info as the message, and a
     * response that cannot be parsed shows a fixed error.
     */
    private void handleBindResult(String res) {
        try {
            JSONObject jsonObject = new JSONObject(res);
            int code = jsonObject.getInt("Code");
            String info = jsonObject.getString("Info");
            if (code == 1) {
                Intent intent = getIntent();
                intent.putExtra("que", info);
                setResult(1,intent);
                finish();
            } else {
                showToast(info);
            }
        } catch (Exception e) {
            showToast("读取绑定信息出错了！");
        }
    }

    /**
     * 加载问题列表
     */
    private void loadQuestions() {
        // The network call runs off the main thread. Its result goes back through the handler as
        // questionListMsg.
        new Thread( new Runnable() {
            @Override
            public void run() {
                // The parameter string is empty, so no token is sent for the question list.
                String res = app.postRequest("getdata?action=GetQuetions","");
                // obtainMessage returns a pooled Message already targeted at this handler.
                Message msg = handler.obtainMessage();
                msg.what = questionListMsg;
                msg.obj = res;
                handler.sendMessage(msg);
            }
        }).start();
    }



    /***************************************** 以下为客户自定义事件 *****************************************/

    /**
     * 保存密保
     */
    protected void onSaveClick(View view) {
        final String answer1 = answer1Edit.getText().toString().trim();
        final String answer2 = answer2Edit.getText().toString().trim();
        final String answer3 = answer3Edit.getText().toString().trim();
        // All three questions and all three answers must be filled in, or no request is made.
        if (TextUtils.isEmpty(question1Id) || TextUtils.isEmpty(question2Id) || TextUtils.isEmpty(question3Id)
            || TextUtils.isEmpty(answer1) || TextUtils.isEmpty(answer2) || TextUtils.isEmpty(answer3)) {
            showToast("设置错误，请检查！");
        } else {
            // Answers are free text and go through encodeUrl, while the ids, taken from the server
            // list, are appended as they are.
            final String params = "&token=" + TextUtil.encodeUrl(app.getUserToken()) +
                    "&pQue1=" + question1Id +
                    "&pQue2=" + question2Id +
                    "&pQue3=" + question3Id +
                    "&pAns1=" + TextUtil.encodeUrl(answer1) +
                    "&pAns2=" + TextUtil.encodeUrl(answer2) +
                    "&pAns3=" + TextUtil.encodeUrl(answer3);
            showLoading("提交绑定中...");



            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A blocking call on this worker thread. The response is handed to the handler
                    // as bindResultMsg rather than handled here.
                    String res = app.postRequest("getdatauser?action=UserBindQue",params);
                    hideLoading();
                    Message msg = handler.obtainMessage();
                    msg.what = bindResultMsg;
                    msg.obj = res;
                    handler.sendMessage(msg);
                }
            }).start();
        }
    }

    /**
     * 选择问题
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // When the dialog returns without data, data is null and this line throws. The catch
            // below then leaves every choice unchanged.
            String result = data.getStringExtra("sel");
            if (requestCode == app.getQuestion1RequestCode()) {
                if (resultCode == 1) {
                    // The returned title is mapped to its id by position, e.g. picking the third
                    // title yields questionIds.get(2). A title not in the list gives index -1,
                    // whose get throws and is swallowed, so nothing changes.
                    int index = questionTitles.indexOf(result);
                    String questionId = questionIds.get(index);
                    // A question already held by another slot is refused with a toast, and this
                    // slot keeps its previous choice, which keeps the three ids distinct.
                    if(question2Id.equals(questionId) || question3Id.equals(questionId)){
                        showToast("问题不能重复，请重新选择！");
                    }else{
                        question1View.setText(result);
                        question1Id = questionId;
                    }
                }
            } else if (requestCode == app.getQuestion2RequestCode()){
                // Same steps as the first slot, checked against slots one and three.
                if (resultCode == 1) {
                    int index = questionTitles.indexOf(result);
                    String questionId = questionIds.get(index);
                    if(question1Id.equals(questionId) || question3Id.equals(questionId)){
                        showToast("问题不能重复，请重新选择！");
                    }else{
                        question2View.setText(result);
                        question2Id = questionId;
                    }
                }
            } else if (requestCode == app.getQuestion3RequestCode()) {
                // Same steps again, checked against slots one and two.
                if (resultCode == 1) {
                    int index = questionTitles.indexOf(result);
                    String questionId = questionIds.get(index);
                    if(question1Id.equals(questionId) || question2Id.equals(questionId)){
                        showToast("问题不能重复，请重新选择！");
                    }else{
                        question3View.setText(result);
                        question3Id = questionId;
                    }
                }
            }
        }catch(Exception ex){

    }
    }


}
