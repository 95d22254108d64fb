/*
 * Shows personal results on three swipeable pages. Each page is a PersonRecordFragment set to
 * business type 1, 2 or 3, for distance, time and heat. Tapping one of the three header labels
 * moves the ViewPager to the matching page. Selecting a page, by swipe or by tap, moves the
 * underline view under that page's label. initModule looks up views in the layout that
 * onCreateView sets, so onCreateView must run first.
 */
package com.miritix.treadmill.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;

import com.miritix.treadmill.R;
import com.miritix.treadmill.fragment.PersonRecordFragment;
import com.miritix.treadmill.pub.base.MyActivityBase;
import com.kira.kiralibrary.tools.ViewTools;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 个人成绩
 */
public class PersonRecordActivity extends MyActivityBase {
    private ViewPager mViewPager;
    private View line1;
    /**
     * Layout params of the underline, fetched once in initModule. onSelect edits this same object
     * on each page change and then assigns it back to the view.
     */
    private RelativeLayout.LayoutParams params;
    private int date_type = 1;

    /**
     * The three fragments are created with the activity and kept in fields, so onActivityResult
     * can reach the distance page directly.
     */
    private PersonRecordFragment distanceFragment = new PersonRecordFragment();//里程排名
    private PersonRecordFragment timeFragment = new PersonRecordFragment();//时间排名
    private PersonRecordFragment heatFragment = new PersonRecordFragment();//热量排名

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_person_record);
    }

    @Override
    public void initModule() {
        setBackBtn();
        ViewTools.setViewClickListener(this, R.id.distance_text, this);
        ViewTools.setViewClickListener(this, R.id.time_text, this);
        ViewTools.setViewClickListener(this, R.id.heat_text, this);
        line1 = findViewById(R.id.nav_line);
        params = (RelativeLayout.LayoutParams) line1.getLayoutParams();
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // With three pages, a limit of 3 keeps every page in memory once created, so a page two
        // away from the current one is not torn down.
        mViewPager.setOffscreenPageLimit(3);
        initViewPager();
    }

    private void initViewPager() {
        // The business types 1, 2 and 3 are set before the adapter hands out the fragments. Their
        // order matches page positions 0, 1 and 2 and the label ids used in onClick and onSelect.
        distanceFragment.setBusinessType(1);
        timeFragment.setBusinessType(2);
        heatFragment.setBusinessType(3);
        final List<Fragment> mFragments = new ArrayList<>();
        mFragments.add(distanceFragment);
        mFragments.add(timeFragment);
        mFragments.add(heatFragment);
        // The adapter hands out the same fragment instances held in mFragments, indexing the list
        // directly by page position.
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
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
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // onPageSelected fires both for swipes and for the setCurrentItem calls in
                // onClick, so the underline is moved only here.
                onSelect(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Aligns the underline's left edge with the label of the selected page. A position outside 0
     * to 2 leaves the underline where it is.
     */
    private void onSelect(int position) {
        switch (position) {
            case 0:
                params.addRule(RelativeLayout.ALIGN_LEFT, R.id.distance_text);
                line1.setLayoutParams(params);
                break;
            case 1:
                params.addRule(RelativeLayout.ALIGN_LEFT, R.id.time_text);
                line1.setLayoutParams(params);
                break;
            case 2:
                params.addRule(RelativeLayout.ALIGN_LEFT, R.id.heat_text);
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
            case R.id.distance_text:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.time_text:
                mViewPager.setCurrentItem(1);
                break;
            case R.id.heat_text:
                mViewPager.setCurrentItem(2);
                break;
        }
        // The base class still receives every click after the page switch.
        super.onClick(v);
    }

    @Override
    public void success(int requestCode, String result) {
        super.success(requestCode, result);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the distance page is given the result; the time and heat pages never see it.
        distanceFragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
