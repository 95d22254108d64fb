/*
 * Lets the user pick a date with three spinner wheels for year, month and day, and returns it as a
 * yyyy-MM-dd string. The constructor fills the year list with the current year and the 50 before
 * it, months 1 to 12 and days 1 to 30, preselecting 1990, month 6 and day 6. Each wheel has its
 * own WheelAdapter; when a wheel stops scrolling, its adapter highlights the settled row. A year
 * or month change rebuilds the shared day list to that month's length. The isScrolling flag is
 * shared by all adapters so rows are not recoloured mid-scroll.
 */
package com.miritix.treadmill.pub.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelScrollListener;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import com.miritix.treadmill.R;
import com.kira.kiralibrary.style.Mdialog;
import com.kira.kiralibrary.tools.UsualTools;
import com.kira.kiralibrary.tools.ViewTools;

import java.util.ArrayList;

public class SelectDayDialog implements View.OnClickListener {

    private AbstractWheel dayWheel, monthWheel, yearWheel;
    private ArrayList<String> yearList = new ArrayList<>();
    private ArrayList<String> monthList = new ArrayList<>();
    private ArrayList<String> dayList = new ArrayList<>();
    private WheelAdapter dayAdapter;
    private Activity activity;
    private View view;
    private final Dialog dialog;
    /**
     * Colours for unselected and selected rows, read once from resources.
     */
    private int greyColor, whiteColor;
    /**
     * Set by whichever wheel starts scrolling and cleared when it stops; while true, getItem
     * leaves row colours untouched.
     */
    private boolean isScrolling;

    public SelectDayDialog(Activity activity) {
        this.activity = activity;
        view = LayoutInflater.from(activity).inflate(R.layout.dialog_select_day, null);
        greyColor = activity.getResources().getColor(R.color.theme_greybbbbbb);
        whiteColor = activity.getResources().getColor(R.color.theme_white);
        dialog = Mdialog.createMyViewAndStyleDialog(activity, R.style.my_style_dialog, view);

        // Each init builds its list, binds a wheel and registers its scroll listener. The
        // listeners read all three wheels, and all three are in place once the constructor
        // returns.
        initYearAdapter();
        initMonthAdapter();
        initDayAdapter();
    }

    /**
     * 设置完成监听器
     * @param listener
     */
    public void setPostListener(View.OnClickListener listener){
        // Nothing in this class registers onClick on the confirm text, so the caller's listener is
        // its only handler and dismissing is left to it.
        ViewTools.setViewClickListener(view, R.id.post_text, listener);
    }
    // 年
    private void initYearAdapter() {
        // The current year comes from formatting the clock time as yyyy. For a current year Y, the
        // list runs from Y-50 to Y, which is 51 entries, oldest first.
        int currentYear = Integer.parseInt(UsualTools.TimestampToDate(System.currentTimeMillis() + "", "yyyy"));
        int pastYear = currentYear - 50;
        for (int i = pastYear; i <= currentYear; i++) {
            String year = i + activity.getString(R.string.year);
            yearList.add(year);
        }

        yearWheel = (AbstractWheel) view.findViewById(R.id.year_wheel);
        WheelAdapter adapter = new WheelAdapter(activity, yearList);
        yearWheel.setViewAdapter(adapter);
        for (int i = 0, size = yearList.size(); i < size; i++) {
            String item = yearList.get(i);
            // Entries carry the localized year suffix, so the match compares against 1990 plus
            // that suffix. If 1990 falls outside the window, neither the wheel nor the adapter
            // index is changed.
            if (item.equals("1990" + activity.getString(R.string.year))) {
                yearWheel.setCurrentItem(i);
                adapter.setIndex(i);
            }
        }
        // Type 1 makes the scroll listener call onYearChange after the wheel settles.
        addScrollingListener(1, yearWheel, adapter);
    }

    // 月
    private void initMonthAdapter() {
        for (int i = 1; i <= 12; i++) {
            String month = i + activity.getString(R.string.month);
            monthList.add(month);
        }

        monthWheel = (AbstractWheel) view.findViewById(R.id.month_wheel);
        WheelAdapter adapter = new WheelAdapter(activity, monthList);
        monthWheel.setViewAdapter(adapter);
        for (int i = 0, size = monthList.size(); i < size; i++) {
            String item = monthList.get(i);
            // Month 6 sits at index 5, because the list starts at month 1.
            if (item.equals("6" + activity.getString(R.string.month))) {
                monthWheel.setCurrentItem(i);
                adapter.setIndex(i);
            }
        }
        addScrollingListener(2, monthWheel, adapter);
    }

    // 日
    private void initDayAdapter() {
        // The day list starts at 30 entries whatever the preselected month is. It is resized only
        // once the year or month wheel is scrolled.
        for (int i = 1; i <= 30; i++) {
            String day = i + activity.getString(R.string.day);
            dayList.add(day);
        }

        dayWheel = (AbstractWheel) view.findViewById(R.id.day_wheel);
        dayAdapter = new WheelAdapter(activity, dayList);
        dayWheel.setViewAdapter(dayAdapter);
        for (int i = 0, size = dayList.size(); i < size; i++) {
            String item = dayList.get(i);
            if (item.equals("6" + activity.getString(R.string.day))) {
                dayWheel.setCurrentItem(i);
                dayAdapter.setIndex(i);
            }
        }
        // Type 3 only updates the highlight; no other wheel is recomputed from the day.
        addScrollingListener(3, dayWheel, dayAdapter);
    }

    /**
     * type selects the follow-up after scrolling: 1 runs the year handler, 2 runs the month
     * handler, and any other value runs neither.
     */
    private void addScrollingListener(final int type, AbstractWheel abstractWheel, final WheelAdapter adapter) {
        abstractWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(AbstractWheel wheel) {
                isScrolling = true;
            }

            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                int index = wheel.getCurrentItem();
                isScrolling = false;
                // The adapter index is set before the year or month handler runs, and those
                // handlers then overwrite the day adapter's index with the clamped day.
                adapter.setIndex(index);
                if (type == 1) {
                    onYearChange();
                } else if (type == 2) {
                    onMonthChange();
                }
            }
        });
    }

    // 年变化
    private void onYearChange() {
        int monthCurrentItem = monthWheel.getCurrentItem();
        int index = dayWheel.getCurrentItem();
        // Month index 1 is February, and the other months have the same length every year, so a
        // year change only rebuilds the days there.
        if (monthCurrentItem == 1) {
            if (isLeanYear()) {
                setDaysChange(29);
                // A leap February has indexes 0 to 28. A larger day index is clamped to the last
                // day; for example, index 30 (day 31) becomes index 28 (day 29).
                if (index > 28) {
                    index = 28;
                }
            } else {
                setDaysChange(28);
                if (index > 27) {
                    index = 27;
                }
            }
            dayWheel.setCurrentItem(index);
            // dayList was refilled in place, so the adapter already shares it. dataChange resets
            // the highlighted index and notifies the wheel to redraw.
            dayAdapter.dataChange(dayList, index);
        }
    }


    private void onMonthChange() {
        int monthCurrentItem = monthWheel.getCurrentItem();
        int index = dayWheel.getCurrentItem();
        // Indexes are zero-based, so 0, 2, 4, 6, 7, 9 and 11 are the 31-day months January, March,
        // May, July, August, October and December. No clamp is needed, because 31 is the largest
        // length.
        if (monthCurrentItem == 0 || monthCurrentItem == 2 || monthCurrentItem == 4 || monthCurrentItem == 6 || monthCurrentItem == 7 || monthCurrentItem == 9 || monthCurrentItem == 11) {
            setDaysChange(31);
        } else if (monthCurrentItem == 1) {
            if (isLeanYear()) {
                setDaysChange(29);
                if (index > 28) {
                    index = 28;
                }
            } else {
                setDaysChange(28);
                if (index > 27) {
                    index = 27;
                }
            }
        } else if (monthCurrentItem == 3 || monthCurrentItem == 5 || monthCurrentItem == 8 || monthCurrentItem == 10) {
            setDaysChange(30);
            if (index > 29) {
                index = 29;
            }
        }
        dayWheel.setCurrentItem(index);
        dayAdapter.dataChange(dayList, index);
    }


    private void setDaysChange(int dayCount) {
        // The list object is reused rather than replaced, because getDate and the day adapter hold
        // the same reference.
        dayList.clear();
        for (int i = 1; i <= dayCount; i++) {
            String day = i + activity.getString(R.string.day);
            dayList.add(day);
        }
    }


    private boolean isLeanYear() {
        // The year is recovered by stripping the localized suffix from the selected entry. It is
        // then tested with the Gregorian rule: century years are leap only when divisible by 400,
        // and other years when divisible by 4. For example, 1900 is not a leap year, while 2000
        // and 1996 are.
        String yearTemp = yearList.get(yearWheel.getCurrentItem()).replace(activity.getString(R.string.year), "");
        int currentYear = Integer.parseInt(yearTemp);
        boolean isLeanYear = false;
        if (currentYear % 100 == 0) {
            if (currentYear % 400 == 0) {
                isLeanYear = true;
            }
        } else {
            if (currentYear % 4 == 0) {
                isLeanYear = true;
            }
        }
        return isLeanYear;
    }


    public String getDate() {
        String year = yearList.get(yearWheel.getCurrentItem());
        year = year.replace(activity.getString(R.string.year), "");
        String month = monthList.get(monthWheel.getCurrentItem());
        month = month.replace(activity.getString(R.string.month), "");
        String day = dayList.get(dayWheel.getCurrentItem());
        day = day.replace(activity.getString(R.string.day), "");
        // Single-digit parts are zero-padded by concatenating the int 0 with the string. For
        // example, year 1990, month 6 and day 6 give 1990-06-06.
        if (month.length() == 1) {
            month = 0 + month;
        }
        if (day.length() == 1) {
            day = 0 + day;
        }
        return year + "-" + month + "-" + day;
    }

    /**
     * Each wheel gets its own instance with its own highlighted index, but every instance reads
     * the outer isScrolling flag and colours.
     */
    private class WheelAdapter extends AbstractWheelTextAdapter {
        private ArrayList<String> list;
        private int currentIndex;

        protected WheelAdapter(Context context, ArrayList<String> list) {
            super(context, R.layout.adapter_wheel, NO_RESOURCE);
            this.list = list;
        }

        /**
         * Moves the highlight and asks the wheel to rebuild its visible rows.
         */
        public void setIndex(int index) {
            currentIndex = index;
            notifyDataChanged();
        }

        public void dataChange(ArrayList<String> newList, int newIndex) {
            this.list = newList;
            currentIndex = newIndex;
            notifyDataChanged();
        }

        @Override
        public View getItem(final int position, View convertView, ViewGroup parent) {
            View view = super.getItem(position, convertView, parent);
            TextView textView = ViewTools.setStringToTextView(view, R.id.wheel_text, list.get(position));
            // While a scroll is in progress, recycled rows keep whatever colour they had. The
            // highlight is recomputed once the wheel settles and setIndex triggers a redraw.
            if (!isScrolling) {
                if (position == currentIndex) {
                    textView.setTextColor(whiteColor);
                } else {
                    textView.setTextColor(greyColor);
                }
            }
            return view;
        }

        @Override
        public int getItemsCount() {
            return list.size();
        }

        @Override
        protected CharSequence getItemText(int index) {
            return list.get(index);
        }
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.post_text:
                dismiss();
                break;
        }
    }
}
