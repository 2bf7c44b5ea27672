/*
 * Hosts two swipeable pages, TabHotFragment and TabHotHistoryFragment, in a JazzyViewPager. Tab
 * labels above the pager jump to their page, and an underline indicator tracks the current one.
 * When a page is selected, the two tab text colors swap and the analytics page timer moves from
 * the old page's name to the new one.
 */
package com.callevex.fragments;

import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.lidroid.xutils.util.LogUtils;
import com.callevex.qiba.R;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.ArrayList;

public class HomeFragment extends BaseFragment {

    private JazzyViewPager mWrapper;
    private FragmentManager mChildFragmentManager;

    /**
     * Analytics names by page index; the order must match the fragments added in MainAdapter.
     */
    private String[] mUmFragmentNames = new String[]{
            "Tab_Hot_Newest_Fragment", "Tab_Total_History_Fragment"
    };
    /**
     * Starts at 0 because the pager opens on the first page.
     */
    private int mOldPage = 0;

    @Override
    protected View setUpViews() {
        setContentView(R.layout.home);
        // The pages are added to the activity's fragment manager rather than as children of this
        // fragment.
        mChildFragmentManager = getActivity().getSupportFragmentManager();
        mWrapper = (JazzyViewPager) contentView.findViewById(R.id.wrapper);
        mWrapper.setAdapter(new MainAdapter(mChildFragmentManager));
        mWrapper.setPageMargin(1);
        // A limit of 4 is more than the two pages, so both stay loaded.
        mWrapper.setOffscreenPageLimit(4);
        LinearLayout titles = (LinearLayout) findViewById(R.id.titles);
        mTabR = (TextView) findViewById(R.id.tabhot);
        mTabL = (TextView) findViewById(R.id.tabnew);
        for (int i = 0; i < titles.getChildCount(); i++) {
            final TextView tv = (TextView) titles.getChildAt(i);
            // A label's child index is its page index, so label order in the layout must match
            // page order.
            tv.setTag(i);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Rect rect = new Rect();
                    v.getHitRect(rect);
                    mWrapper.setCurrentItem(Integer.parseInt(tv.getTag().toString()));
                }
            });
        }
        UnderlinePageIndicator mIndicator = (UnderlinePageIndicator) findViewById(R.id.title_underline);
        mIndicator.setViewPager(mWrapper);
        mIndicator.setSelectedColor(0xfffde9e5);
        mIndicator.setFades(false);
        // Set on the indicator, because once setViewPager is called it listens to the pager and
        // forwards page events.
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int arg0) {
            }
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
            // Page 0 highlights mTabR and dims mTabL; page 1 does the reverse.
            public void onPageSelected(int position) {
                LogUtils.e("page:" + position);
                umCount(position);
                switch (position) {
                    case 0:
                        mTabR.setTextColor(getResources().getColor(R.color.tabtext_color));
                        mTabL.setTextColor(getResources().getColor(R.color.tabnottext_color));
                        break;
                    case 1:
                        mTabR.setTextColor(getResources().getColor(R.color.tabnottext_color));
                        mTabL.setTextColor(getResources().getColor(R.color.tabtext_color));
                        break;
                }
            }
        });
        return super.setUpViews();
    }

    private void umCount(int newPage) {
        // Example: moving from page 0 to 1 ends the first name's page and starts the second's;
        // selecting the same page again records nothing.
        if (newPage != mOldPage) {
            MobclickAgent.onPageEnd(mUmFragmentNames[mOldPage]);
            MobclickAgent.onPageStart(mUmFragmentNames[newPage]);
            mOldPage = newPage;
        }
    }

    private TextView mTabL;
    private TextView mTabR;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private class MainAdapter extends FragmentPagerAdapter {

        private FragmentManager fm;
        private ArrayList<TabBaseFragment> fragments = new ArrayList<TabBaseFragment>();

        public MainAdapter(FragmentManager fm) {
            super(fm);
            this.fm = fm;
            fragments.add(new TabHotFragment());
            fragments.add(new TabHotHistoryFragment());
        }

        /**
         * The body is empty and super is not called, so a page that moves off screen keeps its
         * fragment.
         */
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        public int getCount() {
            return fragments.size();
        }

        public Fragment getItem(int position) {
            Fragment fragment = null;
            try {
                fragment =  fragments.get(position);
                // Registers the fragment with the pager for its position.
                mWrapper.setObjectForPosition(fragment, position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return fragment;
        }

    }
}
