/*
 * Handles WeChat SDK replies for login and sharing, and reports each outcome through fields on the
 * shared MyPublic application object: wxResult gets a status code, lastMessage a text and, after a
 * login, dataBundle the user's details. A successful login takes three hops. onResp passes the
 * authorization code to requestAccessToken, whose worker thread exchanges it for tokens and posts
 * them to the main-thread handler. The handler then calls fetchUserInfo, which loads the profile
 * on a second worker thread. Most other outcomes set their code and close the activity at once.
 */
package com.talvovio.tmk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.talvovio.tmk.MyPublic;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private MyPublic app;
	private Handler handler;
	/**
	 * Message type that carries the token bundle from the token thread to the handler.
	 */
	final int loginMessageCode = 1;
	
	// 根据 CODE 获取 Token 和 openid
	private void requestAccessToken(String code){
		try{
			final String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=YOUR_WECHAT_APP_ID"+
						"&secret=YOUR_WX_APP_SECRET&code="+code+"&grant_type=authorization_code";
	    	
			new Thread(new Runnable(){
	    		public void run() {
	    			// A reply without openid, access_token or refresh_token makes getString throw,
	    			// which records a failed login (code 3); unionid is optional and becomes an
	    			// empty string when absent.
	    			final String tokenJson = app.requestUrl(url, "", "GET");
	    			try {
						JSONObject obj = new JSONObject(tokenJson);
						
						String openid = obj.getString("openid").toString().trim();
						String access_token = obj.getString("access_token").toString().trim();
						String refresh_token = obj.getString("refresh_token").toString().trim();
						String unionid = obj.optString("unionid").toString().trim();
						
						//返回到主线程
						Message message = handler.obtainMessage();
						message.what = loginMessageCode;
						
						//携带数据
						Bundle data = new Bundle();
						data.putString("openid", openid);
						data.putString("access_token", access_token);
						data.putString("refresh_token", refresh_token);
						data.putString("unionid", unionid);
						message.setData(data);
						
						handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
						app.wxResult = 3;
						app.lastMessage = "登录失败";
						finish();
					}
	    		}
	    	}).start();
		}
		catch(Exception e){
			Toast.makeText(getApplicationContext(), "读取微信信息出错了！", Toast.LENGTH_LONG).show();
		}	
	}
	
	//获取用户信息
	private void fetchUserInfo(final Bundle data){
		try{
			final String openid = data.getString("openid");
			final String access_token = data.getString("access_token");
			final String refresh_token = data.getString("refresh_token");  
			
			//获取用户信息
			final String url = "https://api.weixin.qq.com/sns/userinfo?access_token="+
		        			   access_token +"&openid="+ openid;
			
			new Thread(new Runnable(){
	    		public void run() {
	    			final String infoJson = app.requestUrl(url,"","GET");
	    			try {
						//获取用户信息
						JSONObject obj = new JSONObject(infoJson);
						// nickname, headimgurl and sex are required, unlike unionid; if any one is
						// missing, the login-failure path is taken.
						String nickname = obj.getString("nickname").toString().trim();
						String headimgurl = obj.getString("headimgurl").toString().trim();
						String sex = obj.getString("sex").toString().trim();
						String unionid = obj.optString("unionid").toString().trim();
						
						Bundle newBundle = new Bundle();
						newBundle.putString("udi", "");
						newBundle.putString("openid", openid);
						newBundle.putString("access_token", access_token);
						newBundle.putString("refresh_token", refresh_token);
						newBundle.putString("nickname", nickname);
						newBundle.putString("headimgurl", headimgurl); 
						newBundle.putString("sex", sex);
						newBundle.putString("unionid", unionid);
						
						// On success the profile and tokens go to the application's dataBundle,
						// the result code becomes 1, and the activity closes from this worker
						// thread.
						app.dataBundle = newBundle;
						//返回登录成功
						app.loginStyle = 0;
						app.wxResult  = 1;
						app.lastMessage = "登录成功";
						finish();
					} catch (JSONException e) {
						e.printStackTrace();
						app.wxResult = 3;
						app.lastMessage = "登录失败";
						finish();
					}
	    		}
	    	}).start();
		}
		catch(Exception e){
			Toast.makeText(getApplicationContext(), "获取微信用户信息出错了！", Toast.LENGTH_LONG).show();
		}	
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        app = (MyPublic)getApplication();
        
        try{
        	// The API object is kept on the application so that onNewIntent can reuse it; failures
        	// here are only logged.
        	app.wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        	app.wxApi.registerApp("YOUR_WECHAT_APP_ID");
        	app.wxApi.handleIntent(getIntent(), this);
        }
		catch (Exception e){
    		e.printStackTrace();
    	}	
        
        //获取用户信息
        handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case loginMessageCode:
					//处理返回过来的openid
					Bundle bundle = msg.getData();
					fetchUserInfo(bundle);
					break;
				}
			}
        };
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // setIntent makes getIntent return the newest intent, which is then handed to the SDK for
        // dispatch to onReq or onResp.
        setIntent(intent);
        app.wxApi.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()){
        default:
            break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		try{
			switch (resp.errCode)
			{
				// Result codes: 6 unsupported, 5 authorization denied, 4 share cancelled, 3 login
				// failed or cancelled, 2 share succeeded, 1 login succeeded (set in
				// fetchUserInfo), 0 any other error code.
				case BaseResp.ErrCode.ERR_UNSUPPORT:
					app.wxResult = 6;
					app.lastMessage = "发送错误";
					finish();
					break;
				case BaseResp.ErrCode.ERR_AUTH_DENIED:
					app.wxResult = 5;
					app.lastMessage = "授权被拒绝";
					finish();
					break;
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					//用户点击取消
					if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
						app.wxResult = 4;
						app.lastMessage = "分享失败";
					} else {
						app.wxResult = 3;
						app.lastMessage = "登录失败";
					}
					finish();
					break;
				case BaseResp.ErrCode.ERR_OK:
					// For an ERR_OK reply of any other type, nothing is recorded and the activity
					// stays open.
					switch (resp.getType()) 
					{
						case ConstantsAPI.COMMAND_SENDAUTH:
							// Login success is not recorded here; the token and profile requests
							// finish the activity later.
							requestAccessToken(((SendAuth.Resp) resp).code);
							break;
						case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
							app.wxResult = 2;
							app.lastMessage = "微信分享成功";
							finish();
							break;
					}
					break;
				default:
					app.wxResult = 0;
					app.lastMessage = "未返回";
					finish();
					break;
			}
		}
		catch(Exception e){
			Toast.makeText(getApplicationContext(), "微信返回出错了！", Toast.LENGTH_LONG).show();
		}	
	}
}
