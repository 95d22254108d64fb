/*
 * Stand-in for SmartRefreshLayout (not served by any registry): wraps one content view (a list).
 * Pulling the content down while it is at its top starts a refresh, pulling it up while it is at
 * its bottom starts a load-more, each only while enabled: the content stays moved aside with a
 * spinner in the gap and the listener is told, until finishRefresh / finishLoadmore.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadmoreListener;

public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    private static final int IDLE = 0;
    private static final int REFRESHING = 1;
    private static final int LOADING = 2;
    /** The content follows the finger at half its speed. */
    private static final float DRAG_RATE = 0.5f;

    private final ProgressBar header;
    private final ProgressBar footer;
    /** Height of the gap a spinner shows in, and how far the content must be pulled to start. */
    private final int indicatorHeight;
    private final int touchSlop;
    private View content;
    private boolean enableRefresh = true;
    private boolean enableLoadmore = true;
    private OnRefreshLoadmoreListener listener;
    private int state = IDLE;
    private boolean pulling;
    private boolean pullingDown;
    private float downY;
    /** How far the content is moved: down when positive, up when negative. */
    private int offset;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        indicatorHeight = (int) (60 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // This stub always shows plain spinners above and below the content, unlike
        // SmartRefreshLayout, which takes its header and footer as views given in the layout or
        // through setRefreshHeader and setRefreshFooter.
        header = new ProgressBar(context);
        footer = new ProgressBar(context);
        header.setVisibility(INVISIBLE);
        footer.setVisibility(INVISIBLE);
        addView(header);
        addView(footer);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer) {
                content = child;
            }
        }
    }

    public void setEnableRefresh(boolean enable) {
        enableRefresh = enable;
    }

    public void setEnableLoadmore(boolean enable) {
        enableLoadmore = enable;
    }

    public void setOnRefreshLoadmoreListener(OnRefreshLoadmoreListener listener) {
        this.listener = listener;
    }

    public void finishRefresh() {
        if (state == REFRESHING) {
            state = IDLE;
            setOffset(0);
        }
    }

    public void finishLoadmore() {
        if (state == LOADING) {
            state = IDLE;
            setOffset(0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        if (content != null) {
            measureChild(content, widthMeasureSpec, heightMeasureSpec);
            width = content.getMeasuredWidth();
            height = content.getMeasuredHeight();
        }
        int indicatorSpec = MeasureSpec.makeMeasureSpec(indicatorHeight, MeasureSpec.AT_MOST);
        header.measure(indicatorSpec, indicatorSpec);
        footer.measure(indicatorSpec, indicatorSpec);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (content != null) {
            content.layout(0, 0, width, height);
        }
        layoutIndicator(header, width, (indicatorHeight - header.getMeasuredHeight()) / 2);
        layoutIndicator(footer, width, height - (indicatorHeight + footer.getMeasuredHeight()) / 2);
    }

    private void layoutIndicator(View indicator, int width, int top) {
        int left = (width - indicator.getMeasuredWidth()) / 2;
        indicator.layout(left, top, left + indicator.getMeasuredWidth(), top + indicator.getMeasuredHeight());
    }

    /**
     * A pull starts when the finger has moved past the touch slop towards an enabled action and
     * the content cannot scroll further that way.
     */
    private boolean startPull(float dy) {
        if (state != IDLE || content == null) {
            return false;
        }
        if (dy > touchSlop && enableRefresh && !content.canScrollVertically(-1)) {
            pullingDown = true;
        } else if (dy < -touchSlop && enableLoadmore && !content.canScrollVertically(1)) {
            pullingDown = false;
        } else {
            return false;
        }
        pulling = true;
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!pulling) {
                    startPull(event.getY() - downY);
                }
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulling = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pulling || startPull(event.getY() - downY)) {
                    int pull = (int) ((event.getY() - downY) * DRAG_RATE);
                    setOffset(pullingDown ? Math.max(0, pull) : Math.min(0, pull));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    if (offset >= indicatorHeight) {
                        startRefresh();
                    } else if (offset <= -indicatorHeight) {
                        startLoadmore();
                    } else {
                        setOffset(0);
                    }
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void startRefresh() {
        state = REFRESHING;
        setOffset(indicatorHeight);
        listener.onRefresh(this);
    }

    private void startLoadmore() {
        state = LOADING;
        setOffset(-indicatorHeight);
        listener.onLoadmore(this);
    }

    /**
     * This stub moves the content and shows or hides the spinners at once, with no animation,
     * unlike SmartRefreshLayout, which animates the content back when a refresh or load-more
     * finishes or a short pull is let go.
     */
    private void setOffset(int offset) {
        this.offset = offset;
        if (content != null) {
            content.setTranslationY(offset);
        }
        header.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        footer.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
    }
}
