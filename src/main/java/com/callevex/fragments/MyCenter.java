/*
 * Builds the personal center screen: a profile header with name, avatar and sex icon, above a
 * three-page pager that holds AttentionFragment, MyBaFragment and MessageFragment. Each onResume
 * checks login. When logged out, a LoginView is put at the top of the root layout. When logged in,
 * that view is removed, mUid is taken from the stored login user, and the profile is fetched,
 * parsed into mUserInfo and drawn. After a successful login, every pager fragment's callback()
 * runs so they reload. Page changes recolor the tab titles and report page start and end to
 * MobclickAgent.
 */
package com.callevex.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.loopj.android.image.SmartImageView;
import com.callevex.qiba.MainActivity;
import com.callevex.qiba.R;
import com.callevex.qiba.info.UserInfo;
import com.callevex.qiba.utils.DDException;
import com.callevex.qiba.utils.DuoDuoJsonUtils;
import com.callevex.qiba.utils.JsonNotstatusException;
import com.callevex.qiba.utils.NotLoginException;
import com.callevex.qiba.utils.Utils;
import com.callevex.qiba.widget.LoginView;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MyCenter extends Fragment implements View.OnClickListener,
		LoginView.LoginCallBack {

	private static final int fallbackResource = R.drawable.head_def;
	/**
	 * Static, so the value is shared by every instance of this fragment; it is true when the
	 * stored login user's uid equals mUid.
	 */
	static boolean mIsLoginId = false;

	private int mUid;
	private HttpUtils mHttpUtils;

	/**
	 * The uid is appended directly to this string in loadData.
	 */
	private String mGetUrl = "http://api.example/user/user?uid=";
	private FragmentManager mChildFragmentManager;
	private TextView mNameTextView;
	private SmartImageView mIcon;

	private TextView mZanStory;

	private TextView mMyStory;

	private TextView mMyBookList;

	private ImageView mSexImg;

	private JazzyViewPager mWrapper;

	private ArrayList<View> mViews;

	// 友盟
	private String[] mUmFragmentNames = { "AttentionFragment", "MyBaFragment",
			"MessageFragment" };
	private int mOldPage = 0;

	private LinearLayout mRootView;

	UserInfo mUserInfo;

	/**
	 * 登录view
	 */
	private LoginView mLoginView;
	MainAdapter mainAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mRootView = (LinearLayout) inflater
				.inflate(R.layout.mycenter, container, false);
		updateLogin();

		mHttpUtils = new HttpUtils();
		initViews(mRootView);
		return mRootView;
	}

	private void updateLogin() {

		// Until onResume assigns mUid it is still 0, so a call from onCreateView compares against
		// 0. The call in onResume comes after the assignment.
		if (getActivity() != null) {
			mUserInfo = Utils.getLoginUser(getActivity());
			LogUtils.d(mUid + "mUserInfo:" + (mUserInfo.getUid() == mUid));
			if (mUserInfo.getUid() == mUid) {
				mIsLoginId = true;
			} else {
				mIsLoginId = false;
			}

		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onDetach() {
		super.onDetach();

	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	public String getUid() {
		return mUid + "";
	}

	private void umCount(int newPage) {
		// Ends the previous page and starts the new one in analytics; for example, moving from 0
		// to 2 ends "AttentionFragment" and starts "MessageFragment". Reselecting the same page
		// records nothing.
		if (newPage != this.mOldPage) {
			MobclickAgent.onPageEnd(this.mUmFragmentNames[this.mOldPage]);
			MobclickAgent.onPageStart(this.mUmFragmentNames[newPage]);
			this.mOldPage = newPage;
		}
	}

	private void loadData() {
		// A failed request does nothing. On success, the response is ignored when the activity is
		// gone or destroyed. A NotLoginException, JSONException or JsonNotstatusException is
		// printed and leaves the header as it was.
		mHttpUtils.send(HttpRequest.HttpMethod.GET, mGetUrl + mUid,
				new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException arg0, String arg1) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> arg0) {
						if (getActivity() == null
								|| getActivity().isDestroyed()) {
							return;
						}
						try {
							LogUtils.d("MyCenter:" + arg0.result);
							parseJson(DuoDuoJsonUtils.checkAndGetData(
									arg0.result, getActivity()
											.getApplicationContext()));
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

	private void parseJson(String json) throws JSONException {
		// Each getString or getInt throws JSONException if its key is missing, which skips
		// updateView; fields already set before the missing key keep their new values.
		JSONObject object = new JSONObject(json);
		mUserInfo.setName(object.getString("user_name"));
		mUserInfo.setThumbUrl(object.getString("user_img"));
		mUserInfo.setGender(object.getInt("sex"));
		mUserInfo.setNum_love(object.getString("num_love"));
		mUserInfo.setNum_post(object.getString("num_post"));
	}

	private void updateView() {
		mNameTextView.setText(mUserInfo.getName());
		mIcon.setImageUrl(mUserInfo.getThumbUrl(), fallbackResource);
		LogUtils.e("getGender:" + mUserInfo.getGender());
		// Any gender other than UserInfo.FEMALE shows the male icon.
		if (mUserInfo.getGender() == UserInfo.FEMALE) {
			mSexImg.setImageDrawable(this.getResources().getDrawable(
					R.drawable.female));
		} else {
			mSexImg.setImageDrawable(this.getResources().getDrawable(
					R.drawable.male));
		}
	}

	private void initViews(View root) {
		mIcon = (SmartImageView) root.findViewById(R.id.icon);
		mIcon.roundMode();
		mNameTextView = (TextView) root.findViewById(R.id.name);
		mSexImg = (ImageView) root.findViewById(R.id.sex);
		mMyStory = (TextView) root.findViewById(R.id.mystory);
		mZanStory = (TextView) root.findViewById(R.id.zanstory);
		mMyBookList = (TextView) root.findViewById(R.id.mybooklist);

		mWrapper = (JazzyViewPager) root.findViewById(R.id.jazzy_pager);
		// Pages are managed through the activity's fragment manager, not this fragment's child
		// manager.
		mChildFragmentManager = getActivity().getSupportFragmentManager();
		mainAdapter = new MainAdapter(mChildFragmentManager);
		mWrapper.setAdapter(mainAdapter);
		mWrapper.setPageMargin(1);
		// With three pages, a limit of 4 keeps every page alive once created.
		mWrapper.setOffscreenPageLimit(4);
		LinearLayout titleBar = (LinearLayout) root.findViewById(R.id.titles);
		// Each title's tag holds its child index, which is also its pager position, so a tap jumps
		// to that page.
		for (int i = 0; i < titleBar.getChildCount(); i++) {
			final TextView tv = (TextView) titleBar.getChildAt(i);
			tv.setTag(i);
			tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Rect rect = new Rect();

					v.getHitRect(rect);
					mWrapper.setCurrentItem(Integer.parseInt(tv.getTag()
							.toString()));
				}
			});
		}
		UnderlinePageIndicator UnderlineIndicator = (UnderlinePageIndicator) root
				.findViewById(R.id.title_underline);
		UnderlineIndicator.setViewPager(mWrapper);
		UnderlineIndicator.setSelectedColor(0xfff59901);
		UnderlineIndicator.setFades(false);
		UnderlineIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				umCount(arg0); // 统计下
				// The selected page's title gets tabtext_color and the other two get
				// tabnottext_color; positions 0, 1 and 2 map to mMyStory, mZanStory and
				// mMyBookList.
				switch (arg0) {
				case 0:
					mMyStory.setTextColor(getResources().getColor(
							R.color.tabtext_color));
					mZanStory.setTextColor(getResources().getColor(
							R.color.tabnottext_color));
					mMyBookList.setTextColor(getResources().getColor(
							R.color.tabnottext_color));
					break;
				case 1:
					mMyStory.setTextColor(getResources().getColor(
							R.color.tabnottext_color));
					mZanStory.setTextColor(getResources().getColor(
							R.color.tabtext_color));
					mMyBookList.setTextColor(getResources().getColor(
							R.color.tabnottext_color));
					break;
				case 2:
					mMyStory.setTextColor(getResources().getColor(
							R.color.tabnottext_color));
					mZanStory.setTextColor(getResources().getColor(
							R.color.tabnottext_color));
					mMyBookList.setTextColor(getResources().getColor(
							R.color.tabtext_color));
					break;

				default:
					break;
				}
			}
		});

	}

	@Override
	public void onResume() {
		// The login view is added at index 0 so it sits on top of the root layout. mIsLoginAdd
		// keeps it from being added twice across resumes.
		if (!Utils.checkLogin(getActivity())) {

			if (!mIsLoginAdd) {
				if (mLoginView == null) {
					mLoginView = new LoginView();
					((MainActivity) getActivity()).mLoginView = mLoginView;
				}
				try {
					mRootView.addView(
							mLoginView.creatView(getActivity(), this), 0);
					mIsLoginAdd = true;
				} catch (DDException e) {

					e.printStackTrace();
				}
			}
		} else {
			if (mIsLoginAdd) {
				removeLoginView();
			}
			// The header shows the logged-in user's profile.
			mUid = Utils.getLoginUser(getActivity()).getUid();
			updateLogin();
			loadData();
		}
		super.onResume();
	}

	private void removeLoginView() {
		// Assumes the login view is the child at index 0.
		mRootView.removeViewAt(0);
		mIsLoginAdd = false;
	}

	/**
	 * True while the login view is inside mRootView.
	 */
	private boolean mIsLoginAdd = false;

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}

	}

	@Override
	public void loginBack(boolean isLogin) {
		// After a successful login, the login view is removed and each pager fragment is told to
		// reload through callback().
		if (isLogin) {
			removeLoginView();
			ArrayList<CallBackFragment> list = mainAdapter.getFragments();
			for (int i = 0; i < list.size(); i++) {
				list.get(i).callback();

			}

		}

	}

	private class MainAdapter extends FragmentPagerAdapter {

		/**
		 * Created once in the constructor, so getItem always returns the same instance for a
		 * position.
		 */
		private ArrayList<CallBackFragment> fragments = new ArrayList<CallBackFragment>();

		public MainAdapter(FragmentManager fm) {
			super(fm);
			fragments.add(new AttentionFragment());
			fragments.add(new MyBaFragment());
			fragments.add(new MessageFragment());

		}

		public ArrayList<CallBackFragment> getFragments() {
			return fragments;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			Fragment page = fragments.get(position);
			// Registers the page with the JazzyViewPager under its position before the adapter
			// returns it.
			mWrapper.setObjectForPosition(page, position);

			return page;
		}

	}
}
