package com.zenvolor.eyoklama.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Shows each item of a list in its own row. getView only inflates the row layout, or returns the
 * recycled row as it is, so callers override it to fill the row.
 */
public class ObjectListAdapter<T> extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<T> items;
    private final int layout;

    public ObjectListAdapter(Context context, List<T> items, int layout) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView != null)
            return convertView;

        return inflater.inflate(layout, parent, false);
    }
}
