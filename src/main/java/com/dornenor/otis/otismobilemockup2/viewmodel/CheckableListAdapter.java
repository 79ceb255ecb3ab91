/*
 * Binds a list of string maps to list rows, one TextView per column key, with an optional checkbox
 * whose state is kept per row in checkstatus. Each constructor fills list (directly, from a
 * JsonArray through ServiceHelper.convertJSONtoList, or filtered) and sizes checkstatus to it.
 * Some constructors also create colorid for grouping. getView then reads these by position, so
 * they must stay as long as list. On each bind getView inflates or reuses a row view, wires the
 * checkbox and column clicks to the ServiceCallback, and fills the column text. It then colors
 * rows either by alternating groups of equal groupKey values, remembered in colorid so a redrawn
 * row keeps its color, or by a true/false highlightKey column.
 */
package com.dornenor.otis.otismobilemockup2.viewmodel;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.uat.th.odzilla.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * None of the setters call notifyDataSetChanged, so visible rows change only when getView runs for
 * them again.
 */
public class CheckableListAdapter extends BaseAdapter
{
    /**
     * When false, getView hides the checkbox with INVISIBLE, so it still takes its space in the
     * row; checked state is still tracked.
     */
    private boolean checkAvailable;

    /**
     * One flag per row, index-aligned with list; constructors and resetChecks size it to list,
     * while the checkbox listener and setCheckStatus write it.
     */
    public ArrayList<Boolean> checkstatus;
    /**
     * Column key whose value picks the highlight color; empty turns highlighting off. Only the
     * constructor with a highlightKey parameter sets it.
     */
    private String highlightKey = "";
    /**
     * Column key whose changing value starts a new color group; only constructors taking groupKey
     * set it, and those also create colorid.
     */
    private String groupKey = "";
    /**
     * Passed to CheckBox.setEnabled on each bind; only the first constructor can set it false.
     */
    private boolean checkEnabled = true;
    /**
     * Receives checkbox changes and column clicks: the adapter stores the view in view and the row
     * position in returnAsInteger before calling callback().
     */
    private ServiceCallback listener = null;
    /**
     * Passed to CheckBox.setClickable on each bind; setCheckable changes it, taking effect at the
     * next bind.
     */
    private boolean checkBoxEditable = true;
    /**
     * Row layout resource; 0, the default, makes getView pick a layout from the number of columns.
     */
    private int layoutId;
    /**
     * The two colors are static, so every adapter instance shares them; rowToggleCount belongs to
     * this list and counts the group changes of the rows colored so far.
     */
    private static int lightRowColor = 0;
    private static int darkRowColor = 0;
    private int rowToggleCount = 0;

    /**
     * Row data; each map holds one row's values keyed by column key. Callers that change its size
     * should call resetChecks so checkstatus matches it again.
     */
    public ArrayList<HashMap<String, String>> list;
    Activity activity;

    List<TextView> columnViews = null;
    /**
     * Color stored per row by group coloring, 0 meaning not yet colored; null unless a groupKey
     * constructor made it, and then group coloring does nothing.
     */
    public ArrayList<Integer> colorid;
    /**
     * Column keys in display order; the key at index i is shown in the row view tagged with the
     * string of i.
     */
    String[] columns;

    /**
     * Only constructor that sets checkEnabled; a null list becomes empty, and every row starts
     * unchecked.
     */
    public CheckableListAdapter(Activity activity, ArrayList<HashMap<String, String>> list, boolean checkAvailable, boolean checkEnabled, String... columns)
    {
        this.checkAvailable = checkAvailable;
        this.checkEnabled = checkEnabled;
        if (list == null) list = new ArrayList<HashMap<String, String>>();

        this.activity = activity;
        this.list = list;
        this.columns = columns;
        this.columnViews = new ArrayList<TextView>(this.columns.length);

        // Sized once here; rows added to list later have no flag until resetChecks.
        checkstatus = new ArrayList(list.size());
        for(int i=0; i<list.size(); i++)
            checkstatus.add(false);
    }

    /**
     * Sets groupKey and fills colorid with one 0 per row, which turns on group coloring in
     * getView; no listener, and layoutId stays 0.
     */
    public CheckableListAdapter(Activity activity, ArrayList<HashMap<String, String>> list, String groupKey, boolean checkAvailable, String... columns)
    {
        this.checkAvailable = checkAvailable;
        if (list == null) list = new ArrayList<HashMap<String, String>>();

        this.activity = activity;
        this.list = list;
        this.columns = columns;
        this.columnViews = new ArrayList<TextView>(this.columns.length);

        checkstatus = new ArrayList(list.size());
        for(int i=0; i<list.size(); i++)
            checkstatus.add(false);

        this.groupKey = groupKey;
        colorid = new ArrayList(list.size());
        for(int i=0; i<list.size(); i++)
            colorid.add(0);
    }

    /**
     * Uses the given layout and listener; no grouping, since colorid stays null.
     */
    public CheckableListAdapter(Activity activity, ArrayList<HashMap<String, String>> list, int layoutId, boolean checkAvailable, ServiceCallback listener, String... columns)
    {
        this.checkAvailable = checkAvailable;
        this.listener = listener;
        this.layoutId = layoutId;
        if (list == null) list = new ArrayList<HashMap<String, String>>();

        this.activity = activity;
        this.list = list;
        this.columns = columns;
        this.columnViews = new ArrayList<TextView>(this.columns.length);

        checkstatus = new ArrayList(list.size());
        for(int i=0; i<list.size(); i++)
            checkstatus.add(false);
    }

    /**
     * Builds rows from a JsonArray, then sets up grouping like the list-based groupKey
     * constructor; the only constructor that takes checkBoxEditable.
     */
    public CheckableListAdapter(Activity activity, JsonArray result, int layoutId, String groupKey, boolean checkAvailable, boolean checkBoxEditable, ServiceCallback listener, String... columns)
    {
        ArrayList<HashMap<String, String>> list = ServiceHelper.convertJSONtoList(result);

        this.checkAvailable = checkAvailable;
        this.checkBoxEditable = checkBoxEditable;
        this.layoutId = layoutId;
        this.listener = listener;

        // If the conversion gives null, an empty list is used so getCount returns 0.
        if (list == null) list = new ArrayList<HashMap<String, String>>();

        this.activity = activity;
        this.list = list;
        this.columns = columns;
        this.columnViews = new ArrayList<TextView>(this.columns.length);

        checkstatus = new ArrayList(list.size());
        for(int i=0; i<list.size(); i++)
            checkstatus.add(false);

        this.groupKey = groupKey;
        colorid = new ArrayList(list.size());
        for(int i=0; i<list.size(); i++)
            colorid.add(0);
    }

    /**
     * Same as the previous constructor but leaves checkBoxEditable at true.
     */
    public CheckableListAdapter(Activity activity, JsonArray result, int layoutId, String groupKey, boolean checkAvailable, ServiceCallback listener, String... columns)
    {
        ArrayList<HashMap<String, String>> list = ServiceHelper.convertJSONtoList(result);
        
        this.checkAvailable = checkAvailable;
        this.layoutId = layoutId;
        this.listener = listener;

        if (list == null) list = new ArrayList<HashMap<String, String>>();

        this.activity = activity;
        this.list = list;
        this.columns = columns;
        this.columnViews = new ArrayList<TextView>(this.columns.length);

        checkstatus = new ArrayList(list.size());
        for(int i=0; i<list.size(); i++)
            checkstatus.add(false);

        this.groupKey = groupKey;
        colorid = new ArrayList(list.size());
        for(int i=0; i<list.size(); i++)
            colorid.add(0);
    }

    /**
     * Plain list with a listener; default layout choice by column count and no grouping.
     */
    public CheckableListAdapter(Activity activity, ArrayList<HashMap<String, String>> list, boolean checkAvailable, ServiceCallback listener, String... columns)
    {
        this.checkAvailable = checkAvailable;
        this.listener = listener;
        if (list == null) list = new ArrayList<HashMap<String, String>>();

        this.activity = activity;
        this.list = list;
        this.columns = columns;
        this.columnViews = new ArrayList<TextView>(this.columns.length);

        checkstatus = new ArrayList(list.size());
        for(int i=0; i<list.size(); i++)
            checkstatus.add(false);
    }

    /**
     * Only constructor that sets highlightKey; without colorid, group coloring never applies here.
     */
    public CheckableListAdapter(Activity activity, ArrayList<HashMap<String, String>> list, int layoutId, String highlightKey, boolean checkAvailable, String... columns)
    {
        this.checkAvailable = checkAvailable;
        this.layoutId = layoutId;

        if (list == null) list = new ArrayList<HashMap<String, String>>();

        this.highlightKey = highlightKey;

        this.activity = activity;
        this.list = list;
        this.columns = columns;
        this.columnViews = new ArrayList<TextView>(this.columns.length);

        checkstatus = new ArrayList(list.size());
        for(int i=0; i<list.size(); i++)
            checkstatus.add(false);
    }

    /**
     * Minimal form: default layout, no listener, no grouping or highlight.
     */
    public CheckableListAdapter(Activity activity, ArrayList<HashMap<String, String>> list, boolean checkAvailable, String... columns)
    {
        this.checkAvailable = checkAvailable;

        if (list == null) list = new ArrayList<HashMap<String, String>>();

        this.activity = activity;
        this.list = list;
        this.columns = columns;
        this.columnViews = new ArrayList<TextView>(this.columns.length);

        checkstatus = new ArrayList(list.size());
        for(int i=0; i<list.size(); i++)
            checkstatus.add(false);
    }

    /**
     * Like the minimal form but with a fixed row layout.
     */
    public CheckableListAdapter(Activity activity, ArrayList<HashMap<String, String>> list, int layoutId, boolean checkAvailable, String... columns)
    {
        this.checkAvailable = checkAvailable;
        this.layoutId = layoutId;

        if (list == null) list = new ArrayList<HashMap<String, String>>();

        this.activity = activity;
        this.list = list;
        this.columns = columns;
        this.columnViews = new ArrayList<TextView>(this.columns.length);

        checkstatus = new ArrayList(list.size());
        for(int i=0; i<list.size(); i++)
            checkstatus.add(false);
    }
    /**
     * Rows come from the JsonArray; no listener and no grouping.
     */
    public CheckableListAdapter(Activity activity, JsonArray result, int layoutId, boolean checkAvailable, String... columns)
    {
        ArrayList<HashMap<String, String>> list = ServiceHelper.convertJSONtoList(result);

        this.checkAvailable = checkAvailable;
        this.layoutId = layoutId;

        if (list == null) list = new ArrayList<HashMap<String, String>>();

        this.activity = activity;
        this.list = list;
        this.columns = columns;
        this.columnViews = new ArrayList<TextView>(this.columns.length);

        checkstatus = new ArrayList(list.size());
        for(int i=0; i<list.size(); i++)
            checkstatus.add(false);
    }
    /**
     * Rows come from the JsonArray, with a listener for checkbox changes and column clicks.
     */
    public CheckableListAdapter(Activity activity, JsonArray result, int layoutId, boolean checkAvailable, ServiceCallback listener, String... columns)
    {
        ArrayList<HashMap<String, String>> list = ServiceHelper.convertJSONtoList(result);
        this.checkAvailable = checkAvailable;
        this.layoutId = layoutId;
        this.listener = listener;
        if (list == null) list = new ArrayList<HashMap<String, String>>();

        this.activity = activity;
        this.list = list;
        this.columns = columns;
        this.columnViews = new ArrayList<TextView>(this.columns.length);

        checkstatus = new ArrayList(list.size());
        for(int i=0; i<list.size(); i++)
            checkstatus.add(false);
    }

    // Keeps only rows whose targetKey equals targetValue, or is non-empty when targetValue is "NOTEMPTY"
    public CheckableListAdapter(Activity activity, ArrayList<HashMap<String, String>> list, String targetKey, String targetValue, int layoutId, boolean checkAvailable, String... columns)
    {
        this.checkAvailable = checkAvailable;
        this.layoutId = layoutId;

        if (list == null) list = new ArrayList<HashMap<String, String>>();

        this.activity = activity;
        // Works on a shallow copy, so removals leave the caller's list intact while the row maps
        // stay shared.
        this.list = (ArrayList<HashMap<String, String>>) list.clone();

        // remove unwanted data
        if (this.list.size() > 0 && !targetKey.isEmpty() && this.list.get(0).containsKey(targetKey))
        {
            // The filter runs only if the first row has targetKey; otherwise all rows are kept.
            // Example with targetKey rows "A", "", "B": targetValue "NOTEMPTY" removes the second
            // row; targetValue "A" removes the second and third. A removal shifts later rows down,
            // so i stays put.
            for(int i = 0; i < this.list.size(); )
            {
               if (targetValue.equals("NOTEMPTY") && TextUtils.isEmpty(this.list.get(i).get(targetKey))) {
                   this.list.remove(i);
               }
                else if (!targetValue.equals("NOTEMPTY") && !targetValue.equals(this.list.get(i).get(targetKey))) {
                   this.list.remove(i);
               }
                else {
                   // only increases when kept
                   i++;
               }
            }
        }

        this.columns = columns;
        this.columnViews = new ArrayList<TextView>(this.columns.length);

        // Sized to the filtered list, not the input.
        checkstatus = new ArrayList(this.list.size());
        for(int i=0; i<this.list.size(); i++)
            checkstatus.add(false);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
		return list.get(position);
	}

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows can be told apart only by position.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = activity.getLayoutInflater();

        // A reused view keeps its layout, so only newly inflated rows follow layoutId or column
        // count.
        if (convertView == null)
        {
            if (layoutId > 0)
                convertView = inflater.inflate(layoutId, null);
            else
            {
                // Picked by column count: more than three, e.g. 5, use multicolumnslayout; 1, 2 or
                // 3 use their matching layout.
                if (columns.length > 3)
                    convertView = inflater.inflate(R.layout.multicolumnslayout, null);

                else if(columns.length == 3)
                    convertView = inflater.inflate(R.layout.threecolumnslayout, null);

                else if(columns.length == 2)
                    convertView = inflater.inflate(R.layout.twocolumnslayout, null);

                else if(columns.length == 1)
                    convertView = inflater.inflate(R.layout.onecolumnlayout, null);
            }
        }

        // A layout with no view of id chk gets no checkbox wiring and no checked-state restore.
        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.chk);
        if(checkBox != null)
        {
            if(!checkAvailable) {
                checkBox.setVisibility(View.INVISIBLE);
            }
            checkBox.setEnabled(checkEnabled);
            // Reapplied on every bind so a later setCheckable reaches reused views too.
            checkBox.setClickable(checkBoxEditable);

            // A reused view carries the checkbox of an earlier row; storing the current position
            // as tag makes the listener update the right index of checkstatus.
            checkBox.setTag(position); // This line is important.
            convertView.setTag(R.id.chk, checkBox);

            // A new listener replaces the one from the row this view showed before.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                {
                    int tag = (Integer) compoundButton.getTag();
                    boolean oldValue = checkstatus.get(tag).booleanValue();
                    boolean newValue = b;

                    // setChecked at the end of getView also calls this; stored and new values then
                    // match, so restoring a row never reaches the listener.
                    if(oldValue != newValue)
                    {
                        checkstatus.set(tag, compoundButton.isChecked());

                        // Notify the listener, if one is set.
                        if(listener != null) {
                            // The listener reads these fields inside callback(), so they are set
                            // first.
                            listener.view = checkBox;
                            listener.returnAsInteger = tag;
                            listener.callback();
                        }
                    }
                }
            });
        }

        int columnsCount = columns.length;
        String data = null;
        String prevData = null;

        for(int i = 0; i < columnsCount; i++)
        {
            final String key = columns[i];
            // Each column's TextView is found by its tag "0", "1" and so on; when none exists,
            // textview is null and the column gets no text.
            final TextView textview = (TextView) convertView.findViewWithTag(String.valueOf(i));

            // Set on the first bind, since a static int starts at 0.
            if (lightRowColor == 0) {
                lightRowColor = Color.argb(7, 0, 0, 0);
            }
            if (darkRowColor == 0)
                darkRowColor = Color.argb(200, 20, 20, 80);

            // assign the click listener on every bind, so a reused view reports this row
            if (listener != null && textview != null) {
                textview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        listener.view = textview;
                        // position is this bind's final parameter, so the click reports the row
                        // currently shown.
                        listener.returnAsInteger = position;
                        listener.callback();
                    }
                });
            }

            HashMap<String, String> columnData = list.get(position);

            // Row 0 compares with itself, so it never starts a new group.
            HashMap<String, String> prevColumnData = columnData;
            if (position > 0)
                prevColumnData = list.get(position-1);

            data = columnData.get(columns[i]);
            prevData = prevColumnData.get(columns[i]);

            if(textview != null)
            {
                // Cleared first so a reused view never keeps the previous row's text.
                textview.setText("");

                // Hardcoded.
                if (columnData.containsKey(columns[0]) && (columnData.get(columns[0]).equals("SH") || columnData.get(columns[0]).equals("INFO")) && i > 0)
                {
                    // For rows whose first column is "SH" or "INFO", columns after the first show
                    // the value nine columns further on, or stay blank. Example with 12 columns:
                    // column 1 shows columns[10], column 2 shows columns[11], and columns 3 onward
                    // stay blank.
                    if (i < columns.length-9 && columnData.containsKey(columns[i+9]))
                        textview.setText(columnData.get(columns[i+9] ));
                }
                else if(data != null && !data.equals(null))
                    textview.setText(data);
                else
                    textview.setText("");

                // value alternation coloring
                if (key.equals(groupKey))
                {
                    // if changed, switch lines color; only a row's first draw counts
                    if (data != null && prevData != null && !data.equals(prevData) && colorid != null && colorid.get(position) == 0)
                        rowToggleCount++;

                    // set row color for grouping rows
                    ColorDrawable cd = (ColorDrawable) textview.getBackground();

                    // Rows already colored keep their color; others take dark while the toggle
                    // count is even and light when odd, saved in colorid, and every tagged column
                    // of the row is painted. Example with group values A, A, B, B, C drawn top
                    // down: counts 0, 0, 1, 1, 2 give dark, dark, light, light, dark.
                    if (colorid != null) {
                        if (colorid.size() > 0) {
                            if (colorid.get(position) == darkRowColor||
                                    colorid.get(position) == lightRowColor )
                                for(int j = 0; j < columnsCount; j++) {
                                    ((TextView) convertView.findViewWithTag(String.valueOf(j))).setBackgroundColor(colorid.get(position));
                                }
                            else {
                                // The count is raised only at a row's first draw, so colors follow
                                // the order in which rows are first drawn.
                                if (rowToggleCount % 2 == 0) {
                                    for (int j = 0; j < columnsCount; j++) {
                                        ((TextView) convertView.findViewWithTag(String.valueOf(j))).setBackgroundColor(darkRowColor);
                                    }
                                    colorid.set(position, darkRowColor);
                                } else {
                                    for (int j = 0; j < columnsCount; j++) {
                                        ((TextView) convertView.findViewWithTag(String.valueOf(j))).setBackgroundColor(lightRowColor);
                                    }
                                    colorid.set(position, lightRowColor);
                                }
                            }
                        }
                    }
                }
                // Paints every tagged column of the row, not just the highlight column, and skips
                // tags with no view.
                if(highlightKey != null && !highlightKey.isEmpty() && key.equals(highlightKey))
                {
                    try
                    {
                        // A value of "true" in any letter case turns the row gray; any other value,
                        // or none, gives the light color.
                        if("true".equalsIgnoreCase(data))
                            for(int j = 0; j < columns.length;j++)
                            {
                                // An exception for one column, such as a tagged view that is not a
                                // TextView, is printed and the remaining columns are still
                                // colored.
                                try {
                                    if (convertView.findViewWithTag(String.valueOf(j)) != null)
                                        ((TextView) convertView.findViewWithTag(String.valueOf(j))).setBackgroundColor(Color.GRAY);
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        else
                            for(int j = 0; j < columns.length;j++)
                            {
                                try {
                                    if (convertView.findViewWithTag(String.valueOf(j)) != null)
                                        ((TextView) convertView.findViewWithTag(String.valueOf(j))).setBackgroundColor(lightRowColor);
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }

        // Runs after the tag and listener are set, so restoring is seen as no change. The size
        // check keeps rows added after construction from failing until resetChecks resizes
        // checkstatus.
        if(checkBox != null && checkstatus.size() > position) {
            checkBox.setChecked(checkstatus.get(position));
        }

        return convertView;
    }

    public boolean is_checkavailable()
    {
        return checkAvailable;
    }

    public Boolean is_checkBoxEditable()
    {
        return checkBoxEditable;
    }

    /**
     * Resizes checkstatus to list's current size with every row unchecked; call after replacing or
     * resizing list.
     */
    public void resetChecks()
    {
        checkstatus.clear();
        for(int i=0; i<list.size(); i++)
            checkstatus.add(false);
    }

    public void setCheckable(Boolean editable)
    {
        this.checkBoxEditable = editable;
    }

    /**
     * Changes only the stored flag, without firing the listener; ArrayList.set throws for a
     * position outside checkstatus.
     */
    public void setCheckStatus(int position, boolean checked)
    {
        checkstatus.set(position, checked);
    }

    public void setAllCheckStatus(boolean checked)
    {
        // Any exception ends the loop silently: with 5 rows in list but only 3 flags, rows 0 to 2
        // are set and the failure at row 3 is swallowed.
        try
        {
            for (int i=0; i < list.size(); i++)
            {
                setCheckStatus(i, checked);
            }
        }
        catch (Exception ex)
        {

        }
    }
}
