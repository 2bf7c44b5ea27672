/*
 * Shows a user's profile page. onCreate reads the target uid from the intent and compares it with
 * the logged-in user to set the static mIsLoginId flag, then builds the views and fetches the
 * profile over HTTP. The response is unwrapped by DuoDuoJsonUtils, parsed into mUserInfo and
 * written to the name, avatar and gender views. A JazzyViewPager driven by MainAdapter holds the
 * list pages, and tab titles plus an underline indicator switch pages and report changes to
 * MobclickAgent. The flag must be set before initViews, because the adapter reads it when it is
 * constructed.
 */
package com.callevex.qiba;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callevex.fragments.AttentionFragment;
import com.callevex.fragments.MessageFragment;
import com.callevex.fragments.MyBaFragment;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.image.SmartImageView;
import com.callevex.qiba.info.UserInfo;
import com.callevex.qiba.utils.DuoDuoJsonUtils;
import com.callevex.qiba.utils.JsonNotstatusException;
import com.callevex.qiba.utils.NotLoginException;
import com.callevex.qiba.utils.Utils;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenter extends TitleBarActivity implements View.OnClickListener{
	private HttpUtils mHttpUtils;
	private FragmentManager mChildFragmentManager;
	/**
	 * Passed to the avatar view as the image to fall back on when the URL cannot be loaded.
	 */
	private static final int fallbackResource = R.drawable.head_def;
	private JazzyViewPager mWrapper;
	private ArrayList<View> mViews;
	private TextView mZanStory;
	private TextView mMyBookList;
	private TextView mMyStory;
	private int mUid;
	UserInfo mUserInfo;
	
	private SmartImageView mIcon;
	private TextView mNameTextView;
	private ImageView mSexImg;
	/**
	 * Static, so it holds the result for whichever profile was opened last. MainAdapter and the
	 * tab-title loop read it after onCreate assigns it.
	 */
	static boolean mIsLoginId=false;
	private String mGetUrl="http://api.example/user/user?uid=";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycenter);
		// Defaults to 3 when the intent carries no uid extra.
		mUid = getIntent().getIntExtra("uid", 3);
         mUserInfo=Utils.getLoginUser(getApplicationContext());
         LogUtils.d(mUid + "mUserInfo:" + (mUserInfo.getUid() == mUid));
        if(mUserInfo.getUid()==mUid)
        	mIsLoginId=true;
        else
        	mIsLoginId=false;
		mHttpUtils=new HttpUtils();
		
		initViews();
		loadData();
	}
	
	public String getUid(){
		return mUid+"";
	}
	/**
	 * Indexed by pager position, so it needs an entry for each page MainAdapter can hold. The
	 * three names line up with the three fragments.
	 */
	private String[] mUmFragmentNames = new String[] { "MySoryFragment", "MyZanFragment", "MyBookListFragment" };
	/**
	 * Page last reported as started, beginning at the pager's initial page 0.
	 */
	private int mOldPage = 0;

	/**
	 * Ends the analytics page for the previous tab and starts the new one, and logs nothing when
	 * the same page is selected again. For example, moving from 0 to 2 ends MySoryFragment and
	 * starts MyBookListFragment.
	 */
	private void umCount(int newPage) {
		if (newPage != mOldPage) {
			MobclickAgent.onPageEnd(mUmFragmentNames[mOldPage]);
			MobclickAgent.onPageStart(mUmFragmentNames[newPage]);
			mOldPage = newPage;
		}
	}
	/**
	 * The uid is appended to the query string. On success the body goes through checkAndGetData
	 * and the returned string is parsed. If any of the three exceptions is thrown, updateView is
	 * skipped and the views keep their layout content.
	 */
	private void loadData(){
		  mHttpUtils.send(HttpRequest.HttpMethod.GET,
				  mGetUrl+mUid,
	                new RequestCallBack<String>() {
	                    @Override
	                    public void onFailure(HttpException error,
	                            String message) {
	                        
	                    }
	                    @Override
	                    public void onSuccess(ResponseInfo<String> response) {
	                        try {
	                        	LogUtils.d("MyCenter:"+response.result);
	                        	parseJson(DuoDuoJsonUtils.checkAndGetData(response.result, getApplicationContext()));
	                        	updateView();
	    					} catch (NotLoginException e) {
	    						e.printStackTrace();
	    					} catch (JSONException e) {
	    						e.printStackTrace();
	    					} catch (JsonNotstatusException e) {
	    						e.printStackTrace();
	    					}
	                    }
	                });
		 
		
	}
	/**
	 * getString and getInt throw JSONException when a key is missing. That stops the copy
	 * part-way, so fields after the missing one keep their old values.
	 */
	private void parseJson(String json) throws JSONException {
		JSONObject obj=new JSONObject(json);
		mUserInfo.setName(obj.getString("user_name"));
		mUserInfo.setThumbUrl(obj.getString("user_img"));
		mUserInfo.setGender(obj.getInt("sex"));
		mUserInfo.setNum_love(obj.getString("num_love"));
		mUserInfo.setNum_post(obj.getString("num_post"));
	}
	/**
	 * Must run after parseJson. Any gender other than UserInfo.FEMALE, including an unset one,
	 * gets the male icon.
	 */
	private void updateView(){
		mNameTextView.setText(mUserInfo.getName());
		mIcon.setImageUrl(mUserInfo.getThumbUrl(), fallbackResource);
		LogUtils.e("getGender:"+mUserInfo.getGender());
		if(mUserInfo.getGender()==UserInfo.FEMALE)
		{mSexImg.setImageDrawable(getResources().getDrawable(R.drawable.female));}
		else
		{mSexImg.setImageDrawable(getResources().getDrawable(R.drawable.male));}
	}
	private void initViews() {
		mBar.mMiddlebar.setText("个人主页");
		mIcon = (SmartImageView) findViewById(R.id.icon);
		mIcon.roundMode();
		mNameTextView = (TextView) findViewById(R.id.name);
		mSexImg=(ImageView) findViewById(R.id.sex);
		mMyStory = (TextView) findViewById(R.id.mystory);
		mZanStory = (TextView) findViewById(R.id.zanstory);
		mMyBookList = (TextView) findViewById(R.id.mybooklist);
		mMyStory.setOnClickListener(this);
		mZanStory.setOnClickListener(this);
		mMyBookList.setOnClickListener(this);
		
		
		 mWrapper = (JazzyViewPager) findViewById(R.id.jazzy_pager);
		 mChildFragmentManager=getSupportFragmentManager();
			MainAdapter adapter = new MainAdapter(mChildFragmentManager);
			mWrapper.setAdapter(adapter);
		mWrapper.setPageMargin(1);
		// A limit of 4 is above the three possible pages, so every page stays loaded once it has
		// been created.
		mWrapper.setOffscreenPageLimit(4);
		LinearLayout ll = (LinearLayout) findViewById(R.id.titles);
		for (int i = 0; i < ll.getChildCount(); i++) {
			final TextView tv = (TextView) ll.getChildAt(i);
			// Tab titles are rewritten only when the viewer is looking at their own profile.
			if(mIsLoginId){
				tv.setText(tv.getText().toString().replace("Ta", "我"));
			}
			// The tag records the tab's index and the click handler parses it back, so the third
			// title (tag 2) selects page 2.
			tv.setTag(i);
			tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Rect frame = new Rect();
					v.getHitRect(frame);
					mWrapper.setCurrentItem(Integer.parseInt(tv.getTag()
							.toString()));

				}
			});
		}

		UnderlinePageIndicator indicator = (UnderlinePageIndicator) findViewById(R.id.title_underline);
		// The indicator takes over as the pager's page listener, so page changes reach umCount
		// through the listener set on the indicator below.
		indicator.setViewPager(mWrapper);
		indicator.setSelectedColor(0xFFF59901);
		indicator.setFades(false);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				umCount(position);

			}
		});

	}

	@Override
	public void onTitleBarItemClicked(View v) {
	}
	@Override
    protected void onResume() {
    	MobclickAgent.onResume(this);
    	MobclickAgent.onPageStart("UserCenter");
    	super.onResume();
    }
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("UserCenter");
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mystory:

			
			break;
		case R.id.zanstory:
		

			break;
		case R.id.mybooklist:

			
			break;
		}

	}
	/**
	 * Holds page fragments that are created once, in the constructor. On someone else's profile
	 * the list stays empty and getCount is 0, so the pager shows no pages and tab clicks have
	 * nothing to select.
	 */
	private class MainAdapter extends FragmentPagerAdapter {
		private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		private FragmentManager fm;

		public MainAdapter(FragmentManager fm) {
			super(fm);
			this.fm = fm;
			// The lists behind these pages are the logged-in user's own, so only that profile has them.
			if (mIsLoginId) {
				fragments.add(new AttentionFragment());
				fragments.add(new MyBaFragment());
				fragments.add(new MessageFragment());
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			// Pages are never destroyed.
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			Fragment page = fragments.get(position);
			// Registers the fragment with JazzyViewPager under this position, so the pager can
			// find the page for its transition effects.
			mWrapper.setObjectForPosition(page, position);
			return page;
		}
	}
}
