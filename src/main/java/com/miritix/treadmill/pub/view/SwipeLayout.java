package com.miritix.treadmill.pub.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * 侧滑删除的列表行布局
 * The first child is the row's content and fills the width; the second child (the delete part) sits
 * hidden to its right. A sideways swipe to the left shows it, a swipe back or a tap hides it again.
 * A tap on a closed row is handed on as an item click of the list that holds the row.
 */
public class SwipeLayout extends ViewGroup {
    private Scroller scroller;
    private int touchSlop;
    private boolean swipeEnabled = true;
    private boolean swiping;
    private float downX, downY;
    private int downScrollX;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getChildAt(0);
        measureChild(content, widthMeasureSpec, heightMeasureSpec);
        int width = resolveSize(content.getMeasuredWidth(), widthMeasureSpec);
        int height = resolveSize(content.getMeasuredHeight(), heightMeasureSpec);
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        if (getChildCount() > 1) {
            View delete = getChildAt(1);
            delete.measure(getChildMeasureSpec(widthMeasureSpec, 0, delete.getLayoutParams().width),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l, height = b - t;
        getChildAt(0).layout(0, 0, width, height);
        if (getChildCount() > 1)
            getChildAt(1).layout(width, 0, width + getChildAt(1).getMeasuredWidth(), height);
    }

    private int getDeleteWidth() {
        return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                startSwipe(ev);
                break;
        }
        return swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (startSwipe(ev)) {
                    int x = (int) (downScrollX + downX - ev.getX());
                    scrollTo(Math.max(0, Math.min(getDeleteWidth(), x)), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (swiping)
                    settle(getScrollX() > getDeleteWidth() / 2);
                else if (getScrollX() > 0)
                    settle(false);
                else
                    performItemClick();
                swiping = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                settle(swiping && getScrollX() > getDeleteWidth() / 2);
                swiping = false;
                break;
        }
        return true;
    }

    private void onDown(MotionEvent ev) {
        scroller.abortAnimation();
        downX = ev.getX();
        downY = ev.getY();
        downScrollX = getScrollX();
        swiping = false;
    }

    /**
     * A move wider than the touch slop and wider than high starts the swipe; the list may not
     * take the gesture over from then on.
     */
    private boolean startSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        if (!swiping && swipeEnabled && getDeleteWidth() > 0 && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
            swiping = true;
            if (getParent() != null)
                getParent().requestDisallowInterceptTouchEvent(true);
        }
        return swiping;
    }

    private void settle(boolean open) {
        int target = open ? getDeleteWidth() : 0;
        scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    /**
     * The row takes every touch it gets, so a plain tap is passed on to the list's item click.
     */
    private void performItemClick() {
        View row = this;
        ViewParent parent = getParent();
        while (parent instanceof View && !(parent instanceof AdapterView)) {
            row = (View) parent;
            parent = parent.getParent();
        }
        if (parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(row);
            if (position != AdapterView.INVALID_POSITION)
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
    }

    /**
     * A row put aside for reuse by the list comes back closed.
     */
    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        scroller.abortAnimation();
        scrollTo(0, 0);
    }
}
