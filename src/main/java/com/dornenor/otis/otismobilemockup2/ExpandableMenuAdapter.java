/*
 * ExpandableListView asks this adapter for counts, items and views by position. Every lookup goes
 * from the group position to the group name, and then through the children map by that name. The
 * adapter keeps no copies, so changes to the lists given to the constructor show up at the next
 * redraw.
 */
package com.dornenor.otis.otismobilemockup2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Main menu adapter: group names, and under each group the child labels stored under its name.
 * getChild returns the label, which the menu uses to pick the screen to open.
 */
public class ExpandableMenuAdapter extends BaseExpandableListAdapter
{
    private Activity activity;
    private List<String> groups;
    /**
     * Keyed by group name, not position, so two groups with the same name share one child list.
     */
    private HashMap<String, List<String>> children;

    public ExpandableMenuAdapter(Activity activity, List<String> groups, HashMap<String, List<String>> children)
    {
        this.activity = activity;
        this.groups = groups;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * A group with no entry in children has no child rows.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // The group name is looked up in the map, so a child list stored under a slightly
        // different name counts as no children.
        List<String> items = children.get(groups.get(groupPosition));
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions serve as IDs. They are unique only within their level, and child IDs repeat
        // across groups.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Reporting IDs as unstable matches position-based IDs that change when the lists change.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        // A recycled row is reused and only its text is replaced, so both row layouts must keep
        // android.R.id.text1.
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText((String) getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText((String) getChild(groupPosition, childPosition));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
