/*
 * Application subclass that holds process-wide state for the app: the signed-in user, a report
 * draft and the last search keyword, which onCreate loads from three SharedPreferences files and
 * the save methods write back, plus public flags and counters that screens set and read, activity
 * request codes and a static activity stack. onCreate chains a crash handler, sets up the social
 * SDK clients, loads the preferences and then starts ImageLoader. postRequest and requestUrl put
 * apiBaseUrl in front of relative paths, so they need onCreate to have run, and they always return
 * a JSON string: the body on HTTP 200, a Code 0 body for other statuses and a Code -1 body on any
 * exception. All three request helpers block the calling thread.
 */
package com.talvovio.tmk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talvovio.tmk.model.StateHolder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Stack;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class MyPublic extends Application {
public   int loginStyle = 0;
public   int wxResult = 0;
public	String  lastMessage ="";//最后一条提示
public StateHolder user = new StateHolder();//保存数据的类
public	IWXAPI wxApi;//微信接口
public	Tencent tencentApi;//QQ登录接口
/**
 * Neither bundle is set in onCreate, so each stays null until a caller assigns it.
 */
public 	Bundle dataBundle;//数据之间传递用保存数据的类
public 	Bundle extraBundle;//数据之间传递用保存数据的类
public static boolean debugEnabled = false;
public static String  cacheDir ="imageloade/Cache";//缓存目录
/**
 * Static, so it outlives any one Activity; it stays null until the first pushActivity call creates
 * it, and it holds a strong reference to each pushed Activity.
 */
private	static Stack<Activity> activityStack;// activity 堆栈对象
/**
 * Creates the stack lazily on the first push, so callers never have to set it up first.
 */
public	static void pushActivity(Activity activity)
	{
		  // 如果当前堆栈为空则进行初始化
        if (activityStack == null) {
            activityStack = new Stack<Activity>();
        }
        // 将当前activity推入堆栈
        activityStack.add(activity);
        
	}
	public int getCartCount() {
		return cartCount;
	}
	public int getFavoriteCount() {
		return favoriteCount;
	}
	public int getLoginRequestCode() {
		return loginRequestCode;
	}
	public int getDialogRequestCode() {
		return dialogRequestCode;
	}
	public int getAlipayAnswerRequestCode() {
		return alipayAnswerRequestCode;
	}
	public int getEditPwdRequestCode() {
		return editPwdRequestCode;
	}
	public int getBindEmailRequestCode() {
		return bindEmailRequestCode;
	}
	public int getEmailAnswerRequestCode() {
		return emailAnswerRequestCode;
	}
	public int getBindPhoneRequestCode() {
		return bindPhoneRequestCode;
	}
	public int getPhoneAnswerRequestCode() {
		return phoneAnswerRequestCode;
	}
	public int getBindQuestionRequestCode() {
		return bindQuestionRequestCode;
	}
	public int getDelQuestionRequestCode() {
		return delQuestionRequestCode;
	}

	public int getLoginBindPhoneRequestCode() {
		return loginBindPhoneRequestCode;
	}
	public int getBindAlipayRequestCode() {
		return bindAlipayRequestCode;
	}
	public int getHeadPicRequestCode() {
		return headPicRequestCode;
	}
	public int getNickRequestCode() {
		return nickRequestCode;
	}
	public int getQqRequestCode() {
		return qqRequestCode;
	}
	public int getBornRequestCode() {
		return bornRequestCode;
	}
	public int getSexRequestCode() {
		return sexRequestCode;
	}
	public int getQuestion1RequestCode() {
		return question1RequestCode;
	}
	public int getQuestion2RequestCode() {
		return question2RequestCode;
	}
	public int getQuestion3RequestCode() {
		return question3RequestCode;
	}
	public int getOrderNoRequestCode() {
		return orderNoRequestCode;
	}
	public int getReportRequestCode() {
		return reportRequestCode;
	}
	public int getShareSelectRequestCode() {
		return shareSelectRequestCode;
	}
	public int getWeiboShareRequestCode() {
		return weiboShareRequestCode;
	}
	public int getWithdrawRequestCode() {
		return withdrawRequestCode;
	}
	/**
	 * Returns false for a null or empty name without querying. Otherwise the PackageManager lookup
	 * decides, and GET_UNINSTALLED_PACKAGES also counts packages uninstalled with their data kept.
	 * Only NameNotFoundException maps to false; a null context throws.
	 */
	public static boolean isPackageInstalled(final Context context, final String pkgName)
	{
	    if (pkgName == null || "".equals(pkgName))
	    {
	        return false;
	    }
	    try
	    {
	        context.getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
	        return true;
	    }
	    catch (final PackageManager.NameNotFoundException e)
	    {
	        return false;
	    }
	}  private String  defaultBaseUrl  =  "https://m.shop-api.example/";//默认接口访问地址
    /**
     * Null until onCreate sets it; before that, a relative path becomes "null" plus the path,
     * which fails URL parsing and yields the Code -1 body.
     */
    private   String  apiBaseUrl;//默认传递基地址
 
    
    private 	String  userId; //用户信息
    private 	String   userName;
    private 	String   userToken;
    /**
     * Null until onCreate runs; a saveUser call before then updates the fields but persists
     * nothing, because the NullPointerException is swallowed.
     */
    private   SharedPreferences userPrefs;//用户保存对象 
    private   SharedPreferences reportPrefs;//举报保存对象
    private 	String  orderId;
    private 	String   imgLists;
    private 	String   imgListsThumb;
    private   SharedPreferences  searchPrefs; //搜索帮助对象
    private 	String   keyword;//搜索字段
	/**
	 * These public flags are written by one screen and read by another to decide whether to
	 * reload; nothing in this class resets them.
	 */
	public   boolean myPageReload = false ;
	/**
	 * Kept private behind getCartCount/setCartCount, unlike the reload flags.
	 */
	private   int cartCount  = 0  ;
	public   boolean cartReload = false ;
	private   int favoriteCount  = 0  ;
	public   boolean favoriteChanged = false ;
	public   boolean categoryReload = false ;
	public   String categoryTab = "0" ;
	public   boolean orderReload= false ;
	public   boolean sellerOrderReload = false ;
	public   String  sellerOrderKind  = "0"  ;
	public   String  sellerProductType = "0";
	public   boolean sellerProductReload = false ;
	public   String  orderKind = "0"  ;
	public   String  searchKeyword  = ""  ;
    public  int shareKind = 0 ;
    public  int userType = 0 ;
    /**
     * Request codes are static and all their values are distinct, so a result handler can tell
     * each flow apart; alipayAnswerRequestCode alone is public.
     */
    private  static  int loginRequestCode   = 1  ;
    private  static  int dialogRequestCode   = 2  ;
    
    public  static   int alipayAnswerRequestCode	= 200 ;
    private  static   int editPwdRequestCode  = 201 ;
    private  static   int bindEmailRequestCode  = 202 ;
    private  static   int emailAnswerRequestCode  = 203 ;
    private  static   int bindPhoneRequestCode  = 204 ;
    private  static   int phoneAnswerRequestCode  = 205 ;
    private  static   int bindQuestionRequestCode  = 206 ;
    private  static   int delQuestionRequestCode = 2061 ;
   
    
    private  static   int loginBindPhoneRequestCode   = 207 ;
    private  static   int bindAlipayRequestCode  = 2071 ;
    
    private  static   int headPicRequestCode   = 208 ;
    private  static   int nickRequestCode  = 2081 ;
    private  static   int qqRequestCode  = 2082 ;
    private  static   int bornRequestCode  = 2083 ;
    
    private  static   int sexRequestCode	 = 209 ;
    private  static   int question1RequestCode   = 210 ;
    private  static   int question2RequestCode  = 2101 ;
    private  static   int question3RequestCode = 21011 ;
    private  static   int withdrawRequestCode  = 1001 ;
    
    
    private  static   int orderNoRequestCode   = 211 ;
    private  static   int reportRequestCode   = 212 ;
    private  static   int shareSelectRequestCode   = 213 ;
    private  static   int weiboShareRequestCode  = 2131 ;
//监听代码
	private   Thread.UncaughtExceptionHandler previousHandler;
	/**
	 * The finally block still hands the crash on when Toast throws, for example on a thread that
	 * has no Looper; with no previous handler the crash goes no further.
	 */
	private   Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			 // Shows the crashing thread's name, then hands the crash on to the previous default
			 // handler, which reports it and ends the app.
			 try {
				 Toast.makeText(getApplicationContext(), thread.getName(), Toast.LENGTH_LONG).show();
			 } finally {
				 if (previousHandler != null) previousHandler.uncaughtException(thread, ex);
			 }
		}
	};
	@Override
	public void onCreate() {
		// -------设置捕获全局异常处理---------
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The old default is read before the new one is installed, so uncaughtHandler can chain to
		// it.
		Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
		 // SDK setup and preference loading have a try each, so an exception in an SDK step
		 // does not skip loading the stored user, report and search data.
		 try {
			// Base URL that postRequest and requestUrl put in front of relative paths;
			// getApiBaseUrl returns it.
			setApiBaseUrl("https://m.shop-api.example/app/"); //默认基地址   
		    wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		    wxApi.registerApp("YOUR_WECHAT_APP_ID");
		    	tencentApi = Tencent.createInstance("YOUR_QQ_APP_ID",getApplicationContext());
		    //微博初始化
		    AuthInfo authInfo = new AuthInfo(this,"YOUR_WEIBO_APP_KEY",
		    		"http://www.sharesdk.cn",
		    		"email,direct_messages_read,direct_messages_write,"
		           + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
		           + "follow_app_official_microblog," + "invitation_write");
           // An exception in any SDK step skips every later step in this block, leaving tencentApi
           // null if the WeChat setup throws.
           WbSdk.install(this,authInfo);
		 }
		 catch (Exception x)
		 {
		
		 }
		 try {
           //用户缓存
           userPrefs = getSharedPreferences("Tmk_User", MODE_PRIVATE);
         if (userPrefs != null) {
             // The "" defaults mean a first launch leaves these fields as empty strings rather
             // than null.
             setUserId(userPrefs.getString("userId", ""));
             setUserName(userPrefs.getString("userName", ""));
             setUserToken(userPrefs.getString("userToken", ""));
             }
         reportPrefs = getSharedPreferences("Tmk_Extend_Report", MODE_PRIVATE);
         if (reportPrefs != null) {
             setOrderId(reportPrefs.getString("orderId", ""));
             setImgLists(reportPrefs.getString("imgLists", ""));
             // The stored key is "imgListsTh", not the field name; saveReport writes the same key,
             // so the two must stay matched.
             setImgListsThumb(reportPrefs.getString("imgListsTh", ""));    
             }
         searchPrefs = getSharedPreferences("TMK_Search_History", MODE_PRIVATE);
         if (searchPrefs != null) {
             setKeyword(searchPrefs.getString("keyword", ""));
         }
         
		 }
		 catch (Exception x)
		 {
		
		 }
		
		// Runs after all setup, including when a try block failed silently.
		super.onCreate();
		// ImageLoader must be initialized before any screen loads images through its singleton;
		// the default configuration is used.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	/**
	 * @return the userToken
	 */
	public String getUserToken() {
		return userToken;
	}

	/**
	 * @return the orderId
	 */
	public String getOrderId() {
		return orderId;
	}
	/**
	 * @return the imgLists
	 */
	public String getImgLists() {
		return imgLists;
	}
	/**
	 * @return the imgListsThumb
	 */
	public String getImgListsThumb() {
		return imgListsThumb;
	}
	/**
	 * @return the keyword
	 */
	public String getKeyword() {
		return keyword;
	}
	@Override
	public void onTerminate() {// 程序终止的时候执行
		// killProcess ends the process once super.onTerminate returns.
		super.onTerminate();
		// 结束进程之前可以把你程序的注销或者退出代码放在这段代码之前
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	//发送JSON数据到接口POST方式
	public String postRequest(String url, String postData) {
		// The url is added to the base as given, with no separator check; for example, base
		// ".../app/" with "login" gives ".../app/login".
		String getUrl =getApiBaseUrl()+url;
		try {
			URL requestUrl = null;
			// Passing null managers makes the TLS context use the default key and trust managers
			// and a default random source.
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, null);
			SSLSocketFactory socketFactory = sc.getSocketFactory();
			requestUrl = new URL(getUrl);
			// The cast needs an https base; an http URL gives a plain HttpURLConnection, the cast
			// throws and the caller gets the Code -1 body.
			HttpsURLConnection https = (HttpsURLConnection) requestUrl
					.openConnection();
			https.setSSLSocketFactory(socketFactory);
			https.setConnectTimeout(15000);
			https.setReadTimeout(15000);
			https.setRequestMethod("POST");
			https.setRequestProperty("Connection", "Keep-Alive");
			https.setDoInput(true);
			https.setDoOutput(true);
			https.setUseCaches(false);
			OutputStream os = https.getOutputStream();
			// The body is encoded with the platform default charset, which is UTF-8 on Android; a
			// null postData throws here and yields Code -1.
			os.write(postData.getBytes());
			os.flush();
			os.close();
			// Opening the output stream has already connected, so this call changes nothing.
			https.connect();
			int code = https.getResponseCode();
			String result = "";
			// Only status 200 is read; any other status, 201 or 204 included, gets the Code 0
			// body.
			if (code == 200) {
				InputStream is = https.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int readlen = 0;
				while ((readlen = is.read(buf)) != -1) {
					baos.write(buf, 0, readlen);
				}
				is.close();
				baos.close();
				// The bytes are decoded with the platform default charset, matching how the body
				// was encoded.
				result = new String(baos.toByteArray());
			} else {
				result = "{\"Code\":0,\"Info\":\"\",\"InfoObj\":{},\"InfoList\":[]}";
			}
			return result;
		} catch (Exception e) {
			// Every exception in the try, not just a timeout, ends here, including bad URLs and
			// failed casts.
			return "{\"Code\":-1,\"Info\":\"请求超时，请重试！\",\"InfoObj\":{},\"InfoList\":[]}";
		}
	}
	//发送JSON数据到接口GET、POST方式
	
	public String requestUrl(String url, String postData,String methods) {
		 // The check runs outside the try, so a null url throws to the caller. Any url containing
		 // "http" anywhere is used as is, so a relative path such as "httpinfo" gets no base.
		 if(!url.contains("http"))
	     url =getApiBaseUrl()+url;
		try {
			URL requestUrl = null;
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, null);
			SSLSocketFactory socketFactory = sc.getSocketFactory();
			requestUrl = new URL(url);
			HttpsURLConnection https = (HttpsURLConnection) requestUrl
					.openConnection();
			https.setSSLSocketFactory(socketFactory);
			https.setConnectTimeout(15000);
			https.setReadTimeout(15000);
			// An unsupported method name throws ProtocolException, which returns the Code -1 body.
			https.setRequestMethod(methods);
			https.setRequestProperty("Connection", "Keep-Alive");
			https.setDoInput(true);
			// A GET sends no body; writing one would turn it into a POST.
			https.setDoOutput(!"GET".equals(methods));
			https.setUseCaches(false);
			// getDoOutput reflects the line above, so only non-GET methods write postData.
			if (https.getDoOutput()) {
				OutputStream os = https.getOutputStream();
				os.write(postData.getBytes());
				os.flush();
				os.close();
			}
			https.connect();
			int code = https.getResponseCode();
			String result = "";
			if (code == 200) {
				InputStream is = https.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buf = new byte[1024];
				int readlen = 0;
				
				while ((readlen = is.read(buf)) != -1) {
					baos.write(buf, 0, readlen);
				}
				is.close();
				baos.close();
				// Same handling as postRequest: bytes decoded with the default charset, and only
				// status 200 is read.
				result = new String(baos.toByteArray());
			} else {
				result = "{\"Code\":0,\"Info\":\"\",\"InfoObj\":{},\"InfoList\":[]}";
			}
			return result;
		} catch (Exception e) {
			return "{\"Code\":-1,\"Info\":\"请求超时，请重试！\",\"InfoObj\":{},\"InfoList\":[]}";
		}
	}
	public void setCartCount(int cartCount) {
		this.cartCount = cartCount;
	}
	
	

	/**
	 * FLAG_ACTIVITY_NEW_TASK is required because this starts an Activity from the Application
	 * context; EXCLUDE_FROM_RECENTS keeps it out of the recents list. A null bundle just means no
	 * extras.
	 */
	public void startActivityWithExtras(Class<?> target, Bundle bundle) {
        Intent intent = new Intent(this, target);
        if (bundle != null) {
        	intent.putExtras(bundle);
		}
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }
	public void  setApiBaseUrl(String   apiBaseUrl)
	{
	 
	 this.apiBaseUrl = apiBaseUrl ;
	 
 	  
	}
 
	
 	
	public void  setFavoriteCount(int   favoriteCount )
	{
	 
	 this.favoriteCount = favoriteCount ;
	 
 	  
	}
	
	//用户信息
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * In-memory fields change first, so even if the preferences write fails they hold the new
	 * values for this process. commit writes to disk synchronously on the calling thread.
	 */
	public void saveUser(String userId, String userName, String userToken) {
		try {
			this.setUserId(userId);
			this.setUserName(userName);
			this.setUserToken(userToken);
			SharedPreferences.Editor editor = userPrefs.edit();
			editor.putString("userId", userId);
			editor.putString("userName", userName);
			editor.putString("userToken", userToken);
			editor.commit();
		} catch (Exception e) {
		}
	}

		
	public void setUserName(String userName) {
		this.userName = userName;
	}
	//举报信息
	public void saveReport(String orderId,String imgLists,String imgListsThumb) {
		try {
			this.setOrderId(orderId);
			this.setImgLists(imgLists);
			this.setImgListsThumb(imgListsThumb);
			SharedPreferences.Editor editor = reportPrefs.edit();
			editor.putString("orderId", orderId);
			editor.putString("imgLists", imgLists);
			editor.putString("imgListsTh", imgListsThumb);
			editor.commit();
		} catch (Exception e) {
		}
	}
	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}
	
	//举报信息
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	public void setImgLists(String imgLists) {
		this.imgLists = imgLists;
	}
	public void setImgListsThumb(String imgListsThumb) {
		this.imgListsThumb = imgListsThumb;
	}
	//关键字历史
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	/**
	 * Stores one keyword only, so each call replaces the previous one rather than adding to a
	 * history.
	 */
	public void saveKeyword(String keyword) {
		try {
			this.setKeyword(keyword);
			SharedPreferences.Editor editor = searchPrefs.edit();
			editor.putString("keyword", keyword);
			editor.commit();
		} catch (Exception e) {
		}
	}
	public String getApiBaseUrl() {
		return apiBaseUrl;
	}
	public String getUserName() {
		return userName;
	}
	
		
		/**
		 * Uses url exactly as given, with no base prepended, and accepts both http and https. It
		 * sets a 5-second connect timeout but no read timeout.
		 */
		public String httpGet(String url) {
			// This default is also what a failure returns, so unlike the other helpers an
			// exception here gives Code 0, not Code -1.
			String result = "{\"Code\":0,\"Info\":\"\",\"InfoObj\":{},\"InfoList\":[]}";
			try {
				URL localURL = new URL(url);
				URLConnection connection = localURL.openConnection();
				HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
				httpURLConnection.setConnectTimeout(5000);
				httpURLConnection.setRequestMethod("GET");
				httpURLConnection.setRequestProperty("Content-type", "text/html");
				httpURLConnection.setRequestProperty("Accept-Charset","utf-8");
				httpURLConnection.setRequestProperty("contentType","utf-8");
				httpURLConnection.setDoInput(true);
				int responseCode = httpURLConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream inputStream = httpURLConnection.getInputStream();
					BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream, "utf-8"));
					StringBuffer temp = new StringBuffer();
					String line;
					// readLine drops line breaks, so a body of several lines comes back joined
					// with no newlines.
					while ((line = bufferedReader.readLine()) != null) {
						temp.append(line);
					}
					bufferedReader.close();
					inputStream.close();
					result = temp.toString();
				} else {
					result = "{\"Code\":0,\"Info\":\"\",\"InfoObj\":{},\"InfoList\":[]}";
				}
				return result;
			} catch (Exception e) {
				return result;
			}
		}
		 
}
