/*
 * Stand-in for the spinnerwheel library's vertical wheel (not served by any registry): shows the
 * adapter's items stacked vertically with the current one in the middle. A vertical drag moves
 * the items and changes the current item as they pass the middle; on release it flings on and
 * then settles on the item in the middle. Scrolling listeners hear when a drag starts and when
 * the wheel has settled.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

public class WheelVerticalView extends AbstractWheel {

    private static final int FRAME_MS = 16;
    private static final int SETTLE_MS = 200;

    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private int itemHeight;
    /** How far the items are moved down from where they rest, in pixels. */
    private int offset;
    private float downY;
    private float lastY;
    private int lastScrollerY;
    private boolean dragging;
    private boolean scrolling;

    private final Runnable animation = new Runnable() {
        @Override
        public void run() {
            animateStep();
        }
    };

    public WheelVerticalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelVerticalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED ? widthMeasureSpec
                : MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int maxWidth = 0;
        itemHeight = 0;
        for (View child : slots) {
            if (child != null) {
                child.measure(childWidthSpec, unspecified);
                maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
                itemHeight = Math.max(itemHeight, child.getMeasuredHeight());
            }
        }
        if (itemHeight == 0) {
            itemHeight = (int) (48 * getResources().getDisplayMetrics().density);
        }
        int width = resolveSize(maxWidth, widthMeasureSpec);
        int height = resolveSize(itemHeight * VISIBLE_ITEMS, heightMeasureSpec);
        for (View child : slots) {
            if (child != null) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        positionItems();
    }

    private void positionItems() {
        int top = (getHeight() - itemHeight) / 2 + offset - SLOTS / 2 * itemHeight;
        for (View child : slots) {
            if (child != null) {
                child.layout(0, top, getWidth(), top + itemHeight);
            }
            top += itemHeight;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.forceFinished(true);
                removeCallbacks(animation);
                downY = event.getY();
                lastY = downY;
                // Touching a moving wheel takes it over at once.
                dragging = scrolling;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                if (!dragging && Math.abs(y - downY) > touchSlop) {
                    dragging = true;
                    lastY = y;
                    startScrolling();
                }
                if (dragging) {
                    int dy = (int) (y - lastY);
                    lastY += dy;
                    moveBy(dy);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getYVelocity();
                    lastScrollerY = 0;
                    if (Math.abs(velocity) > minFlingVelocity) {
                        scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                    }
                    animateStep();
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    private void startScrolling() {
        if (!scrolling) {
            scrolling = true;
            notifyScrollingStarted();
        }
    }

    /**
     * Moves the items down by dy pixels (up when negative). Each item that passes the middle
     * changes the current item; the wheel stops at its first and last item. Returns true when it
     * stopped there.
     */
    private boolean moveBy(int dy) {
        offset += dy;
        int half = itemHeight / 2;
        int current = getCurrentItem();
        while (offset > half && current > 0) {
            offset -= itemHeight;
            current--;
        }
        while (offset < -half && current < getItemsCount() - 1) {
            offset += itemHeight;
            current++;
        }
        boolean atEnd = false;
        if ((current == 0 && offset > 0) || (current == getItemsCount() - 1 && offset < 0)) {
            offset = 0;
            atEnd = true;
        }
        if (current != getCurrentItem()) {
            setCurrentItem(current);
        }
        positionItems();
        invalidate();
        return atEnd;
    }

    /**
     * One frame of the fling, then of the settling onto the middle item; once settled the
     * listeners are told.
     */
    private void animateStep() {
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            if (moveBy(y - lastScrollerY)) {
                scroller.forceFinished(true);
            }
            lastScrollerY = y;
            postDelayed(animation, FRAME_MS);
        } else if (offset != 0) {
            lastScrollerY = 0;
            scroller.startScroll(0, 0, 0, -offset, SETTLE_MS);
            postDelayed(animation, FRAME_MS);
        } else {
            scrolling = false;
            notifyScrollingFinished();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(animation);
        super.onDetachedFromWindow();
    }
}
