/*
 * Feeds an expandable list with notifications: each notification is one group whose row shows its
 * title and send date, and whose single child row shows its content. Rows use Android's built-in
 * one- and two-line list layouts and reuse convertView when the list hands one back, setting the
 * text again each time.
 */
package com.zenvolor.eyoklama.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zenvolor.eyoklama.Models.NotificationListModel;

import java.util.ArrayList;

/**
 * Shows each notification as a group with its title and send date, and its content as the group's
 * one child.
 */
public class MyExpandableListAdapter extends BaseExpandableListAdapter {

    private final LayoutInflater inflater;
    /**
     * Held as given, not copied, so changes the caller makes to the list appear once the list is
     * redrawn after notifyDataSetChanged.
     */
    private final ArrayList<NotificationListModel> notifications;

    public MyExpandableListAdapter(Context context, ArrayList<NotificationListModel> notifications) {
        this.inflater = LayoutInflater.from(context);
        this.notifications = notifications;
    }

    @Override
    public int getGroupCount() {
        return notifications.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // There is always one child, so childPosition is always 0 and getChild ignores it.
        return 1;
    }

    @Override
    public NotificationListModel getGroup(int groupPosition) {
        return notifications.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return notifications.get(groupPosition).getNtfContent();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions and hasStableIds is false, so an id names whatever notification sits
        // at that place now.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = inflater.inflate(android.R.layout.simple_expandable_list_item_2, parent, false);

        // Text is set on every call because a recycled row still shows the notification it last
        // held.
        NotificationListModel notification = getGroup(groupPosition);
        ((TextView) view.findViewById(android.R.id.text1)).setText(notification.getNtfTitle());
        ((TextView) view.findViewById(android.R.id.text2)).setText(notification.getNtfSendDate());

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);

        ((TextView) view.findViewById(android.R.id.text1)).setText(getChild(groupPosition, childPosition));

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Content rows cannot be selected, so clicks on them are not reported to a child click
        // listener.
        return false;
    }
}
