/*
 * Binds rows of string maps, either converted from JSON by ServiceHelper or passed in directly, to
 * RecyclerView rows that have one TextView per requested field. Each TextView is found by the tag
 * "0", "1", … that matches its index in the field array. A per-row checked state is kept in a list
 * that runs parallel to the rows. Row clicks and long clicks go to a SubItemClickListener.
 * Checkbox and cell taps go to a ServiceCallback, whose view and returnAsInteger fields are set
 * before each call. If a highlight key is given, rows are striped in two colors that switch
 * whenever that column's value changes, and each row's color is remembered. If a gray key is
 * given, rows whose value there is "true" are painted gray. The many constructors differ only in
 * which of these options they set.
 */
package com.dornenor.otis.otismobilemockup2.viewmodel;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class SubListViewAdapter extends RecyclerView.Adapter<SubListViewAdapter.ItemViewHolder> {

    /**
     * The rows, each a map from field name to value. Positions in checkstatus and colorid index
     * this list.
     */
    public ArrayList<HashMap<String, String>> list;
    List<TextView> columnViews;
    /**
     * Holds one entry per row in list, and every entry starts false. It must be rebuilt with
     * resetChecks when the row count changes, because reads and writes use the row position.
     */
    public ArrayList<Boolean> checkstatus;
    private boolean checkable;
    /**
     * When 0, onCreateViewHolder picks a built-in layout from the number of columns.
     */
    private int layoutId = 0;
    /**
     * An empty value turns gray painting off.
     */
    private String grayKey = "";

    /**
     * Created only by the highlight-key constructors, with one 0 per row. It holds the stripe
     * color each row was first given, and 0 means the row has not been colored yet. When it is
     * null, no striping happens.
     */
    public ArrayList<Integer> colorid;
    /**
     * These colors are static, so every instance of this adapter shares them. The stripe counter
     * belongs to this list and counts the value changes of the rows colored so far.
     */
    private static int highlightColor = 0;
    private static int faintColor = 0;
    /**
     * When empty, no column matches unless a field is named "", so striping stays off.
     */
    private String highlightKey = "";
    private int stripeCount = 0;

    Activity activity;
    /**
     * Field names in display order. Index i fills the view tagged String.valueOf(i), and
     * columns[0] also marks "SH"/"INFO" rows.
     */
    String[] columns;


    /**
     * Applied to every checkbox with setEnabled. False keeps the boxes visible but not clickable.
     */
    private boolean enabled = true;

    /**
     * A single object shared by all rows. Its view and returnAsInteger fields are overwritten just
     * before each callback() call.
     */
    private ServiceCallback callback = null;

    /**
     * A null result from the JSON conversion becomes an empty list, so every later size and loop
     * works on zero rows.
     */
    public SubListViewAdapter(Activity activity, JsonArray json, int layoutId
            , boolean checkable, String... fields) {
        ArrayList<HashMap<String, String>> data = ServiceHelper.convertJSONtoList(json);

        this.checkable = checkable;
        this.layoutId = layoutId;


        if (data == null)
            data = new ArrayList<>();

        this.activity = activity;
        this.list = data;
        this.columns = fields;
        columnViews = new ArrayList<>(columns.length);
        checkstatus = new ArrayList<Boolean>(data.size());
        for (int i = 0; i < data.size(); i++) {
            checkstatus.add(false);
        }
    }

    public SubListViewAdapter(Activity activity, JsonArray json, int layoutId
            , boolean checkable, ServiceCallback callback, String... fields) {
        ArrayList<HashMap<String, String>> data = ServiceHelper.convertJSONtoList(json);

        this.checkable = checkable;
        this.layoutId = layoutId;
        this.callback = callback;

        if (data == null)
            data = new ArrayList<>();

        this.activity = activity;
        this.list = data;
        this.columns = fields;
        columnViews = new ArrayList<>(columns.length);
        checkstatus = new ArrayList<Boolean>(data.size());
        for (int i = 0; i < data.size(); i++) {
            checkstatus.add(false);
        }
    }

    /**
     * This is the only JSON constructor that turns striping on. It does so by setting highlightKey
     * and filling colorid with one 0 per row.
     */
    public SubListViewAdapter(Activity activity, JsonArray json, int layoutId, String highlightKey
            , boolean checkable, ServiceCallback callback, String... fields) {
        ArrayList<HashMap<String, String>> data = ServiceHelper.convertJSONtoList(json);

        this.checkable = checkable;
        this.layoutId = layoutId;
        this.callback = callback;

        if (data == null)
            data = new ArrayList<>();

        this.activity = activity;
        this.list = data;
        this.columns = fields;
        columnViews = new ArrayList<>(columns.length);
        checkstatus = new ArrayList<Boolean>(data.size());
        for (int i = 0; i < data.size(); i++) {
            checkstatus.add(false);
        }
        this.highlightKey = highlightKey;
        this.colorid = new ArrayList<Integer>(data.size());
        for (int i = 0; i < data.size(); i++) {
            colorid.add(0);
        }
    }

    public SubListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> data, int layoutId, String grayKey
            , boolean checkable, String... fields) {

        this.checkable = checkable;
        this.layoutId = layoutId;
        this.grayKey = grayKey;

        if (data == null)
            data = new ArrayList<>();

        this.activity = activity;
        this.list = data;
        this.columns = fields;
        columnViews = new ArrayList<>(columns.length);
        checkstatus = new ArrayList<Boolean>(data.size());
        for (int i = 0; i < data.size(); i++) {
            checkstatus.add(false);
        }
    }


    public SubListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> data, int layoutId
            , boolean checkable, ServiceCallback callback, String... fields) {

        this.checkable = checkable;
        this.callback = callback;
        this.layoutId = layoutId;

        if (data == null)
            data = new ArrayList<>();

        this.activity = activity;
        this.list = data;
        this.columns = fields;
        columnViews = new ArrayList<>(columns.length);
        checkstatus = new ArrayList<Boolean>(data.size());
        for (int i = 0; i < data.size(); i++) {
            checkstatus.add(false);
        }
    }

    public SubListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> data, int layoutId
            , boolean checkable, String... fields) {
        this.checkable = checkable;
        this.layoutId = layoutId;

        if (data == null)
            data = new ArrayList<>();

        this.activity = activity;
        this.list = data;
        this.columns = fields;
        columnViews = new ArrayList<>(columns.length);
        checkstatus = new ArrayList<Boolean>(data.size());
        for (int i = 0; i < data.size(); i++) {
            checkstatus.add(false);
        }
    }

    /**
     * Works on a shallow clone, so removing rows leaves the caller's list intact, but the row maps
     * are still shared. Filtering runs only when there are rows, fieldName is non-empty and the
     * first row has that key. For example, fieldVal "A" with row values A, B, A keeps two rows.
     * With "NOTEMPTY", null and "" values are dropped. A later row that lacks the key is dropped
     * in both modes.
     */
    public SubListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> data, String fieldName, String fieldVal
            , int layoutId, boolean checkable, String... fields) {
        this.checkable = checkable;
        this.layoutId = layoutId;

        if (data == null)
            data = new ArrayList<>();

        this.activity = activity;
        this.list = (ArrayList<HashMap<String, String>>) data.clone();


        // keep only rows whose field matches the value ("NOTEMPTY" keeps every non-empty value)
        if (this.list.size() > 0 && !fieldName.isEmpty() && this.list.get(0).containsKey(fieldName)) {
            int i = 0;
            // i advances only when a row is kept, because remove shifts the next row into index i.
            while (i < this.list.size()) {
                if (fieldVal.equals("NOTEMPTY") && TextUtils.isEmpty(this.list.get(i).get(fieldName)))
                    list.remove(i);
                else if (!fieldVal.equals("NOTEMPTY") && !fieldVal.equals(this.list.get(i).get(fieldName)))
                    list.remove(i);
                else
                    i++;
            }
        }

        this.columns = fields;
        columnViews = new ArrayList<>(columns.length);
        checkstatus = new ArrayList<Boolean>(list.size());
        for (int i = 0; i < list.size(); i++) {
            checkstatus.add(false);
        }
    }


    /**
     * Turns striping on but leaves layoutId at 0, so the layout is chosen by column count.
     */
    public SubListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> data, String highlightKey
            , boolean checkable, String... fields) {
        this.checkable = checkable;

        if (data == null)
            data = new ArrayList<>();

        this.activity = activity;
        this.list = data;
        this.columns = fields;
        columnViews = new ArrayList<>(columns.length);
        checkstatus = new ArrayList<Boolean>(data.size());
        for (int i = 0; i < data.size(); i++) {
            checkstatus.add(false);
        }
        this.highlightKey = highlightKey;
        this.colorid = new ArrayList<Integer>(data.size());
        for (int i = 0; i < data.size(); i++) {
            colorid.add(0);
        }
    }

    public SubListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> data,
                           boolean checkable, ServiceCallback callback, String... fields) {
        this.checkable = checkable;
        this.callback = callback;
        if (data == null)
            data = new ArrayList<>();

        this.activity = activity;
        this.list = data;
        this.columns = fields;
        columnViews = new ArrayList<>(columns.length);
        checkstatus = new ArrayList<Boolean>(data.size());
        for (int i = 0; i < data.size(); i++) {
            checkstatus.add(false);
        }
    }

    public SubListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> data,
                           boolean checkable, boolean enabled, String... fields) {
        this.checkable = checkable;
        this.enabled = enabled;
        if (data == null)
            data = new ArrayList<>();

        this.activity = activity;
        this.list = data;
        this.columns = fields;
        columnViews = new ArrayList<>(columns.length);
        checkstatus = new ArrayList<Boolean>(data.size());
        for (int i = 0; i < data.size(); i++) {
            checkstatus.add(false);
        }
    }

    public SubListViewAdapter(Activity activity, ArrayList<HashMap<String, String>> data,
                           boolean checkable, String... fields) {
        this.checkable = checkable;
        if (data == null)
            data = new ArrayList<>();

        this.activity = activity;
        this.list = data;
        this.columns = fields;
        columnViews = new ArrayList<>(columns.length);
        checkstatus = new ArrayList<Boolean>(data.size());
        for (int i = 0; i < data.size(); i++) {
            checkstatus.add(false);
        }
    }

    /***
     * Return the size of the dataset (invoked by the layout manager)
     */
    @Override
    public int getItemCount() {
        return this.list.size();
    }

    /***
     * Replace the contents of a view (invoked by the layout manager)
     */
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        // Both listeners capture the position of this binding and are replaced on every bind, so a
        // reused view reports its current row.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onClickSubItem(position);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (clickListener != null) {
                    clickListener.onLongClickSubItem(position);
                }
                return true;
            }
        });
        // The checkbox is optional in the row layout. Everything that touches it is skipped when
        // the layout has none.
        CheckBox chk = (CheckBox) holder.itemView.findViewById(R.id.chk);
        if (chk != null) {
            if (!checkable) {
                chk.setVisibility(View.INVISIBLE);
            }
            chk.setEnabled(enabled);
            // The position stored in the tag is what the listener reads, so the listener works
            // with whatever row the view now shows.
            chk.setTag(position);
            holder.itemView.setTag(R.id.chk, chk);
            chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int pos = (int) buttonView.getTag();
                    // This equality test keeps the setChecked call at the end of this method from
                    // firing the callback. That call passes the stored state, so the listener sees
                    // no change and returns.
                    if (checkstatus.get(pos) != isChecked) {
                        checkstatus.set(pos, buttonView.isChecked());
                        if (callback != null) {

                            callback.view = chk;
                            callback.returnAsInteger = pos;
                            callback.callback();

                        }
                    }
                }
            });
        }
        int ccount = columns.length;
        for (int i = 0; i < ccount; i++) {
            String colName = columns[i];
            // Returns null when the layout has no view with this tag. Text, cell taps and striping
            // are then skipped for this column.
            TextView tv = (TextView) holder.itemView.findViewWithTag(String.valueOf(i));
            // The two colors are set once and shared by all instances. The faint color is black at
            // alpha 7 of 255, and the highlight color is a dark blue at alpha 200.
            if (faintColor == 0) {
                faintColor = Color.argb(7, 0, 0, 0);
            }
            if (highlightColor == 0) {
                highlightColor = Color.argb(200, 20, 20, 80);
            }

            // A tap on a single cell reports that cell's view and the row position through the
            // shared callback.
            if (callback != null && tv != null) {
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.view = tv;
                        callback.returnAsInteger = position;
                        callback.callback();
                    }
                });
            }

            HashMap<String, String> row = list.get(position);
            // prevRow is the previous row, or the same row at position 0. At position 0 no value
            // change is seen, so the stripe does not advance on the first row.
            HashMap<String, String> prevRow = list.get(position);


            if (position > 0) {
                prevRow = list.get(position - 1);
            }

            String prevVal;
            String val = row.get(columns[i]);
            prevVal = prevRow.get(columns[i]);
            if (tv != null) {
                tv.setText("");
                // On rows whose first field is "SH" or "INFO", every column after the first shows
                // the field nine places further on. With 12 columns, column 1 shows columns[10],
                // column 2 shows columns[11], and columns 3 to 11 stay blank.
                if (row.containsKey(columns[0]) && (row.get(columns[0]).equals("SH") || row.get(columns[0]).equals("INFO")) && i > 0) {
                    if (i < columns.length - 9 && row.containsKey(columns[i + 9]))
                        tv.setText(row.get(columns[i + 9]));
                } else {
                    if (val != null)
                        tv.setText(val);
                    else
                        tv.setText("");

                }

                // The stripe parity flips whenever the highlight column's value differs from the
                // previous row's, counted on a row's first coloring. Even parity paints the whole
                // row with the highlight color and odd parity with the faint color.
                if (colName.equals(highlightKey)) {
                    // The count rises only on a row's first coloring, so scrolling back does not
                    // count the same change twice. For values A, A, B, B, C bound in order, the
                    // counts are 0, 0, 1, 1, 2, which paint highlight, highlight, faint, faint,
                    // highlight.
                    if (val != null && prevVal != null && !val.equals(prevVal) && colorid != null && colorid.get(position) == 0) stripeCount++;


                    ColorDrawable cd = (ColorDrawable) tv.getBackground();

                    if (colorid != null && colorid.size() > 0) {
                        // A row that already has a stored color is repainted with it, so reused
                        // views keep the same stripe no matter the binding order.
                        if (colorid.get(position) == highlightColor || colorid.get(position) == faintColor) {
                            for (int u = 0; u < ccount; u++) {
                                TextView tw = (TextView) holder.itemView.findViewWithTag(String.valueOf(u));
                                tw.setBackgroundColor(colorid.get(position));

                            }
                        }
                        else if (stripeCount % 2 == 0) {
                            for (int n = 0; n < ccount; n++) {
                                TextView tw = (TextView) holder.itemView.findViewWithTag(String.valueOf(n));
                                tw.setBackgroundColor(highlightColor);

                            }
                            // The color is stored so that later binds of this row take the branch
                            // above and skip the count.
                            colorid.set(position,highlightColor);

                        } else {
                            for (int n = 0; n < ccount; n++) {
                                TextView tw = (TextView) holder.itemView.findViewWithTag(String.valueOf(n));
                                tw.setBackgroundColor(faintColor);
                            }
                            colorid.set(position,faintColor);

                        }

                    }
                }

                // A "true" value (any case) paints every column gray, and anything else, or none,
                // paints it faint.
                if (grayKey != null && !grayKey.isEmpty() && colName.equals(grayKey)) {
                    // Any exception while painting, for example a tagged view that is not a
                    // TextView, is printed and ignored. The inner try lets the other columns still
                    // be painted.
                    try {
                        if ("true".equalsIgnoreCase(val)) {
                            // This paints the whole row. If the stripe column comes later in
                            // columns, its painting replaces this one, and the reverse is also
                            // true.
                            for (int u = 0; u < columns.length; u++) {
                                try {
                                    if (holder.itemView.findViewWithTag(String.valueOf(u)) != null)
                                        ((TextView) holder.itemView.findViewWithTag(String.valueOf(u))).setBackgroundColor(Color.GRAY);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        } else {
                            for (int u = 0; u < columns.length; u++) {
                                try {
                                    if (holder.itemView.findViewWithTag(String.valueOf(u)) != null)
                                        ((TextView) holder.itemView.findViewWithTag(String.valueOf(u))).setBackgroundColor(faintColor);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            }
        }
        // The stored state is applied last, after the new listener is attached. The size check
        // covers rows added to list without a call to resetChecks.
        if (chk != null && checkstatus.size() > position)
            chk.setChecked(checkstatus.get(position));
    }

    /**
     * A non-zero layoutId always wins. Otherwise the layout follows the column count: more than
     * three columns use the multi-column layout, and exactly three, two or one use the matching
     * layout.
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        if (layoutId > 0) {
            v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

        } else if (columns.length > 3) {

            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.multicolumnslayout, parent, false);
        } else if (columns.length == 3) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.threecolumnslayout, parent, false);
        } else if (columns.length == 2) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.twocolumnslayout, parent, false);
        } else if (columns.length == 1) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.onecolumnlayout, parent, false);
        }

        return new ItemViewHolder(v);
    }


    /**
     * Rebuilds the states as all false, sized to the current list. It does not redraw anything, so
     * visible checkboxes change only after the caller notifies the adapter.
     */
    public void resetChecks() {
        checkstatus.clear();
        for (int i = 0; i < list.size(); i++) {
            checkstatus.add(false);
        }
    }

    /**
     * pos must be below checkstatus.size(). The visible checkbox is not updated until the row is
     * bound again.
     */
    public void setCheckStatus(int pos, boolean checked) {
        checkstatus.set(pos, checked);
    }

    /**
     * While this is null, row clicks and long clicks do nothing. A long click is still consumed.
     */
    private SubItemClickListener clickListener;

    public void setSubItemClickListener(SubItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Provide a reference to the type of views you're using
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View v) {
            super(v);


        }
    }

    /**
     * The positions passed here are the ones captured when the row was last bound.
     */
    public interface SubItemClickListener {

        void onClickSubItem(int position);

        void onLongClickSubItem(int position);

    }

}
