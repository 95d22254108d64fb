/*
 * Base for the list adapters: it keeps the context and one LayoutInflater made from it, which
 * subclasses use to inflate their rows.
 */
package com.miritix.treadmill.pub.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * 列表适配器的基类：保存context，提供LayoutInflater。
 * Subclasses give getCount and getView; rows are not looked up through getItem.
 */
public abstract class MBaseAdapter extends BaseAdapter {
    protected Context context;
    private LayoutInflater inflater;

    public MBaseAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public LayoutInflater getLayoutInflater() {
        return inflater;
    }

    /**
     * Always null, so a list's getItemAtPosition yields nothing; subclasses read rows from their
     * own lists.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // A row's id is simply its position.
        return position;
    }
}
