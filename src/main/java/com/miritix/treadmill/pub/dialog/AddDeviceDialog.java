/*
 * Shows a styled dialog holding a list of Bluetooth devices, shown through an AddDeviceAdapter
 * that starts with this class's empty device list. Callers attach an item-click listener, push
 * fresh device lists through updateList, and call show and dismiss. Tapping the root layout
 * dismisses the dialog.
 */
package com.miritix.treadmill.pub.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.miritix.treadmill.R;
import com.miritix.treadmill.adapter.AddDeviceAdapter;
import com.kira.kiralibrary.style.Mdialog;
import com.kira.kiralibrary.tools.ViewTools;

import java.util.ArrayList;

public class AddDeviceDialog implements View.OnClickListener {
    private Activity activity;
    private View view;
    private final Dialog dialog;
    private ListView listView;
    private AddDeviceAdapter adapter;
    private ArrayList<BluetoothDevice> list = new ArrayList<>();

    public AddDeviceDialog(final Activity activity) {
        this.activity = activity;
        view = LayoutInflater.from(activity).inflate(R.layout.dialog_add_device, null);
        dialog = Mdialog.createMyViewAndStyleDialog(activity, R.style.my_style_dialog, view);
        ViewTools.setViewClickListener(view, R.id.parent_layout, this);
        listView = (ListView) view.findViewById(R.id.listview);
        // The adapter is built over the field's initial empty list, so the list view shows no rows
        // until updateList hands over real devices.
        adapter = new AddDeviceAdapter(activity, list);
        listView.setAdapter(adapter);

    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void updateList(ArrayList<BluetoothDevice> list) {
        // The field takes the caller's list by reference rather than copying it, and the same list
        // is handed to the adapter so the view redraws with the new devices.
        this.list = list;
        adapter.dataChange(list);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.parent_layout:
                dismiss();
                break;
        }
    }
}
