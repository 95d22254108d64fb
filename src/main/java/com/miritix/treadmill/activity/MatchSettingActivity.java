/*
 * Shows match settings as two swipeable pages, both MatchSettingFragment instances told apart only
 * by business type 1 and 2. Tapping a tab's text switches the ViewPager page, and each page
 * selection moves the indicator line under the matching tab.
 */
package com.miritix.treadmill.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.miritix.treadmill.R;
import com.miritix.treadmill.fragment.MatchSettingFragment;
import com.miritix.treadmill.pub.base.MyActivityBase;
import com.kira.kiralibrary.tools.ViewTools;

import java.util.ArrayList;
import java.util.List;

public class MatchSettingActivity extends MyActivityBase {

    /**
     * Both fragments are built with the activity and handed to the adapter as fixed instances, so
     * getItem never creates new ones.
     */
    private MatchSettingFragment speedFragment = new MatchSettingFragment();
    private MatchSettingFragment skillFragment = new MatchSettingFragment();
    private ViewPager mViewPager;
    private View line1;
    private RelativeLayout.LayoutParams params;

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_match_setting);
    }

    @Override
    public void initModule() {
        setBackBtn();
        setMyTitle(getString(R.string.match_settting));
        ViewTools.setViewClickListener(this, R.id.speed_text, this);
        ViewTools.setViewClickListener(this, R.id.skill_text, this);
        line1 = findViewById(R.id.line1);
        // Read once and reused; onSelect edits this same params object each time.
        params = (RelativeLayout.LayoutParams) line1.getLayoutParams();
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        initViewPager();
    }

    private void initViewPager() {
        // The types are set before setAdapter, ahead of the pager attaching the fragments.
        speedFragment.setBusinessType(1);
        skillFragment.setBusinessType(2);
        final List<Fragment> mFragments = new ArrayList<>();
        mFragments.add(speedFragment);
        mFragments.add(skillFragment);
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(
                getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return mFragments.size();
            }

            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }
        };
        mViewPager.setAdapter(adapter);
        // Only page changes reach onSelect, so the indicator's starting place comes from the
        // layout.
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                onSelect(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    private void onSelect(int position) {
        switch (position) {
            case 0:
                // addRule with the same verb replaces the previous ALIGN_LEFT anchor, so switching
                // tabs never leaves two anchors; setLayoutParams then applies the change.
                params.addRule(RelativeLayout.ALIGN_LEFT, R.id.speed_text);
                line1.setLayoutParams(params);
                break;
            case 1:
                params.addRule(RelativeLayout.ALIGN_LEFT, R.id.skill_text);
                line1.setLayoutParams(params);
                break;
        }
    }

    @Override
    public void initData() {

    }

    @Override
    public void setSpecialListener() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.speed_text:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.skill_text:
                mViewPager.setCurrentItem(1);
                break;
        }
        super.onClick(v);
    }
}
