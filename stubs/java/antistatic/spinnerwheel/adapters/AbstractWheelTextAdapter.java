/*
 * Stand-in for the spinnerwheel library's AbstractWheelTextAdapter (not served by any registry):
 * gives a wheel one view per item, inflated from the item layout (a TextView) and showing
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

    /** No text view id: the item view itself shows the text. */
    public static final int NO_RESOURCE = 0;

    private final DataSetObservable observable = new DataSetObservable();
    private Context context;
    private int itemResource;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResource = itemResource;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public View getItem(int index, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(itemResource, parent, false);
        }
        if (convertView instanceof TextView) {
            ((TextView) convertView).setText(getItemText(index));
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
