/*
 * Stand-in for the spinnerwheel library's AbstractWheel (not served by any registry): a wheel of
 * items from an AbstractWheelTextAdapter with one current item. It keeps the item views around
 * the current item as its children; WheelVerticalView lays them out and moves them by touch.
 */
package antistatic.spinnerwheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWheel extends ViewGroup {

    /** Items in sight at rest: the current one in the middle and two on each side. */
    protected static final int VISIBLE_ITEMS = 5;
    /** One more item on each side, seen while the wheel is moved. */
    protected static final int SLOTS = VISIBLE_ITEMS + 2;

    /** slots[i] shows item currentItem + i - SLOTS / 2, or is null past either end. */
    protected final View[] slots = new View[SLOTS];
    private AbstractWheelTextAdapter viewAdapter;
    private int currentItem;
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            setCurrentItem(currentItem);
        }
    };

    public AbstractWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        if (viewAdapter != null) {
            viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        viewAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        setCurrentItem(currentItem);
    }

    protected int getItemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    /**
     * Makes index the current item, kept within the items, and shows the items around it.
     */
    public void setCurrentItem(int index) {
        currentItem = Math.max(0, Math.min(index, getItemsCount() - 1));
        int count = getItemsCount();
        for (int i = 0; i < SLOTS; i++) {
            int item = currentItem + i - SLOTS / 2;
            View old = slots[i];
            View view = item >= 0 && item < count ? viewAdapter.getItem(item, old, this) : null;
            if (view != old) {
                if (old != null) {
                    removeView(old);
                }
                if (view != null) {
                    addView(view);
                }
            }
            slots[i] = view;
        }
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    protected void notifyScrollingStarted() {
        for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
            listener.onScrollingStarted(this);
        }
    }

    protected void notifyScrollingFinished() {
        for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
            listener.onScrollingFinished(this);
        }
    }
}
