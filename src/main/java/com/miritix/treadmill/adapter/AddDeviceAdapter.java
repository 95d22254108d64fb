/*
 * Shows the Bluetooth devices found by a scan, one row per device, on top of MBaseAdapter. The
 * list is held by reference. dataChange swaps in a new list and redraws the rows.
 */
package com.miritix.treadmill.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.ViewHolder;
import com.miritix.treadmill.pub.base.MBaseAdapter;

import java.util.ArrayList;

/**
 * Bluetooth devices found by a scan: name and address.
 */
public class AddDeviceAdapter extends MBaseAdapter {
    private ArrayList<BluetoothDevice> list = new ArrayList<>();

    /**
     * The list is kept as given, not copied, and must not be null, because getCount calls size on
     * it.
     */
    public AddDeviceAdapter(Activity activity, ArrayList<BluetoothDevice> list) {
        super(activity);
        this.list = list;
    }

    public void dataChange(ArrayList<BluetoothDevice> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when the list view has none to reuse; the ViewHolder tag spares
        // looking up the two text views on later calls.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = getLayoutInflater().inflate(R.layout.adapter_add_device, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
            holder.addressText = (TextView) convertView.findViewById(R.id.address_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BluetoothDevice device = list.get(position);
        // Both texts are set on every call, so a reused row never keeps another device's name or
        // address.
        holder.nameText.setText(device.getName());
        holder.addressText.setText(device.getAddress());
        return convertView;
    }
}
