/*
 * Adapts a list of FAQ items to an expandable list: each item is one group showing its title, with
 * exactly one child showing its content, drawn with the platform's built-in one-text row layouts.
 */
package com.travel.app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.w38s.data.FaqItem;

import java.util.ArrayList;

/**
 * Questions as groups, each with its answer as the only child.
 */
public class FaqAdapter extends BaseExpandableListAdapter {

    /**
     * The caller's list is kept, not copied, so changes to it show once the list is told to
     * refresh.
     */
    private final ArrayList<FaqItem> items;

    public FaqAdapter(ArrayList<FaqItem> items) {
        this.items = items;
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // There is always one child per group, so childPosition is 0 and the child is the item's
        // content.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return items.get(groupPosition).getContent();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions, which is why hasStableIds returns false.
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
        return row(android.R.layout.simple_expandable_list_item_1, items.get(groupPosition).getTitle(), convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_list_item_1, items.get(groupPosition).getContent(), convertView, parent);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answers cannot be selected; tapping a group still expands or collapses it.
        return false;
    }

    private View row(int layout, String text, View convertView, ViewGroup parent) {
        // A recycled view is reused as it is. Both built-in layouts hold a TextView with id text1,
        // so the same lookup serves groups and children.
        View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(text);
        return view;
    }
}
