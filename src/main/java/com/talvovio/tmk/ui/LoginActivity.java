/*
 * Drives the login screen, covering account/password login and third-party login through WeChat,
 * QQ and Weibo. Password login validates the two fields, then runs LoginTask, which posts the form
 * in the background and, on success, saves the user and finishes with a result. Third-party paths
 * gather a Bundle of identity fields and pass it to loginOther. loginOther posts it on a worker
 * thread and returns the reply to the UI thread through handler message 4, which
 * handleLoginResponse reads. When the server asks for a phone binding, BindPhoneActivity runs, and
 * its result re-enters loginOther with the stored pendingBundle plus a code and check id.
 */
package com.talvovio.tmk.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.talvovio.tmk.MyPublic;
import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.base.BaseLoginListener;
import com.talvovio.tmk.codec.Logger;
import com.talvovio.tmk.codec.TextUtil;
import com.talvovio.tmk.ui.uc.BindPhoneActivity;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {    
   

    public LoginActivity() {
        
    };

  
     // ### EditText 密码显示/隐藏方法
    private ImageView pwdEyeIcon;//密码显示/隐藏图标
    /**
     * Toggles between the two input types this method sets, keeping the eye icon in step. A field
     * whose type matches neither case is left unchanged.
     */
    protected void togglePwdVisible(){       
      switch (pwdEdit.getInputType()){
            // 0x81 equals TYPE_CLASS_TEXT (1) | TYPE_TEXT_VARIATION_PASSWORD (0x80), the hidden
            // type set in the other branch, so this case shows the text.
            case 0x81:
                pwdEdit.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                pwdEyeIcon.setImageResource(R.mipmap.ico_login_eye_h);
                break;
            // 0x90 is the value of TYPE_TEXT_VARIATION_VISIBLE_PASSWORD set above, so this case
            // hides the text again.
            case 0x90:
                pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                pwdEyeIcon.setImageResource(R.mipmap.ico_login_eye);
                break;
           default:
                break;
       }
        
    }
    // ### Activity UI
    private EditText accountEdit;
    private EditText pwdEdit;
    
        
    // ### StateActivity

    private LoginTask loginTask = null;    
    final int stateNormal=1;
    final int stateBusy=2;
    final int stateError=3;
    final int stateDone=4;
        
        
    // ### 内置方法

    protected void attemptLogin(){      
        // Checks the fields in order (account empty, password empty, password length) and stops at
        // the first failure, marking that field and focusing it. Only when all three checks pass
        // does it start a LoginTask. Any exception is logged, not shown.
        try{
            // Clears errors left by an earlier attempt, so a field shows a marker only if it fails
            // this time.
            accountEdit.setError(null); //设置为空就可以清除状态
            pwdEdit.setError(null);
            String account = accountEdit.getText().toString().trim();
            String password = pwdEdit.getText().toString().trim();
            if(TextUtils.isEmpty(account)){// 验证账号
                accountEdit.setError("请输入账号！");
                accountEdit.requestFocus();
            }else if(TextUtils.isEmpty(password)){// 验证密码
                pwdEdit.setError("请输入密码！");
                pwdEdit.requestFocus();
            }else if(isValidPassword(password)==false){
                pwdEdit.setError("密码长度6-16位！");
                pwdEdit.requestFocus();
            }else{
                // The reference is kept in loginTask until onLoginResult or onCancelled sets it
                // back to null.
                loginTask = new LoginTask(account, password,this);
                loginTask.execute((Void) null);
                return;
            }     
        }catch(Exception ex){
            Logger.error(tag,ex.toString());
        }
    }
    /**
     * Inclusive bounds: 6 and 16 characters pass, 5 and 17 fail.
     */
    private boolean isValidPassword(String password){ //密码长度6-16位
        return password.length() >= 6 && password.length()<=16; 
    };
    
    /**
     * Runs the network call in doInBackground through doLogin. onPreExecute shows the loading
     * view, and onPostExecute hands the result to onLoginResult on the UI thread.
     */
    public class LoginTask extends AsyncTask<Void, Object, Boolean>{
        private Context context;
        private String userId;
        private String userName;
        private String userToken;
        /**
         * Holds the server's Info text or an exception text, and onLoginResult shows it on
         * failure.
         */
        private String message="";
        private final String account;
        private final String password;
        
        LoginTask(String account, String password,Context context) {
            this.account = account;
            this.password = password;
            this.context = context;
        }
        /**
         * Returns true only when the reply's Code is 1. The user fields are filled only in that
         * case, and they are read later by onLoginResult.
         */
        protected Boolean doLogin(Void... params) {
            int code = 0;
            try {
                StringBuffer sb = new StringBuffer();
                  // Both values are URL-encoded, so characters such as '&' or '=' in a password
                  // cannot split the form fields.
                  sb.append("pUserName=").append(TextUtil.encodeUrl(account)).append("&").append("pUserPass=").append(TextUtil.encodeUrl(password));
                String submitData = sb.toString();
                String url="getdata?action=LoginIn&";
                String json = app.postRequest(url, submitData);
                try {
                    JSONObject resultJson = new JSONObject(json);//转换成Json格式
                    code = resultJson.getInt("Code");

                    // Info is read before Code is tested, so message holds the server's
                    // explanation on failure too.
                    message = resultJson.getString("Info");
                    if(code==1){
                        JSONObject usrJson = new JSONObject(resultJson.getString("InfoObj"));
                        userId = usrJson.getString("UserId");
                        userName = usrJson.getString("UserName");
                        userToken = usrJson.getString("UserToken");
                       
                    }
                }catch(Exception e) {
                    // Every parsing failure, including a missing key, is rewrapped so that the
                    // single outer catch turns it into a message and a false result.
                    throw new InterruptedException(e.toString());
                }
            } catch (InterruptedException ex) {
                message = ex.toString();
                return false;
            }
            return code==1;
        }
        /**
         * Runs on the UI thread. On success it records the user, sets the result to 1 and closes
         * the screen. On failure it shows message under one of the two fields.
         */
        protected void onLoginResult(Boolean success){
            loginTask = null;
            hideLoading();
            
            if (success) {
                MyPublic.debugEnabled=false;
                app.saveUser(userId, userName, userToken);
                Intent intent = getIntent();
                setResult(1, intent);
                finish();
                
            } else {
                // Messages containing the word for password go under the password field, and all
                // others go under the account field.
                if(message.contains("密码")){
                    pwdEdit.setError(message);
                    pwdEdit.requestFocus();
                }else{
                    accountEdit.setError(message);
                    accountEdit.requestFocus();
                }               
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return doLogin(params);
        }
        @Override
        protected void onCancelled() {
            // Clears the reference so that a cancelled task is not treated as still running.
            loginTask = null;
        }        
        @Override
        protected void onPreExecute() {//在执行实际的后台操作前被UI 线程调用
            showLoading("正在登录中...");
        }
        @Override
        protected void onPostExecute(Boolean success) {//当doInBackground完成后，系统会自动调用onPostExecute方法
            onLoginResult(success);
        }

    }
    
    
    // ### 外部第三方登录的方法

    protected void onThirdLoginClick(View v){      
        try{
            // Chooses the provider from the clicked view's id. Each branch sets isWeiboLogin,
            // which onActivityResult later uses to route Weibo callbacks.
            switch (v.getId()){
                case R.id.imgLogin_Wx://微信
                    // Stops early with a toast when WeChat is not installed, so no request is
                    // sent.
                    if(!app.wxApi.isWXAppInstalled()){
                        showToast("您还未安装微信！");
                        return;
                    }
                    isWeiboLogin=false;
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    // The package name goes out as the request state. The WeChat reply is picked
                    // up in onResume through app.dataBundle.
                    req.state = this.getPackageName();
                    app.wxApi.sendReq(req);
                    break;
                case R.id.imgLogin_Qq://QQ
                    isWeiboLogin=false;
                    // A valid session is logged out first, so both branches lead to a fresh login
                    // that reaches qqLoginListener.
                    if (!app.tencentApi.isSessionValid()) {
                        app.tencentApi.login(this, "all", qqLoginListener);
                    }else {
                        app.tencentApi.logout(this);
                        app.tencentApi.login(this, "all", qqLoginListener);
                    }
                    break;
                case R.id.imgLogin_Wb://微博
                    // Set before authorize so that the SSO result in onActivityResult is passed to
                    // ssoHandler.
                    isWeiboLogin=true;
                    ssoHandler.authorize(new WeiboLoginListener());
                    break;

            }
        }catch(Exception ex){
            Logger.error(tag,ex.toString());
        }
    }
   
    private Oauth2AccessToken weiboToken;
    private UserInfo qqUserInfoClient;
    /**
     * Holds the last Bundle sent to loginOther, so a login repeated after phone binding can resend
     * the same identity.
     */
    private Bundle pendingBundle;
    private boolean isWeiboLogin=false;
    private IUiListener qqLoginListener;
    private IUiListener qqUserInfoListener;
    private SsoHandler ssoHandler;

    /**
     * Posts third-party identity data to the server. An empty pCode gives the first attempt, and a
     * non-empty one gives the retry after phone binding. The reply is delivered to handler as
     * message 4 and never handled on this thread.
     */
    private void loginOther(final Bundle bd, String pCode, String pCheckId){
        pendingBundle=bd;//绑定手机后重新登录时使用
        showLoading("正在登录...");
        try {
            // For example, pCode "" selects LoginOther, and pCode "123456" selects
            // LoginOtherRandCheck.
            final String url = "getdata?action=" + (TextUtils.isEmpty(pCode) ? "LoginOther" : "LoginOtherRandCheck");
            String uid = bd.getString("udi");
            String openid = bd.getString("openid");
            String accessToken = bd.getString("access_token");
            String nickname = bd.getString("nickname");
            String picurl = bd.getString("headimgurl");
            String unionid = bd.getString("unionid");

            // Bundle values are URL-encoded. The pCode and pCheckId pairs are added only when they
            // are non-empty.
            final String submitData = new StringBuilder()
                    .append("&uid=").append(TextUtil.encodeUrl(uid))
                    .append("&openid=").append(TextUtil.encodeUrl(openid))//openid
                    .append("&unionid=").append(TextUtil.encodeUrl(unionid))//unionid
                    .append("&token=").append(TextUtil.encodeUrl(accessToken))
                    .append("&picurl=").append(TextUtil.encodeUrl(picurl))
                    .append("&nickname=").append(TextUtil.encodeUrl(nickname))
                    .append("&style=").append(app.loginStyle)//登录方式
                    .append(TextUtils.isEmpty(pCode) ? "" : ("&pCode=" + pCode))
                    .append(TextUtils.isEmpty(pCheckId) ? "" : ("&pCheckId=" + pCheckId))
                    .toString();
            // The request runs off the UI thread, and only the Message crosses back, because
            // handleLoginResponse touches views.
            Thread t = new Thread(new Runnable(){
                @Override
                public void run() {
                    String json = app.postRequest(url, submitData);
                    Message message = handler.obtainMessage();
                    message.what = 4;
                    // handleLoginResponse splits on '|' and keeps element 0. For "{...}|&uid=..."
                    // that element is the server JSON.
                    message.obj = json + "|" + submitData;//返回结果与提交数据以|分隔
                    handler.sendMessage(message);
                }
            });
            t.start();
        }catch(Exception e) {
            // Failures while building the request skip the thread and report through message 3,
            // which shows the text as a toast.
            hideLoading();
            Message message = handler.obtainMessage();
            message.what = 3;
            message.obj = "登录出错了！";
            handler.sendMessage(message);
            Logger.error(tag,e.toString());
        }
    }
    // ### 程序回调处理

    public void onQqTokenReceived(JSONObject qqToken) {
        // Builds the identity Bundle from the QQ token reply and sets login style 1. It requests
        // the QQ profile only when access_token, expires_in and openid are all non-empty, and that
        // profile callback is what continues to loginOther.
        try {
            showLoading("正在登录...");
            String accessToken = qqToken.getString("access_token");
            String expireTime = qqToken.getString("expires_in");
            String openId = qqToken.getString("openid");

            Bundle bd = new Bundle();
            bd.putString("udi", "");
            bd.putString("openid", openId);
            bd.putString("access_token", accessToken);
            bd.putString("refresh_token","");
            bd.putString("unionid","");
            // The same Bundle is kept in app.extraBundle. The QQ user info callback adds
            // nickname, headimgurl and sex to it before calling loginOther.
            app.extraBundle = bd;
            app.loginStyle = 1;//QQ登录
            // The token and openid are loaded into tencentApi before UserInfo is built, because
            // UserInfo takes its token from tencentApi.getQQToken().
            if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(expireTime) && !TextUtils.isEmpty(openId)) {
                app.tencentApi.setAccessToken(accessToken, expireTime);
                app.tencentApi.setOpenId(openId);
                qqUserInfoClient = new UserInfo(this, app.tencentApi.getQQToken());
                qqUserInfoClient.getUserInfo(qqUserInfoListener);
            }
        }catch (Exception e){
            hideLoading();
        }
    }

 

    /*********************
     *********************
     * Activity 相关的方法
     *********************
     *********************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Creates ssoHandler, views, handler and both QQ listeners. All of them must exist before
        // any click or callback can use them.
        super.onCreate(savedInstanceState);
        setStatusBar(1);
        setContentView(R.layout.activity_login);
        ssoHandler = new SsoHandler(this);

        bindViews();
        // 处理多线程通讯

        handler = new Handler() {
            // Runs on the main thread. Message 2 carries a Weibo Bundle in its data, message 3
            // carries error text in obj, and message 4 carries the server reply plus form data in
            // obj.
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case 2://第三方登录
                        hideLoading();
                        Bundle d = msg.getData();
                        // Empty pCode and pCheckId make this a first third-party attempt, not a
                        // bind-phone retry.
                        loginOther(d, "", "");
                        break;
                    case 3://error
                        hideLoading();
                        String error = msg.obj.toString();
                        showToast(error);
                        break;
                    case 4://登录结果
                        String response = msg.obj.toString();
                        handleLoginResponse(response);       
                        break;
                }

            }
        };
        // QQ登录回调
        qqLoginListener=new BaseLoginListener(this) {
            @Override
            protected void handleLoginResult(JSONObject jobj) {
                // Forwards the token JSON from the QQ login to onQqTokenReceived.
                onQqTokenReceived(jobj);
            }
        };
        // QQ用户信息回调
        qqUserInfoListener=new BaseLoginListener(this) {
            @Override
            protected void handleLoginResult(JSONObject jobj) {
				// Hides the loading view shown by onQqTokenReceived before loginOther shows its
				// own.
				LoginActivity.this.hideLoading();
                // 用户信息查询回调
                try{
                    int ret = jobj.getInt("ret");
                    String nick_name = jobj.getString("nickname");
                    String figureurl = jobj.getString("figureurl_1");//头像
                    String gender = jobj.getString("gender");
                    // Adds the profile fields to the same Bundle that onQqTokenReceived stored in
                    // app.extraBundle, then sends that Bundle.
                    LoginActivity.this.app.extraBundle.putString("nickname", nick_name);
                    LoginActivity.this.app.extraBundle.putString("headimgurl", figureurl);
                    LoginActivity.this.app.extraBundle.putString("sex", gender);
                    loginOther(LoginActivity.this.app.extraBundle, "", "");
                } catch (Exception e){
                    // Any missing key in the profile reply ends the QQ flow with this toast, and
                    // loginOther is not called.
                    LoginActivity.this.showToast("获取QQ用户信息失败");
                }
                
            }
        };
    }
    

    /**
     * Looks up the views and wires their listeners. A failure partway is only logged, so the
     * listeners after the failing lookup stay unset.
     */
    private void bindViews(){
        try{
            ImageView imgBack = ((ImageView)findViewById(R.id.imgSetup_Back));//返回键  
            imgBack.setOnClickListener(new View.OnClickListener(){//设置按钮事件监听

                @Override
                public void onClick(View v) {
                    goToMain();
                }
            });
            accountEdit = (EditText) findViewById(R.id.txtAccount);
            // Prefills the account with the stored user name, if there is one.
            if(TextUtils.isEmpty(app.getUserName())==false){
                accountEdit.setText(app.getUserName());
            }
          
            pwdEdit = (EditText) findViewById(R.id.txtPwd);
            pwdEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                    // Lets the keyboard's Done action or the btnLogin action id submit the form,
                    // the same as the login button. Returning true consumes the event.
                    if (id == R.id.btnLogin || id == EditorInfo.IME_ACTION_DONE) {
                        attemptLogin();
                        return true;
                    }
                    return false;
                }
            });
            
            
           //### EditText 密码显示/隐藏图标
            
             pwdEyeIcon = (ImageView) findViewById(R.id.imgLogin_pwd_eye);
            pwdEyeIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    togglePwdVisible();

                }
            });
          
            ((TextView)findViewById(R.id.txtGetPwd)).setOnClickListener(new View.OnClickListener(){//设置按钮事件监听
                @Override
                public void onClick(View v) {
                    openActivity(GetPwdActivity.class);
                }
            });
            ((TextView)findViewById(R.id.txtReg)).setOnClickListener(new View.OnClickListener(){//设置按钮事件监听
                @Override
                public void onClick(View v) {
                    openActivity(RegisterActivity.class);
                }
            });
            ((Button) findViewById(R.id.btnLogin)).setOnClickListener(new View.OnClickListener() {//设置按钮事件监听
                @Override
                public void onClick(View v) {
                    attemptLogin();
                }
            });
            ((ImageView)findViewById(R.id.imgLogin_Wx)).setOnClickListener(new View.OnClickListener(){//设置按钮事件监听
                @Override
                public void onClick(View v) {
                    onThirdLoginClick(v);
                }
            });
            ((ImageView)findViewById(R.id.imgLogin_Qq)).setOnClickListener(new View.OnClickListener(){//设置按钮事件监听
                @Override
                public void onClick(View v) {
                    onThirdLoginClick(v);
                }
            });
            ((ImageView)findViewById(R.id.imgLogin_Wb)).setOnClickListener(new View.OnClickListener(){//设置按钮事件监听
                @Override
                public void onClick(View v) {
                    onThirdLoginClick(v);
                }
            });
        }catch (Exception e){
            Logger.error(tag,e.toString());
        }
    }
    
    /**
     * Clears MyPublic.debugEnabled, opens MainActivity and closes this screen. Both the back icon
     * and the back key use it.
     */
    private void goToMain(){
        try{
            MyPublic.debugEnabled=false;
            openActivity(MainActivity.class);
            this.finish();
        }catch(Exception e) { 
            showToast(e.toString()); 
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res=false;
        // Consumes the back key so the default back handling does not run, and leaves through
        // goToMain.
        if(keyCode== KeyEvent.KEYCODE_BACK) { 
            goToMain();
            
            res=true;
        } else { 
            res=super.onKeyDown(keyCode, event); 
        }
        return res;
    };
        
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){//第三方登录与绑定手机的返回
        try{
            // These two request codes are passed to the Tencent SDK, which reports to
            // qqLoginListener.
            if (requestCode == 11101 || requestCode == 10102){//QQ登录返回
                Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener);
            }else if(requestCode == app.getLoginBindPhoneRequestCode()){//绑定手机
                if(resultCode==1){
                    String pCode=data.getStringExtra("code");
                    String pCheckId=data.getStringExtra("checkId");
                    loginOther(pendingBundle, pCode, pCheckId);
                }    
            }else{
                // Any other request code goes to the Weibo SSO handler, but only when Weibo was
                // the last provider clicked.
                if(isWeiboLogin && ssoHandler!=null){  //微博授权回调
                    ssoHandler.authorizeCallBack(requestCode,resultCode, data);
                }
            }
        }catch(Exception e){
            showToast("返回处理出错了"); Logger.error(tag,e.toString());
        }

    }
    

    /**
     * Reads the string from message 4. Code 1 saves the user and finishes. An Info text mentioning
     * phone binding opens BindPhoneActivity, and any other text is shown as a toast.
     */
    private void handleLoginResponse(String json){
        hideLoading();
        try{
            String jsonParam=json.split("\\|")[0];//取|前的服务器返回结果
            JSONObject responseJson = new JSONObject(jsonParam);
            int code=responseJson.getInt("Code");
            String info=responseJson.getString("Info");
            if(code==1){
                MyPublic.debugEnabled=false;
                JSONObject usrJson = new JSONObject(responseJson.getString("InfoObj"));
                String userid = usrJson.getString("UserId");
                String username = usrJson.getString("UserName");
                String usertoken = usrJson.getString("UserToken");
                //保存数据
                app.saveUser(userid, username, usertoken);

                Intent intent = getIntent();
                // Unlike onLoginResult, which passes 1, this path uses app.getLoginRequestCode()
                // as the result code.
                setResult(app.getLoginRequestCode(), intent);
                finish();
            }else if(info.contains("绑定手机")) {//需要绑定手机
                Intent intent = new Intent(this, BindPhoneActivity.class);
                intent.putExtra("isLogin","1");
                try {
                    startActivityForResult(intent, app.getLoginBindPhoneRequestCode());//绑定手机
                } catch (Exception e) {
                    showToast("登录出错了！");
                }
            }else{
                showToast(info);
            }
        }catch(Exception e) { showToast("读取登录信息出错了！"); }
    }


    /*****************************************************
     * ************* 第三方登录微博的回调处理 ***********
     *****************************************************/

   
    //微博登录
    private class WeiboLoginListener implements WbAuthListener {
        /**
         * Called when the user backs out of Weibo authorization. It only shows a toast.
         */
        @Override
        public void cancel() {
            showToast("微博授权已取消");
        }

        @Override
        public void onFailure(WbConnectErrorMessage errorMessage) {
            showToast("微博授权失败！");
        }

        @Override
        public void onSuccess(final Oauth2AccessToken token) {
            // Moves to the UI thread before using weiboToken and the loading view.
            LoginActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    weiboToken = token;
                    // An invalid session ends the flow quietly, with no toast and no loading view.
                    if (weiboToken.isSessionValid()) {
                        // 保存 Token 到 SharedPreferences
                        AccessTokenKeeper.writeAccessToken(LoginActivity.this, weiboToken);
                        showLoading("正在登录...");
                        String uid = weiboToken.getUid();
                        String accessToken = weiboToken.getToken();
                        final String refreshToken = weiboToken.getRefreshToken();
                        app.loginStyle = 2;//微博登录
                        final String token = TextUtil.encodeUrl(accessToken);

                        // Fetches the Weibo profile with the token and uid off the UI thread.
                        // Results go back through handler, never straight to views.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String url = "https://api.weibo.com/2/users/show.json?access_token=" + token + "&uid=" + uid;
                                String json = app.httpGet(url);
                                try {
                                    JSONObject resultJson = new JSONObject(json);
                                    String id_str = resultJson.getString("idstr");
                                    String nick_name = resultJson.getString("name");
                                    String avatar_large = resultJson.getString("avatar_hd");
                                    Bundle bd = new Bundle();
                                    bd.putString("udi", uid);
                                    bd.putString("openid", "");
                                    bd.putString("access_token", accessToken);
                                    bd.putString("refresh_token", refreshToken);
                                    bd.putString("unionid", "");
                                    bd.putString("nickname", nick_name);
                                    bd.putString("headimgurl", avatar_large);
                                    bd.putString("sex", "");
                                    // Message 2 carries the Bundle in its data, and handler passes
                                    // it to loginOther.
                                    Message msg = handler.obtainMessage();
                                    msg.what = 2;//第三方登录
                                    msg.setData(bd);
                                    handler.sendMessage(msg);

                                } catch (Exception e) {
                                    // Any failure to parse the profile, such as a missing idstr,
                                    // name or avatar_hd, is reported as message 3.
                                    Message msg = handler.obtainMessage();
                                    msg.what = 3;//error
                                    msg.obj = "获取微博用户信息失败";
                                    handler.sendMessage(msg);
                                }

                            }
                        });
                        t.start();

                    }

                }
            });



        }
    }
    
    @Override
    protected void onResume() {
        try{
            // Picks up a finished WeChat login from app.dataBundle and clears it before calling
            // loginOther, so a later resume does not log in again.
            Bundle b = app.dataBundle;
            if(b!=null){ 
                //微信登录回调后直接登录
                app.dataBundle=null;
                loginOther(b, "", "");
            }else if(app.wxResult==3){ 
                //微信登录已取消
                app.wxResult=-1;
                showToast("您已取消微信登录！");
            }       
        }catch(Exception e) { 
            Logger.error(tag,e.toString());
        }
        // The superclass call comes after the login checks, so it runs even when they throw,
        // because the exception is caught above.
        super.onResume();
    }






}
