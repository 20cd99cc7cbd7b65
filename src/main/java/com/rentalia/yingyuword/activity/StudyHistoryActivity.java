/*
 * Shows a study history screen with four swipeable pages under a tab strip. A pager adapter builds
 * each page as either a StudyHistoryViewedFragment or a StudyHistoryMarkFragment given a type
 * code. The tab strip takes its first labels from tabTitles through the adapter. The four listener
 * callbacks later relabel one tab each with a count. Views must be bound before the pager is
 * wired, and the tabs are linked only after the adapter is set.
 */
package com.rentalia.yingyuword.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.view.FontSizeListener;

public class StudyHistoryActivity extends BaseActivity implements FontSizeListener {

    @BindView(R.id.study_history_viewpager)
    public ViewPager mViewPager;

    @BindView(R.id.study_history_tab_layout)
    public TabLayout mTabLayout;

    private StudyHistoryPagerAdapter pagerAdapter;

    /**
     * Indexed by page position in getPageTitle, so its length must match getCount; the count
     * callbacks below overwrite these labels later.
     */
    private String[] tabTitles = new String[]{"我看过的", "收藏", "错题本", "标记不再出现"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_history);
        // Fills mViewPager and mTabLayout from the layout; touching them before this call would
        // throw a NullPointerException.
        ButterKnife.bind(this);

        // With four pages, a limit of three keeps every other page on either side alive, so all
        // four fragments stay created while swiping.
        mViewPager.setOffscreenPageLimit(3);
        pagerAdapter = new StudyHistoryPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(pagerAdapter);
        // Must follow setAdapter, because the tabs are created from the adapter's count and page
        // titles; getTabAt in the callbacks relies on these four tabs existing.
        mTabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * Creates a fresh fragment per position; FragmentPagerAdapter keeps it in the fragment manager
     * after its first creation.
     */
    private class StudyHistoryPagerAdapter extends FragmentPagerAdapter {

        public StudyHistoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Type codes do not follow position order: position 1 gets 1, position 2 gets 4, and
            // any position from 3 up gets 2.
            if (position == 0) {

                StudyHistoryViewedFragment fragment = new StudyHistoryViewedFragment();
                return fragment;
            } else if (position == 1) {
                StudyHistoryMarkFragment fragment = new StudyHistoryMarkFragment();
                fragment.setType(1);
                return fragment;
            } else if (position == 2) {
                StudyHistoryMarkFragment fragment = new StudyHistoryMarkFragment();
                fragment.setType(4);
                return fragment;
            } else {
                StudyHistoryMarkFragment fragment = new StudyHistoryMarkFragment();
                fragment.setType(2);
                return fragment;
            }
        }

        @Override
        @Nullable
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public int getCount() {
            return 4;
        }
    }


    @Override
    public void onSmallSelected(int count) {
        // Count rule shared by all four callbacks: above 999 shows a capped suffix, e.g. 1500
        // gives (999+); 1 to 999 shows the number, e.g. 42 gives (42); zero or negative restores
        // the bare title.
        if (count > 0) {
            if (count > 999) {
                mTabLayout.getTabAt(0).setText("我看过的 (999+)");
            } else {
                mTabLayout.getTabAt(0).setText("我看过的 (" + count + ")");
            }

        } else {

            mTabLayout.getTabAt(0).setText("我看过的");
        }
    }

    /**
     * Same count rule as onSmallSelected, applied to the tab at index 1.
     */
    @Override
    public void onMediumSelected(int count) {

        if (count > 0) {
            if (count > 999) {

                mTabLayout.getTabAt(1).setText("收藏 (999+)");
            } else {

                mTabLayout.getTabAt(1).setText("收藏 (" + count + ")");
            }

        } else {

            mTabLayout.getTabAt(1).setText("收藏");
        }

    }

    /**
     * Same count rule, applied to the tab at index 2.
     */
    @Override
    public void onLargeSelected(int count) {

        if (count > 0) {

            if (count > 999) {

                mTabLayout.getTabAt(2).setText("错题本 (999+)");
            } else {

                mTabLayout.getTabAt(2).setText("错题本 (" + count + ")");
            }

        } else {

            mTabLayout.getTabAt(2).setText("错题本");
        }

    }

    /**
     * Same count rule, applied to the last tab, index 3.
     */
    @Override
    public void onExtraLargeSelected(int count) {

        if (count > 0) {

            if (count > 999) {

                mTabLayout.getTabAt(3).setText("不再出现 (999+)");
            } else {

                mTabLayout.getTabAt(3).setText("不再出现 (" + count + ")");
            }

        } else {

            mTabLayout.getTabAt(3).setText("不再出现");
        }
    }

    @OnClick(R.id.btn_back)
    public void onClickBack() {

        // Closes this screen and returns to the previous activity in the back stack.
        finish();
    }

}
