/*
 * Runs a seller form for publishing a product. The seller picks a category and pastes a product
 * link, and the page fetches that product's title, price and pictures from the server, then shows
 * the pictures in a swipeable banner. Every server call goes through NetTask, whose requestState
 * number decides how the JSON reply is applied to the views. Depending on the selected push style,
 * the bottom button either passes the collected fields to a follow-up setup screen or posts an
 * AddPro request directly. Sub-screens are launched with request codes 1 to 4, and
 * onActivityResult routes their results back, which may close the page, pass a result upward or
 * reset the form.
 */
package com.talvovio.tmk.ui.seller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.talvovio.tmk.R;
import com.talvovio.tmk.base.BaseActivity;
import com.talvovio.tmk.custom.FullImageView;
import com.talvovio.tmk.codec.Logger;
import com.talvovio.tmk.codec.TextUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class IssueProductActivity extends BaseActivity {
	/**
	 * Holds the last NetTask started and is set to null when a task finishes or is cancelled.
	 * initViews can start the category and saved-link requests back to back, so it then holds only
	 * the second.
	 */
	private NetTask currentTask;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	private Bundle extras;
	private ViewPager bannerPager;
	private TextView bannerReplaceView;
	private TextView classView;
	private TextView descView;
	private TextView titleView;
	private TextView priceView;
	private ImageView defaultImage;
	private EditText urlEdit;
	private EditText rewardEdit;
	private EditText countEdit;
	private EditText searchKwEdit;
	private Button nextButton;
	private ConstraintLayout style0Layout;
	private ConstraintLayout style1Layout;
	private ConstraintLayout style2Layout;
	private ConstraintLayout currentStyleLayout;
	private ConstraintLayout pushNumLayout;
	private ConstraintLayout searchKwLayout;
	private ConstraintLayout sStyle0Layout;
	private ConstraintLayout sStyle1Layout;
	private ConstraintLayout sStyle2Layout;
	private ConstraintLayout sStyleBgLayout;
	private ImageView sStyle0Image;
	private ImageView sStyle1Image;
	private ImageView sStyle2Image;
	private ImageView currentSStyleImage;
	private List<FullImageView> bannerImages;
	private List<String> picUrlList;
	private List<View> dotViews;
	private List<View> visibleDotViews;
	private View dot0;
	private View dot1;
	private View dot2;
	private View dot3;
	private View dot4;
	private View dot5;
	private View dot6;
	private View dot7;
	private View dot8;
	private View dot9;
	private View dot10;
	private NestedScrollView scrollView;
	/**
	 * Picture lists from the last GetProductPics reply, which openPicSelector hands to the picture
	 * selector.
	 */
	private String titlePicUrls;
	private String descPicUrls;
	/**
	 * Time of the last non-empty edit of the link field, which UrlFetchDelay reads to tell whether
	 * typing has paused.
	 */
	private long lastInputTime;
	
	private final int styleDefault=1;
	private final int styleSecond=2;
	private final int styleThird=3;
	private final int styleFourth=4;
	/**
	 * Form values; onCreate overwrites them from intent extras when editing, and initViews copies
	 * the non-empty ones into the views.
	 */
	private String proId="";
	private String classId="";
	private String mainPicUrl="";
	private String otherPicUrls="";
	/**
	 * Push style code: "0" for the first style, whose button goes to a next-step screen, and "1"
	 * or "4" for the two styles that submit directly. Only StyleClickListener and resetForm set
	 * it.
	 */
	private String proPushStyle="0";
	/**
	 * Search style code "0", "1" or "2"; only "1" shows the keyword field and makes it required on
	 * submit.
	 */
	private String searchStyle="0";
	private String title="";
	private String url="";
	private String price="";
	private String desc="";
	private String count="";
	private String reward="";
	private String searchInfo="";
	private String shopWeixin="";
	private String requirementStyle="";
	/**
	 * When non-empty, this value is forwarded to the next-step screen together with
	 * requirementStyle and shopWeixin.
	 */
	private String requirementList="";
	
	/**
	 * Requests the category path for an id with requestState 2 and no loading message; the reply
	 * is joined with ">" and shown in the category view.
	 */
	private void fetchClassInfo(String pClassId)
	{
		String data="&pClassId="+pClassId;
		currentTask = new NetTask("getdata?action=GetProductClassInfo",data,"",2);
		currentTask.execute();
	}
	
	/**
	 * Binds views, hooks listeners, then replays saved state. currentStyleLayout and
	 * currentSStyleImage must be assigned and every click listener attached before the
	 * performClick calls below, since each click branch recolors the previous selection and
	 * switches the mode fields. Any exception is logged and the rest of the setup is skipped.
	 */
	private void initViews()
	{
		try
		{
			scrollView=(NestedScrollView) findViewById(R.id.nsvIssue_Pro_Content);
			defaultImage=(ImageView) findViewById(R.id.imgIssue_ProPic_Default);
			bannerReplaceView=(TextView) findViewById(R.id.tvIssue_Pro_Banner_Re);
			bannerReplaceView.setOnClickListener(new StyleClickListener());
			pushNumLayout=(ConstraintLayout) findViewById(R.id.clIssue_Pro_Push_Num);
			ConstraintLayout classLayout=(ConstraintLayout) findViewById(R.id.clIssue_Pro_Class);
			// Uses request code 1; the chosen category comes back through onActivityResult.
			classLayout.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View arg0) {
	            	Intent intent=new Intent(IssueProductActivity.this,SelectClassActivity.class);
	            	startActivityForResult(intent, 1);
	            }
	        });	
			classView=(TextView) findViewById(R.id.tvIssue_Pro_Class);
			urlEdit=(EditText) findViewById(R.id.edtIssue_Pro_Url);
			if(!TextUtils.isEmpty(url))
				urlEdit.setText(url);
			// The watcher is attached after the saved link is written, so restoring an edited
			// product does not schedule the delayed fetch.
			urlEdit.addTextChangedListener(textWatcher);
			titleView=(TextView) findViewById(R.id.tvIssue_Pro_Title);
			if(!TextUtils.isEmpty(title))
				titleView.setText(title);
			priceView=(TextView) findViewById(R.id.tvIssue_Pro_Price);
			if(!TextUtils.isEmpty(price))
				priceView.setText(price);
			descView=(TextView) findViewById(R.id.edtIssue_Pro_Desc);
			if(!TextUtils.isEmpty(desc))
				descView.setText(desc);
			style0Layout=(ConstraintLayout) findViewById(R.id.clIssue_Pro_Style0);
			currentStyleLayout=style0Layout;
			style0Layout.setOnClickListener(new StyleClickListener());
			style1Layout=(ConstraintLayout) findViewById(R.id.clIssue_Pro_Style1);
			style1Layout.setOnClickListener(new StyleClickListener());
			style2Layout=(ConstraintLayout) findViewById(R.id.clIssue_Pro_Style2);
			style2Layout.setOnClickListener(new StyleClickListener());
			rewardEdit=(EditText) findViewById(R.id.edtIssue_Pro_Reward);
			if(!TextUtils.isEmpty(reward))
				rewardEdit.setText(reward);
			countEdit=(EditText) findViewById(R.id.edtIssue_Pro_Count);
			if(!TextUtils.isEmpty(count))
				countEdit.setText(count);
			sStyle0Image=(ImageView) findViewById(R.id.imgIssue_Pro_SStyle0);
			currentSStyleImage=sStyle0Image;
			sStyle1Image=(ImageView) findViewById(R.id.imgIssue_Pro_SStyle1);
			sStyle2Image=(ImageView) findViewById(R.id.imgIssue_Pro_SStyle2);
			sStyle0Layout=(ConstraintLayout) findViewById(R.id.clIssue_Pro_SStyle0);
			sStyle0Layout.setOnClickListener(new StyleClickListener());
			sStyle1Layout=(ConstraintLayout) findViewById(R.id.clIssue_Pro_SStyle1);
			sStyle1Layout.setOnClickListener(new StyleClickListener());
			sStyle2Layout=(ConstraintLayout) findViewById(R.id.clIssue_Pro_SStyle2);
			sStyle2Layout.setOnClickListener(new StyleClickListener());
			sStyleBgLayout=(ConstraintLayout)findViewById(R.id.clIssue_Pro_SStyle_Bg);
			searchKwLayout=(ConstraintLayout) findViewById(R.id.clIssue_Pro_SearchKw);
			searchKwEdit=(EditText)findViewById(R.id.edtIssue_Pro_SearchKw);
			nextButton=(Button) findViewById(R.id.btnIssue_Pro_Next);
			nextButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                submitProduct();
	            }
	        });
			// Uses one shared loader; images are cached in memory and on disk, decoded as RGB_565,
			// and show the loading picture while loading, for an empty URL and on failure.
			imageLoader=ImageLoader.getInstance();
			displayOptions=new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.pic_loading)
			.showImageForEmptyUri(R.drawable.pic_loading)
			.showImageOnFail(R.drawable.pic_loading)
			.cacheInMemory(true).cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.build();
			// Rebuilds the banner from saved pictures: main picture first, then the pipe-separated
			// others, with at most 11 entries to match the 11 dot views. Example: a main picture
			// plus 15 others gives 11 items, because adding stops once the list already holds 11.
			if(!TextUtils.isEmpty(otherPicUrls))
			{
				picUrlList=new ArrayList<String>();
				picUrlList.add(mainPicUrl);
				String[] urls=otherPicUrls.split("\\|");
				for(String item:urls)
				{
					if(picUrlList.size()<=10)
						picUrlList.add(item);
				}
				initBanner();
				defaultImage.setVisibility(View.GONE);
			}
			if(!TextUtils.isEmpty(searchInfo))
				searchKwEdit.setText(searchInfo);
			// Replaying the clicks makes the views and mode fields match the saved search and push
			// styles; push style "4" maps to the third layout.
			if(searchStyle.equals("1"))
				sStyle1Layout.performClick();
			else if(searchStyle.equals("2"))
				sStyle2Layout.performClick();
			if(proPushStyle.equals("1"))
				style1Layout.performClick();
			else if(proPushStyle.equals("4"))
				style2Layout.performClick();
			if(!TextUtils.isEmpty(classId))
				fetchClassInfo(classId);
			// The saved link uses requestState 3, which fills title and price and shows the
			// replace-pictures button instead of opening the picture selector.
			if(!TextUtils.isEmpty(url))
				fetchPicsFromSavedUrl();
		}
		catch(Exception ex)
		{
			Logger.error(tag, ex.toString());
		}
	}
	/**
	 * UrlFetchDelay calls this. The pattern accepts any link containing "id=" followed by zero or
	 * more digits, ignoring case, so "item.htm?ID=123" qualifies; any other link sends nothing.
	 * The reply is handled as requestState 0, which opens the picture selector.
	 */
	private void fetchPicsFromInput(){
		String u=urlEdit.getText().toString().trim();
		if(!TextUtils.isEmpty(u))
		{
			Pattern p = Pattern.compile("id=[\\d]*", Pattern.CASE_INSENSITIVE);
			Matcher m=p.matcher(u);
			if(m.find())
			{
				String data="&token="+ TextUtil.encodeUrl(app.getUserToken())+"&pProUrl="+TextUtil.encodeUrl(u);
				currentTask=new NetTask("getdataseller?action=GetProductPics",data,"正在获取宝贝信息..",0);
				currentTask.execute();
			}
		}
	}
	/**
	 * Sends the same GetProductPics request for the link restored from extras, but without a
	 * loading message and with requestState 3.
	 */
	private void fetchPicsFromSavedUrl(){
		String data="&token="+ TextUtil.encodeUrl(app.getUserToken())+"&pProUrl="+TextUtil.encodeUrl(url);
		currentTask=new NetTask("getdataseller?action=GetProductPics",data,"",3);
		currentTask.execute();
	}
	/**
	 * Checks in a fixed order (category, then link and title, then description) and stops at the
	 * first gap with a toast and focus on that field. The button label then picks the path: the
	 * next-step label set by the first push style forwards the fields to the setup screen (request
	 * code 4). Any other label checks reward, count and, for search style "1", the keyword, then
	 * posts AddPro with requestState 1.
	 */
	private void submitProduct(){
		if(TextUtils.isEmpty(classId))
			showToast("请选择类目！");
		else
		{
			String u=urlEdit.getText().toString().trim();
			String title=titleView.getText().toString().trim();
			if(TextUtils.isEmpty(u) || TextUtils.isEmpty(title))
			{
				showToast("请输入您要发布的商品链接！");
				urlEdit.setFocusable(true);
				urlEdit.setFocusableInTouchMode(true);
				urlEdit.requestFocus();
				urlEdit.requestFocusFromTouch();
			}
			else
			{
				String price=priceView.getText().toString();
				descView=(EditText) findViewById(R.id.edtIssue_Pro_Desc);
				String desc=descView.getText().toString().trim();
				if(TextUtils.isEmpty(desc))
				{
					showToast("请输入推广文案或商品描述！");
					descView.setFocusable(true);
					descView.setFocusableInTouchMode(true);
					descView.requestFocus();
					descView.requestFocusFromTouch();
				}
				else
				{
					if(nextButton.getText().toString().equals("下一步"))
					{
						Intent intent=new Intent(IssueProductActivity.this,IssueExtendSetupActivity.class);
						intent.putExtra("proId",proId);
						intent.putExtra("classId", classId);
						intent.putExtra("url", u);
						intent.putExtra("title", title);
						// This count is the field value taken from the extras, not the text in
						// countEdit.
						intent.putExtra("count", count);
						intent.putExtra("actPrice", price);
						intent.putExtra("picUrl", mainPicUrl);
						intent.putExtra("picUrls", otherPicUrls);
						intent.putExtra("desc", desc);
						if(!TextUtils.isEmpty(requirementList))
						{
							intent.putExtra("requirementList", requirementList);
							intent.putExtra("requirementStyle", requirementStyle);
							intent.putExtra("shopWeixin", shopWeixin);
						}
						startActivityForResult(intent, 4);
					}
					else
					{
						String reward=rewardEdit.getText().toString().trim();
						if(TextUtils.isEmpty(reward))
						{
							showToast("请输入返现！");
							rewardEdit.setFocusable(true);
							rewardEdit.setFocusableInTouchMode(true);
							rewardEdit.requestFocus();
							rewardEdit.requestFocusFromTouch();
						}
						else
						{
							String count=countEdit.getText().toString().trim();
							// Reads the same field as count, so pCountZero and pCountBack carry
							// the same value.
							String zeroCount=countEdit.getText().toString().trim();
							if(TextUtils.isEmpty(count))
							{
								showToast("请输入份数！");
								countEdit.setFocusable(true);
								countEdit.setFocusableInTouchMode(true);
								countEdit.requestFocus();
								countEdit.requestFocusFromTouch();
							}
							else
							{
								searchKwEdit=(EditText)findViewById(R.id.edtIssue_Pro_SearchKw);
								String searchKw=searchKwEdit.getText().toString().trim();
								if(searchStyle.equals("1") && TextUtils.isEmpty(searchKw))
								{
									showToast("请输入搜索关键词！");
									searchKwEdit.setFocusable(true);
									searchKwEdit.setFocusableInTouchMode(true);
									searchKwEdit.requestFocus();
									searchKwEdit.requestFocusFromTouch();
								}
								else
								{
									// pProID is included only when proId is non-empty, as when
									// editing an existing product; the price and style codes are
									// appended without URL encoding.
									String data="&token="+ TextUtil.encodeUrl(app.getUserToken())
											+(TextUtils.isEmpty(proId)?"":("&pProID="+proId))
											+"&pClassId="+classId
											+"&pUrl="+TextUtil.encodeUrl(u)
											+"&pTitle="+TextUtil.encodeUrl(title)
											+"&pActPrice="+price
											+"&pPicUrl="+TextUtil.encodeUrl(mainPicUrl)
											+"&pDescription="+TextUtil.encodeUrl(desc)
											+"&pPicUrls="+TextUtil.encodeUrl(otherPicUrls)
											+"&pProPushStyle="+proPushStyle
											+"&pCountBack="+count
											+"&pRewardBack="+reward
											+"&pCountZero="+zeroCount
											+"&pSearchStyle="+searchStyle
											+"&pSearchInfo="+TextUtil.encodeUrl(searchKw);
									currentTask = new NetTask("getdataseller?action=AddPro",data,"创建中，请稍候...",1);
									currentTask.execute();
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Returns the form to the first push style and first search style, mirroring those
	 * StyleClickListener branches, and clears the category, link and pictures. onActivityResult
	 * calls it when a sub-screen returns a code other than "0" or "1".
	 */
	private void resetForm()
	{
		defaultImage.setVisibility(View.VISIBLE);
		bannerReplaceView.setVisibility(View.INVISIBLE);
		classId="";
		mainPicUrl="";
		otherPicUrls="";
		classView.setText("");
		urlEdit.setText("");
		titleView.setText("");
		priceView.setText("0.00");
		currentStyleLayout.setBackgroundColor(Color.parseColor("#f7f7f7"));
		style0Layout.setBackgroundColor(Color.parseColor("#ffffff"));
		pushNumLayout.setVisibility(View.GONE);
		sStyleBgLayout.setVisibility(View.GONE);
		currentStyleLayout=style0Layout;
		nextButton.setText("下一步");
		proPushStyle="0";
		currentSStyleImage.setImageResource(R.mipmap.ico_issue_rbtn_no);
		sStyle0Image.setImageResource(R.mipmap.ico_issue_rbtn_ok);
		searchKwLayout.setVisibility(View.GONE);
		currentSStyleImage=sStyle0Image;
		searchStyle="0";
	}
	/**
	 * Runs one POST through app.postRequest off the UI thread and applies the reply on it.
	 * requestState 0 is the typed-link fetch, 1 is AddPro, 2 is the category path and 3 is the
	 * saved-link fetch. The loading dialog is shown and hidden only when loadingMsg is non-empty.
	 */
	private class NetTask extends AsyncTask<Void,Void,String> {
		private String pathInfo,queryString,loadingMsg;
		private int requestState=0;
		NetTask(String pathInfo, String queryString,String loadingMsg,int requestState){
			this.pathInfo=pathInfo;
			this.queryString=queryString;
			this.loadingMsg=loadingMsg;
			this.requestState=requestState;
		}
	    @Override
        protected String doInBackground(Void... param) {
			// A failed request returns an empty string, which the JSON parse in onPostExecute
			// rejects, so the failure ends without a message.
			String res = "";
			try {
				res = app.postRequest(pathInfo, queryString);
			}
			catch(Exception ex)
			{}
			return res;
		}
		
		@Override
		protected void onCancelled() {
			currentTask=null;
		}
		
		@Override
	    protected void onPreExecute(){
			if(!TextUtils.isEmpty(loadingMsg))
				showLoading(loadingMsg);
	    }
		/**
		 * Expects a JSON object with Code and Info; Code 1 means success and any other code shows
		 * Info as a toast. Any parse or field error is swallowed after the loading dialog has been
		 * hidden.
		 */
		@Override
		protected void onPostExecute(final String res) {	
			currentTask=null;
			if(!TextUtils.isEmpty(loadingMsg))
				hideLoading();
			try {
				JSONObject result=new JSONObject(res);
				int code=result.getInt("Code");
				String info=result.getString("Info");
				if(code==1){
					if(requestState==0 || requestState==3){
						JSONObject infoObj=result.getJSONObject("InfoObj");
						titleView.setText(infoObj.getString("Title"));
						double price=infoObj.getDouble("Price");
						priceView.setText(TextUtil.formatNumber(price,"0.00"));
						titlePicUrls=infoObj.getString("TitlePics");
						descPicUrls=infoObj.getString("DesPics");
						if(requestState==0)
							openPicSelector();
						else
							bannerReplaceView.setVisibility(View.VISIBLE);
					}
					else if(requestState==1){
						Intent intent=new Intent(IssueProductActivity.this,IssueSucessActivity.class);
						startActivityForResult(intent,3);
					}
					else if(requestState==2){
						JSONArray classArray = new JSONArray(result.getString("InfoList"));
						String classInfo="";
						// Builds the path from the ClassName values and trims the trailing ">".
						// Example: entries "Clothing" and "Shirts" give "Clothing>Shirts".
						for(int i=0;i<classArray.length();i++){
							classInfo+=classArray.getJSONObject(i).getString("ClassName")+">";
						}
						classInfo=classInfo.endsWith(">")?classInfo.substring(0,classInfo.length()-1):classInfo;
						classView.setText(classInfo);
					}
				}
				else
					showToast(info);
			}
			catch(Exception ex){}
		}
	}

	/**
	 * Uses request code 2; the selector receives the title-picture and description-picture lists
	 * from the last fetch and returns a main picture and pipe-separated others.
	 */
	private void openPicSelector(){
		Intent intent=new Intent(this,SelectProPicActivity.class);
		intent.putExtra("mainPic",titlePicUrls);
		intent.putExtra("descPic",descPicUrls);
		startActivityForResult(intent, 2);
	}
	/**
	 * Keeps one focused dot in step with the visible page; currentPage starts at 0, so the first
	 * page change unfocuses dot 0.
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		private int currentPage=0;
	
		@Override
		public void onPageScrollStateChanged(int arg0) {
		
		}
	
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		
		}
	
		@Override
		public void onPageSelected(int position) {
			dotViews.get(currentPage).setBackgroundResource(R.drawable.dot_normal);
			dotViews.get(position).setBackgroundResource(R.drawable.dot_focused);
			currentPage=position;
		}
	}
	
	/**
	 * Serves the prebuilt view for each position instead of creating one, so bannerImages must
	 * hold one view per entry in picUrlList, which fillBannerImages provides.
	 */
	private class BannerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return picUrlList.size();
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView image=bannerImages.get(position);
			container.addView(image);
			return image;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}
	
		@Override
		public void destroyItem(View container, int position, Object object) {
			ViewPager vp=(ViewPager)container;
			View view=(View)object;
			vp.removeView(view);
		}
	
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The page key is the view itself, because instantiateItem returns it.
			return arg0==arg1;
		}
	
		@Override
		public Parcelable saveState() {
			return null;
		}
	}
	/**
	 * Collects the 11 dot views in order, builds one image view per picture, and attaches a fresh
	 * adapter and page listener. It runs again each time the picture list is replaced.
	 */
	private void initBanner(){
		try {
			bannerImages=new ArrayList<FullImageView>();
			visibleDotViews=new ArrayList<View>();
			dotViews=new ArrayList<View>();
			dot0=findViewById(R.id.v_dot0);
			dot1=findViewById(R.id.v_dot1);
			dot2=findViewById(R.id.v_dot2);
			dot3=findViewById(R.id.v_dot3);
			dot4=findViewById(R.id.v_dot4);
			dot5=findViewById(R.id.v_dot5);
			dot6=findViewById(R.id.v_dot6);
			dot7=findViewById(R.id.v_dot7);
			dot8=findViewById(R.id.v_dot8);
			dot9=findViewById(R.id.v_dot9);
			dot10=findViewById(R.id.v_dot10);
			dotViews.add(dot0);
			dotViews.add(dot1);
			dotViews.add(dot2);
			dotViews.add(dot3);
			dotViews.add(dot4);
			dotViews.add(dot5);
			dotViews.add(dot6);
			dotViews.add(dot7);
			dotViews.add(dot8);
			dotViews.add(dot9);
			dotViews.add(dot10);
			bannerPager=(ViewPager)findViewById(R.id.vpIssue_Pro_Banner);
			fillBannerImages();
			bannerPager.setAdapter(new BannerAdapter());
			bannerPager.setOnPageChangeListener(new PageChangeListener());
		} catch (Exception e) {
			showToast(e.toString());
		}
	}
	/**
	 * Loads each URL asynchronously into a new view and shows the matching dot; picUrlList holds
	 * at most 11 entries, so dotViews.get(i) stays within range.
	 */
	private void fillBannerImages(){
		try {
			for (int i = 0; i < picUrlList.size(); i++) {
				FullImageView image=new FullImageView(this);
				imageLoader.displayImage(picUrlList.get(i),image,displayOptions);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				image.setAdjustViewBounds(true);
				bannerImages.add(image);
				dotViews.get(i).setVisibility(View.VISIBLE);
				visibleDotViews.add(dotViews.get(i));
			}
		} catch (Exception e) {
		
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Category picker result: "sel" holds pipe-separated "id,name" pairs from root to leaf.
		// Example: "3,Clothing|17,Shirts" shows "Clothing>Shirts" and sets classId to "17", the id
		// of the last pair.
		if(requestCode==1)
		{
			if(resultCode==1) {
				String[] result=data.getStringExtra("sel").split("\\|");
				String hierarchyName="";
				for (int i=0;i<result.length;i++) {
					String[] res=result[i].split(",");
					hierarchyName+=res[1]+">";
					if(i==result.length-1) {
						classId=res[0];
					}
				}
				hierarchyName=hierarchyName.endsWith(">")?hierarchyName.substring(0,hierarchyName.length()-1):hierarchyName;
				classView.setText(hierarchyName);
			}
		}
		else if(requestCode==2)
		{
			// On result 1 the banner is rebuilt from the returned main picture and pipe-separated
			// others, capped at 11 entries as in initViews. The replace button is shown whatever
			// the result code.
			if(resultCode==1) {
				mainPicUrl=data.getStringExtra("mainPic");
				otherPicUrls=data.getStringExtra("descPic");
				String[] urls=otherPicUrls.split("\\|");
				picUrlList=new ArrayList<String>();
				picUrlList.add(mainPicUrl);
				for(String item:urls)
				{
					if(picUrlList.size()<=10)
						picUrlList.add(item);
				}
				initBanner();
				defaultImage.setVisibility(View.GONE);
			}
			bannerReplaceView.setVisibility(View.VISIBLE);
		}
		else if(requestCode==3 || requestCode==4)
		{
			// Success and next-step screens: code "0" closes this page, "1" closes it and passes
			// result 1 with code "1" to the caller, and any other code resets the form for a new
			// entry.
			if(resultCode==1) {
				String code=data.getStringExtra("code");
				if(code.equals("0")) this.finish();
				else if(code.equals("1")){
					Intent intent=getIntent();
					intent.putExtra("code","1");
					setResult(1,intent);
					this.finish();
				}
				else resetForm();
			}
		}
	}

	/**
	 * Reads the editing extras before initViews, which needs them to fill the views and replay the
	 * saved styles.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_issue_product);
		extras=getIntent().getExtras();
		if(extras!=null){
			proId=extras.getString("proId");
			classId=extras.getString("classId");
			title=extras.getString("title");
			url=extras.getString("url");
			price=extras.getString("price");
			desc=extras.getString("desc");
			mainPicUrl=extras.getString("picUrl");
			otherPicUrls=extras.getString("otherPic");
			count=extras.getString("count");
			reward=extras.getString("reward");
			proPushStyle=extras.getString("proPushStyle");
			searchStyle=extras.getString("searchStyle");
			searchInfo=extras.getString("searchInfo");
			shopWeixin=extras.getString("shopWeixin");
			requirementStyle=extras.getString("requirementStyle");
			requirementList=extras.getString("requirementList");
		}
		initViews();
		ConstraintLayout back=(ConstraintLayout)findViewById(R.id.clIssue_Pro_Back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * One listener serves the replace-pictures button and two radio-like groups. A push style
	 * branch clears the previous layout's highlight, highlights the new one and sets the code and
	 * button label; the second and third styles also show the count and search sections and scroll
	 * to the bottom. The search branches swap the checked icon in the same way.
	 */
	private class StyleClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
		    switch (view.getId()) {
				case R.id.tvIssue_Pro_Banner_Re:
					openPicSelector();
					break;
				case R.id.clIssue_Pro_Style0:
		    		currentStyleLayout.setBackgroundColor(Color.parseColor("#f7f7f7"));
					style0Layout.setBackgroundColor(Color.parseColor("#ffffff"));
					pushNumLayout.setVisibility(View.GONE);
					sStyleBgLayout.setVisibility(View.GONE);
					currentStyleLayout=style0Layout;
					nextButton.setText("下一步");
					proPushStyle="0";
					break;
				case R.id.clIssue_Pro_Style1:
					currentStyleLayout.setBackgroundColor(Color.parseColor("#f7f7f7"));
					style1Layout.setBackgroundColor(Color.parseColor("#ffffff"));
					pushNumLayout.setVisibility(View.VISIBLE);
					sStyleBgLayout.setVisibility(View.VISIBLE);
					currentStyleLayout=style1Layout;
					nextButton.setText("创建");
					proPushStyle="1";
					rewardEdit.setBackgroundResource(R.drawable.show_border);
					scrollView.fullScroll(View.FOCUS_DOWN);
					break;
				case R.id.clIssue_Pro_Style2:
					currentStyleLayout.setBackgroundColor(Color.parseColor("#f7f7f7"));
					style2Layout.setBackgroundColor(Color.parseColor("#ffffff"));
					pushNumLayout.setVisibility(View.VISIBLE);
					sStyleBgLayout.setVisibility(View.VISIBLE);
					currentStyleLayout=style2Layout;
					nextButton.setText("创建");
					proPushStyle="4";
					// The third style removes the reward field's border and copies the current
					// price into it.
					rewardEdit.setBackground(new ColorDrawable());
					rewardEdit.setText(priceView.getText().toString());
					scrollView.fullScroll(View.FOCUS_DOWN);
					break;
				case R.id.clIssue_Pro_SStyle0:
					currentSStyleImage.setImageResource(R.mipmap.ico_issue_rbtn_no);
					sStyle0Image.setImageResource(R.mipmap.ico_issue_rbtn_ok);
					searchKwLayout.setVisibility(View.GONE);
					currentSStyleImage=sStyle0Image;
					searchStyle="0";
					break;
				case R.id.clIssue_Pro_SStyle1:
					currentSStyleImage.setImageResource(R.mipmap.ico_issue_rbtn_no);
					sStyle1Image.setImageResource(R.mipmap.ico_issue_rbtn_ok);
					searchKwLayout.setVisibility(View.VISIBLE);
					currentSStyleImage=sStyle1Image;
					searchStyle="1";
					scrollView.fullScroll(View.FOCUS_DOWN);
					break;
				case R.id.clIssue_Pro_SStyle2:
					currentSStyleImage.setImageResource(R.mipmap.ico_issue_rbtn_no);
					sStyle2Image.setImageResource(R.mipmap.ico_issue_rbtn_ok);
					searchKwLayout.setVisibility(View.GONE);
					currentSStyleImage=sStyle2Image;
					searchStyle="2";
					break;
		    }
		}
	}
	
	/**
	 * An empty link restores the placeholder title, price and image; a non-empty link schedules a
	 * delayed check instead of fetching at once.
	 */
	private TextWatcher textWatcher=new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
		
		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
		
		@Override
		public void afterTextChanged(Editable editable) {
			if(TextUtils.isEmpty(editable)){
				titleView.setText("商品标题");
				priceView.setText("0.00");
				defaultImage.setVisibility(View.VISIBLE);
			}
			else{
				lastInputTime=System.currentTimeMillis();
				// Each edit posts its own runnable 1500 ms later. Example: edits at 0 ms and 800
				// ms; the run at 1500 ms sees only 700 ms of quiet and skips, and the run at 2300
				// ms sees 1500 ms and fetches.
				Handler handler = new Handler();
				handler.postDelayed(new UrlFetchDelay(), 1500);
			}
		}
	};
	
	// Fetches the product info only once the url input has paused
	class UrlFetchDelay implements Runnable {
	    @Override
	    public void run() {
			// The 1000 ms threshold is below the 1500 ms delay, so the run posted by the latest
			// edit always passes this check.
			if((System.currentTimeMillis() - lastInputTime)>=1000) {
				fetchPicsFromInput();
			}
	    }
	}
}
