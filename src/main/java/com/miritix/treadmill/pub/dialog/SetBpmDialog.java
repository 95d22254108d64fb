/*
 * Presents one spinner wheel of caller-supplied strings in a styled dialog, with a settable title
 * and confirm listener, and reports the chosen index or string. initAdapter must run before
 * getCurrentItem or getCurrentString, because it looks up the wheel and stores the list. It starts
 * the selection at the middle entry. After each scroll, the adapter highlights the settled row in
 * white and the others in grey.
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
import com.kira.kiralibrary.tools.ViewTools;

import java.util.ArrayList;

public class SetBpmDialog implements View.OnClickListener {

    private ArrayList<String> list;
    private AbstractWheel wheel;
    private Activity activity;
    private View view;
    private final Dialog dialog;
    private int greyColor, whiteColor;
    private boolean isScrolling;

    public SetBpmDialog(Activity activity) {
        this.activity = activity;
        view = LayoutInflater.from(activity).inflate(R.layout.dialog_set_bpm, null);
        greyColor = activity.getResources().getColor(R.color.theme_greybbbbbb);
        whiteColor = activity.getResources().getColor(R.color.theme_white);
        dialog = Mdialog.createMyViewAndStyleDialog(activity, R.style.my_style_dialog, view);
    }


    public void setPostListener(View.OnClickListener listener) {
        // Nothing here registers onClick on the confirm text, so the caller's listener alone
        // handles it, including any dismissal.
        ViewTools.setViewClickListener(view, R.id.post_text, listener);
    }

    public void setTitle(String title) {
        ViewTools.setStringToTextView(view, R.id.title_text, title);
    }

    public int getCurrentItem() {
        return wheel.getCurrentItem();
    }

    public String getCurrentString() {
        // Indexes into the list passed to initAdapter, which is held by reference, so changes the
        // caller makes to that list show up here.
        return list.get(wheel.getCurrentItem());
    }

    public void initAdapter(ArrayList<String> list) {
        this.list = list;
        wheel = (AbstractWheel) view.findViewById(R.id.wheel_view);
        WheelAdapter adapter = new WheelAdapter(activity, list);
        wheel.setViewAdapter(adapter);
        addScrollingListener(wheel, adapter);
        // The middle entry comes from integer division: 5 items select index 2, and 4 items also
        // select index 2. Adapter and wheel get the same index so the first highlight matches the
        // visible row.
        adapter.setIndex(list.size() / 2);
        wheel.setCurrentItem(list.size() / 2);
    }

    private void addScrollingListener(AbstractWheel abstractWheel
            , final WheelAdapter adapter) {
        abstractWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(AbstractWheel wheel) {
                isScrolling = true;
            }

            @Override
            public void onScrollingFinished(AbstractWheel wheel) {
                int index = wheel.getCurrentItem();
                isScrolling = false;
                // Storing the settled index and notifying the adapter recolours the rows: white
                // for that index, grey for the rest.
                adapter.setIndex(index);
            }
        });
    }

    private class WheelAdapter extends AbstractWheelTextAdapter {
        private ArrayList<String> list;
        private int currentIndex;

        protected WheelAdapter(Context context, ArrayList<String> list) {
            super(context, R.layout.adapter_wheel, NO_RESOURCE);
            this.list = list;
        }

        public void setIndex(int index) {
            currentIndex = index;
            notifyDataChanged();
        }

        /**
         * Swaps in a new list and highlighted index together, then redraws.
         */
        public void dataChange(ArrayList<String> newList, int newIndex) {
            this.list = newList;
            currentIndex = newIndex;
            notifyDataChanged();
        }

        @Override
        public View getItem(final int position, View convertView, ViewGroup parent) {
            View view = super.getItem(position, convertView, parent);
            TextView textView = ViewTools.setStringToTextView(view, R.id.wheel_text, list.get(position));
            // Mid-scroll, rows keep their previous colour until the settle callback resets the
            // index.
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.post_text:
                dismiss();
                break;
        }
    }
}
