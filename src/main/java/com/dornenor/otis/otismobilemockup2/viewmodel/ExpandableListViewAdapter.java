/*
 * Shows rows of string maps as a RecyclerView of collapsible date groups, each holding a nested
 * list of its rows. setFilter sorts the rows into buckets by the values of two given keys and puts
 * rows that match the exclude key and value under a separate title. It then orders each bucket by
 * a time field through groupByTime and stores the result as a key-sorted map in headermaps.
 * onBindViewHolder takes the header key at the given position, builds a SubListViewAdapter for its
 * rows, labels the header with a formatted or relative date and expands only today's group. The
 * three exclude setters and setFilter or setHeaderList must be called before the RecyclerView
 * binds, because binding reads those fields.
 */
package com.dornenor.otis.otismobilemockup2.viewmodel;

import android.app.Activity;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornenor.uat.th.odzilla.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ExpandableListViewAdapter extends RecyclerView.Adapter<ExpandableListViewAdapter.HeaderViewHolder> {


    /**
     * Header key and shown title for rows whose excludeKey value equals excludeValue;
     * bindDateHeader shows it as it is instead of parsing it as a date.
     */
    private String excludeHeaderTitle;
    private String excludeKey;
    private String excludeValue;
    /**
     * Layout resource for each row of the nested lists, handed to every SubListViewAdapter.
     */
    private int subItemLayout;
    /**
     * Layout inflated for each group; it must hold the tagged views that HeaderViewHolder looks
     * up.
     */
    private int layoutId;
    private ItemClickListener itemClickListener;
    /**
     * Group key mapped to its rows, held as a TreeMap by setHeaderList so that adapter positions
     * follow ascending key order.
     */
    public Map<String, ArrayList<HashMap<String, String>>> headermaps;
    /**
     * Source rows that setFilter groups; the constructor puts an empty list in place of null.
     */
    public ArrayList<HashMap<String, String>> list;
    Activity activity;
    String[] headerColumns;
    /**
     * Column names passed on unchanged to each nested SubListViewAdapter.
     */
    String[] columns;

    /**
     * Receives clicks from the nested lists: group is the header key of that list and position is
     * the row index inside that group's ordered rows.
     */
    public interface ItemClickListener {
        void onClickItem(String group, int position);
        void onLongClickItem(String group, int position);
    }

    /**
     * Only stores the arguments; headermaps stays unset until setFilter or setHeaderList runs.
     */
    public ExpandableListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> list, int layoutId, int subItemLayout, String... columns){
        super();
        this.activity = activity;
        this.layoutId = layoutId;
        this.subItemLayout = subItemLayout;
        this.list = list == null ? new ArrayList<>(): list;
        this.columns = columns;
    }

    /**
     * Returns a new map where each group's rows are reordered by a time string; a null input gives
     * an empty map. Excluded rows use StartTime, others use MeetingTime and then InfoTime, and a
     * row with none of them falls back to "23:59:00", which places it after zero-padded times of
     * the same day.
     */
    private HashMap<String, ArrayList<HashMap<String, String>>> groupByTime(HashMap<String, ArrayList<HashMap<String, String>>> hData)
    {
        HashMap<String, ArrayList<HashMap<String, String>>> result = new HashMap<>();
        if(hData != null) {
            HashMap<String, ArrayList<HashMap<String, String>>> hGroup = new HashMap<>();

            for (Map.Entry<String, ArrayList<HashMap<String, String>>> entry:hData.entrySet()) {
                // Maps a time string to the rows sharing it; it is rebuilt for each group so that
                // times never mix across dates.
                Map<String, List<HashMap<String,String>>> groupTime = new HashMap<>();

                String date = entry.getKey();

                for (HashMap<String, String> row : entry.getValue()) {
                    // A row without excludeKey is sorted as a row that is not excluded.
                    if(excludeValue.equals(row.get(excludeKey))){
                        String infoTime = row.get("StartTime");
                        if(infoTime == null || infoTime.isEmpty())
                            infoTime = "23:59:00";
                        List<HashMap<String,String>> list = new ArrayList<>();
                        // Rows with the same time are kept newest first: the new row goes ahead of
                        // those already stored, so rows A then B at "10:00:00" come out as B, A.
                        if(groupTime.get(infoTime) != null){
                            List<HashMap<String,String>> previousList = groupTime.get(infoTime);
                            list.add(row);
                            list.addAll(previousList);
                            groupTime.put(infoTime,list);
                        }else {
                            list.add(row);
                            groupTime.put(infoTime,list);
                        }
                    }else {
                        String infoTime = row.get("MeetingTime");
                        if(infoTime == null || infoTime.isEmpty())
                            infoTime = row.get("InfoTime");
                        if(infoTime == null || infoTime.isEmpty())
                            infoTime = "23:59:00";
                        List<HashMap<String,String>> list = new ArrayList<>();
                        if(groupTime.get(infoTime) != null){
                            List<HashMap<String,String>> previousList = groupTime.get(infoTime);
                            list.add(row);
                            list.addAll(previousList);
                            groupTime.put(infoTime,list);
                        }else {
                            list.add(row);
                            groupTime.put(infoTime,list);
                        }
                    }

                }
                // The TreeMap compares times as strings, so "09:30:00" comes before "10:00:00"
                // because both are zero-padded; the buckets are then flattened in that order.
                Map<String, List<HashMap<String, String>>> sorted = sortByKeys(groupTime);
                ArrayList<HashMap<String, String>> loopList = new ArrayList<>();
                for(Map.Entry<String, List<HashMap<String, String>>> mapEntry: sorted.entrySet()) {
                    loopList.addAll(mapEntry.getValue());
                }
                // The original date key is kept, so the set of headers does not change here.
                hGroup.put(date, loopList );

            }
            result = hGroup;
        }
        return result;
    }

    /**
     * Hides the nested list and footer and shows the plus icon; the last group (position + 1 equal
     * to the group count, e.g. position 4 of 5) keeps its footer visible even when collapsed.
     */
    private void collapse(HeaderViewHolder holder, int position) {
        holder.subList.setVisibility(View.GONE);
        holder.toggleButton.setBackgroundResource(R.drawable.ic_plus_white);
        holder.footer.setVisibility(View.GONE);
        if (position + 1 == headermaps.size()) {
            holder.footer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts collapsed, wires the header to toggle, and builds a fresh SubListViewAdapter over
     * this group's rows on each bind, so a recycled holder shows the new group's rows.
     */
    private void bindSubList(HeaderViewHolder holder, String key, int position){
        collapse(holder, position);
        // The lambda captures this bind's position; a recycled holder gets a new listener on its
        // next bind, which replaces this one.
        holder.header.setOnClickListener(v -> {
            if (holder.subList.getVisibility() == View.GONE)
                expand(holder,position);
            else
                collapse(holder,position);
        });

        // A missing key yields an empty nested list rather than null.
        ArrayList<HashMap<String, String>> sublist = headermaps.get(key) == null ? new ArrayList<>(): headermaps.get(key);

        SubListViewAdapter subListViewAdapter = new SubListViewAdapter(activity, sublist , subItemLayout, false, columns);
        // Nested callbacks give only the row index, so the group key captured here is added before
        // they are passed on; with no listener set, the click is dropped.
        subListViewAdapter.setSubItemClickListener(new SubListViewAdapter.SubItemClickListener() {
            @Override
            public void onClickSubItem(int pos) {
                if(itemClickListener != null){
                    itemClickListener.onClickItem(key,pos);
                }
            }

            @Override
            public void onLongClickSubItem(int pos) {
                if(itemClickListener != null){
                    itemClickListener.onLongClickItem(key,pos);
                }
            }

        });
        holder.subList.setHasFixedSize(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        holder.subList.setLayoutManager(linearLayoutManager);
        holder.subList.setAdapter(subListViewAdapter);
    }

    /**
     * Shows the nested list and footer with the minus icon; unlike collapse, it shows the footer
     * for every group.
     */
    private void expand(HeaderViewHolder holder, int position ) {
        holder.toggleButton.setBackgroundResource(R.drawable.ic_minus_white);
        holder.subList.setVisibility(View.VISIBLE);
        holder.footer.setVisibility(View.VISIBLE);
        if (position +1 == headermaps.size()){
            holder.footer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any key other than the exclude title is parsed as yyyy-MM-dd'T'HH:mm:ss and shown as
     * dd.MM.yyyy, so a key with day 7 and month 3 becomes "07.03." followed by its year.
     */
    private void bindDateHeader(HeaderViewHolder holder, String headerText, int position){

        if(excludeHeaderTitle.equals(headerText)){
            holder.dateText.setText(excludeHeaderTitle);
        }else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            String dateString = "";
            try {
                Date date = sdf.parse(headerText);
                //FORMAT DAY
                dateString = (String) DateFormat.format("dd", date);
                dateString += "."+(String) DateFormat.format("MM", date);
                dateString += "."+ (String)DateFormat.format("yyyy", date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The numeric date is set at once; the relative label below may replace it later.
            holder.dateText.setText(""+dateString);

            // The comparison works because todayString and its siblings build the same dd.MM.yyyy
            // shape, so a match turns the label into "Today", "Yesterday" or "Tomorrow".
            if(todayString().equals(dateString)){
                dateString = "Today";
            }
            if(yesterdayString().equals(dateString)){
                dateString = "Yesterday";
            }
            if(tomorrowString().equals(dateString)) {
                dateString = "Tomorrow";
            }

            String finalDateString = dateString;
            // The label is posted to the view's queue, so it is applied after the current bind
            // finishes; finalDateString is the effectively final copy that the Runnable needs.
            holder.dateText.post(new Runnable() {
                @Override
                public void run() {
                    holder.dateText.setText(finalDateString);
                }
            });
        }   
    }
    /**
     * Runs last in onBindViewHolder: it collapses the group again and then expands only the group
     * whose date is today, so each rebind resets expansion to that rule. A key that fails to parse
     * leaves dateString empty, which never matches today, so that group stays collapsed.
     */
    private void bindTodayMarker(HeaderViewHolder holder, String headerText, int position){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String dateString = "";
        try {
            Date date = sdf.parse(headerText);
            //FORMAT DAY
            dateString = (String) DateFormat.format("dd", date);
            dateString += "."+(String) DateFormat.format("MM", date);
            dateString += "."+ (String)DateFormat.format("yyyy", date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        collapse(holder, position);
        if(todayString().equals(dateString)){
            expand(holder, position);
        }
        // The footer is forced on again for the last group after collapse or expand.
        if(position+1 == headermaps.size()) {
            holder.footer.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Copies the map into a TreeMap ordered by the keys' own compareTo and leaves the input map as
     * it is; the raw Comparable bound makes compareTo an unchecked call.
     */
    public static <K extends Comparable,V> Map<K,V> sortByKeys(Map<K,V> map){
        Map<K,V> treeMap = new TreeMap<K,V>(new Comparator<K>() {
            @Override
            public int compare(K k1, K k2) {
                return k1.compareTo(k2);
            }
        });
        treeMap.putAll(map);
        return treeMap;
    }

    /**
     * Looks views up by tag rather than by id, so the layout must tag an ImageButton "1", a
     * TextView "2", a RecyclerView "3", a LinearLayout "4" and a ConstraintLayout "5";
     * findViewWithTag matches with equals, so these tags must be Strings.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder{
        ImageButton toggleButton;
        TextView dateText;
        RecyclerView subList;
        LinearLayout footer;
        ConstraintLayout header;
        public HeaderViewHolder(View itemView) {
            super(itemView);
            toggleButton = itemView.findViewWithTag("1");
            dateText = itemView.findViewWithTag("2");
            subList = itemView.findViewWithTag("3");
            footer = itemView.findViewWithTag("4");
            header = itemView.findViewWithTag("5");
        }
    }

    @Override
    public int getItemCount() {
        // Reads headermaps directly, so it must be set before the RecyclerView asks for a count.
        return headermaps.size();
    }

    /**
     * Builds yesterday's date in the dd.MM.yyyy shape used by bindDateHeader: day and month are
     * zero-padded and one is added to Calendar's zero-based month, so day 5 of month index 2 gives
     * "05.03." plus the year.
     */
    String yesterdayString() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add rolls over the month and year, so day 1 steps back to the last day of the
        // prior month.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        if (day.length() < 2) {
            day = "0" + day;
        }
        int month = calendar.get(Calendar.MONTH);
        String monthStr = "" + (month + 1);
        if((month + 1) < 10){
            monthStr = "0" + (month + 1);
        }
        return day + "." + monthStr + "." + calendar.get(Calendar.YEAR);
    }

    /**
     * Same shape for the current date in the default time zone.
     */
    String todayString() {
        Calendar calendar = Calendar.getInstance();
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        if (day.length() < 2) {
            day = "0" + day;
        }
        int month = calendar.get(Calendar.MONTH);
        String monthStr = "" + (month + 1);
        if((month + 1) < 10){
            monthStr = "0" + (month + 1);
        }
        return day + "." + monthStr + "." + calendar.get(Calendar.YEAR);
    }

    String tomorrowString() {
        Calendar calendar = Calendar.getInstance();
        // Adding a day past the end of a month moves to day 1 of the next month, and to the next
        // year at year end.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        String day = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        if (day.length() < 2) {
            day = "0" + day;
        }
        int month = calendar.get(Calendar.MONTH);
        String monthStr = "" + (month + 1);
        if((month + 1) < 10){
            monthStr = "0" + (month + 1);
        }
        return day + "." + monthStr + "." + calendar.get(Calendar.YEAR);
    }

    @Override
    public void onBindViewHolder(HeaderViewHolder holder, int position) {

        // A TreeMap keySet iterates in ascending order, so position n selects the n-th smallest
        // key; the array is rebuilt on every bind.
        String key = (String) headermaps.keySet().toArray()[position];

        // The order matters: the three calls all set visibility, and bindTodayMarker, being last,
        // decides the final state.
        bindSubList(holder, key, position);
        bindDateHeader(holder, key, position);
        bindTodayMarker(holder, key, position);
    }

    @Override
    public HeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new HeaderViewHolder(v);

    }

    public void setExcludeHeaderTitle(String excludeHeaderTitle) {
        this.excludeHeaderTitle = excludeHeaderTitle;
    }

    public void setExcludeKey(String excludeKey) {
        this.excludeKey = excludeKey;
    }

    public void setExcludeValue(String excludeValue) {
        this.excludeValue = excludeValue;
    }

    /**
     * filter needs at least two names, since the first two are checked against each entry of every
     * row. A row is added once per matching entry, so a row that carries both keys appears under
     * both values, and a row whose two values are equal appears twice in that group.
     */
    public void setFilter(String ...filter){

        HashMap<String, ArrayList<HashMap<String, String>>> headerMap = new HashMap<String, ArrayList<HashMap<String, String>>>();;

        for (HashMap<String, String> mapCellValue: list) {
            for (Map.Entry<String, String> entry:mapCellValue.entrySet()) {
                String key = entry.getKey();

                //EXCLUDE CASE PROCESS
                if(key.equals(excludeKey) ){
                    String value = entry.getValue();
                    if(value.equals(excludeValue)){
                        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                        if(headerMap.get(excludeHeaderTitle) == null){
                            list.add(mapCellValue);
                            headerMap.put(excludeHeaderTitle, list);
                        }else{
                            ArrayList<HashMap<String, String>> previousList = headerMap.get(excludeHeaderTitle);
                            previousList.add(mapCellValue);
                            headerMap.put(excludeHeaderTitle, previousList);
                        }
                    }
                    continue;
                }
                //EXCLUDE CASE PROCESS ENDS

                if(key.equals(filter[0]) || key.equals(filter[1])){
                    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                    String value = entry.getValue();
                    if(headerMap.get(value) == null){
                        list.add(mapCellValue);
                        headerMap.put(value, list);
                    }else{
                        ArrayList<HashMap<String, String>> previousList = headerMap.get(value);
                        previousList.add(mapCellValue);
                        headerMap.put(value, previousList);
                    }
                }
            }
        }

        HashMap<String, ArrayList<HashMap<String, String>>>  groupMap = groupByTime(headerMap);

        // Neither this method nor setHeaderList calls notifyDataSetChanged, so the list on screen
        // refreshes only when the caller triggers it.
        setHeaderList(groupMap);
    }
    /**
     * Returns the live map rather than a copy, so changes made through it affect what the adapter
     * shows.
     */
    public Map<String, ArrayList<HashMap<String, String>>> getHeadermaps() {
        return headermaps;
    }

    public void setHeaderColumns(String ...headerColumns) {
        this.headerColumns = headerColumns;
    }

    /**
     * Copies into a TreeMap so that header positions follow ascending string order; yyyy-MM-dd
     * keys therefore sort by date, and the exclude title sorts among them by its own characters.
     */
    public void setHeaderList(HashMap<String, ArrayList<HashMap<String, String>>> headermaps) {
        this.headermaps = new TreeMap<>(headermaps);
    }

    public void setItemClickListener(ItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }

}
