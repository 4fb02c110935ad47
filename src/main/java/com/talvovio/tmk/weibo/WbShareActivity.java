/*
 * Takes share content from intent extras, downloads the preview image on a worker thread, and
 * gives a Weibo multi-part message to the SDK share handler back on the UI thread. The SDK's reply
 * comes in through onNewIntent and is turned into one of three callbacks. Each callback writes a
 * message text into the launching intent's "msg" extra, returns that intent with result code 1 and
 * closes the activity.
 */
package com.talvovio.tmk.weibo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;
import com.talvovio.tmk.R;

public class WbShareActivity extends Activity implements WbShareCallback {

	private String url, title, desc,urlImg;
	private WbShareHandler shareHandler;

	/**
	 * Blocks until the image has been fetched, with memory and disk caching, so it must not run on
	 * the UI thread; the shared ImageLoader has to be initialized before the first call.
	 */
	public static Bitmap loadBitmap(String url) {
		DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
		return ImageLoader.getInstance().loadImageSync(url, options);
	}

	private void shareWebpage(Bitmap image) {
		try {
			WebpageObject webpage = new WebpageObject();

			webpage.identify = Utility.generateGUID();

			webpage.title = "";
			webpage.description = desc;
			// The one 300 by 300 copy serves as both the link thumbnail and the attached image;
			// any exception while scaling, building or sending ends in the long toast below.
			Bitmap bitmap = Bitmap.createScaledBitmap(image, 300, 300, true);
			webpage.setThumbImage(bitmap);

			webpage.actionUrl = url;
			// The title becomes the link's default text and the text part, while the webpage's own
			// title stays empty.
			webpage.defaultText = title;

			ImageObject imageObject = new ImageObject();
			imageObject.setImageObject(bitmap);

			TextObject textObject = new TextObject();
			textObject.text =title;

			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
			weiboMessage.textObject = textObject;
			weiboMessage.imageObject = imageObject;
			weiboMessage.mediaObject = webpage;

			shareHandler.shareMessage(weiboMessage, false);
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wb_share);
		try {
			// The SDK is installed with the app credentials and requested permissions before the
			// share handler is created and registered.
			WbSdk.install(this,new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://www.sharesdk.cn",
					"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"));

			shareHandler = new WbShareHandler(this);
			shareHandler.registerApp();
			shareHandler.setProgressColor(0xff33b5e5);

			// If the launching intent has no extras, the failure is caught below and shown as a
			// toast.
			Bundle bundle = getIntent().getExtras();
			title = bundle.getString("title");
			desc = bundle.getString("desc");
			url = bundle.getString("url");
			urlImg = bundle.getString("urlImg");

			// The picture is downloaded off the UI thread, then shared on it.
			new Thread(new Runnable() {
				public void run() {
					final Bitmap image = loadBitmap(urlImg);
					runOnUiThread(new Runnable() {
						public void run() {
							shareWebpage(image);
						}
					});
				}
			}).start();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Passes Weibo's returned intent to the handler, which reports the outcome to this
		// activity through the callbacks below.
		shareHandler.doResultIntent(intent, this);
	}

	@Override
	public void onWbShareCancel() {
		Intent intent = getIntent();
		intent.putExtra("msg", "取消微博分享");
		// Cancel, failure and success all return code 1; only the "msg" text tells the caller
		// which one happened.
		setResult(1, intent);
		finish();
	}

	@Override
	public void onWbShareFail() {
		Intent intent = getIntent();
		intent.putExtra("msg", "微博分享失败");
		setResult(1, intent);
		finish();
	}

	@Override
	public void onWbShareSuccess() {
		Intent intent = getIntent();
		intent.putExtra("msg", "微博分享成功");
		setResult(1, intent);
		finish();
	}
}
