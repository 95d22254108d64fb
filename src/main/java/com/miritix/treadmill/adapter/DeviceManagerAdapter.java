/*
 * Lists the treadmills this user connected before, from HistoryDeviceResult, and shows a status
 * mark on the row whose address equals connectAddress. dataChange replaces the list and
 * setConnectAddress replaces the address. Either call redraws every row, so the mark follows the
 * connected device without rebuilding the list.
 */
package com.miritix.treadmill.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miritix.treadmill.R;
import com.miritix.treadmill.pub.ViewHolder;
import com.miritix.treadmill.pub.base.MBaseAdapter;
import com.miritix.treadmill.pub.result.HistoryDeviceResult;

import java.util.ArrayList;

/**
 * Treadmills this user connected before: name and address; the connected one is marked.
 */
public class DeviceManagerAdapter extends MBaseAdapter {
    private ArrayList<HistoryDeviceResult.DataBean> list = new ArrayList<>();
    /**
     * Address of the connected treadmill, null when none is connected.
     */
    private String connectAddress;

    public DeviceManagerAdapter(Context context, ArrayList<HistoryDeviceResult.DataBean> list) {
        super(context);
        this.list = list;
    }

    public void dataChange(ArrayList<HistoryDeviceResult.DataBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    /**
     * Passing null clears the mark, because a String never equals null in the check in getView.
     */
    public void setConnectAddress(String connectAddress) {
        this.connectAddress = connectAddress;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The ViewHolder is created and tagged only for a new row; a reused row gives back the
        // holder with its three text views already found.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = getLayoutInflater().inflate(R.layout.adapter_device_manager, null);
            holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
            holder.addressText = (TextView) convertView.findViewById(R.id.address_text);
            holder.statusText = (TextView) convertView.findViewById(R.id.status_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HistoryDeviceResult.DataBean dataBean = list.get(position);
        holder.nameText.setText(dataBean.getDevice_title());
        holder.addressText.setText(dataBean.getDevice_mac());
        // Both branches set the mark, because a recycled row may still carry it.
        if (dataBean.getDevice_mac() != null && dataBean.getDevice_mac().equals(connectAddress)) {
            holder.statusText.setVisibility(View.VISIBLE);
        } else {
            holder.statusText.setVisibility(View.GONE);
        }
        return convertView;
    }
}
