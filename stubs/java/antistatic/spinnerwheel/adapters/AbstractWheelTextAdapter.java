/*
 * Stand-in for the spinnerwheel library's AbstractWheelTextAdapter (not served by any registry):
 * gives a wheel one view per item, inflated from an item layout (or a plain TextView) and showing
 * getItemText, and tells the wheels that show it when its data changed.
 */
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {

    /** No layout (a plain TextView is made) or no text view id (the item view itself shows the text). */
    public static final int NO_RESOURCE = 0;

    private final DataSetObservable observable = new DataSetObservable();
    protected Context context;
    protected int itemResource;
    protected int itemTextResource;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResource = itemResource;
        this.itemTextResource = itemTextResource;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public View getItem(int index, View convertView, ViewGroup parent) {
        if (convertView == null) {
            if (itemResource == NO_RESOURCE) {
                convertView = new TextView(context);
            } else {
                convertView = LayoutInflater.from(context).inflate(itemResource, parent, false);
            }
        }
        View textView = itemTextResource == NO_RESOURCE ? convertView : convertView.findViewById(itemTextResource);
        if (textView instanceof TextView) {
            ((TextView) textView).setText(getItemText(index));
        }
        return convertView;
    }

    public void notifyDataChanged() {
        observable.notifyChanged();
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }
}
