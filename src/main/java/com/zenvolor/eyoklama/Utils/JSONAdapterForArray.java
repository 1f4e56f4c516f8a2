package com.zenvolor.eyoklama.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows each object of a JSON array in its own row. getView only inflates a new row, never handing
 * back a recycled one, since callers fill a row once and mark it with a tag; callers override it to
 * fill the row.
 * getItem gives null for an entry that is not an object.
 */
public class JSONAdapterForArray extends BaseAdapter {

    private final LayoutInflater inflater;
    private final JSONArray array;
    private final int layout;

    public JSONAdapterForArray(Context context, JSONArray array, int layout) {
        this.inflater = LayoutInflater.from(context);
        this.array = array;
        this.layout = layout;
    }

    @Override
    public int getCount() {
        return array.length();
    }

    @Override
    public JSONObject getItem(int position) {
        return array.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return inflater.inflate(layout, parent, false);
    }
}
