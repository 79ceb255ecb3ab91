/*
 * Shows a list of SelectableItem as spinner rows, each with a title and a checkbox, and uses the
 * same row builder for the closed spinner and its dropdown. Row views are reused through a holder
 * kept in the view's tag. When the user ticks a checkbox, the change is written back into the
 * shared item list. A flag stops this write-back while the adapter sets a box itself. The first
 * item shows only its label.
 */
package com.dornenor.otis.otismobilemockup2.viewmodel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dornenor.uat.th.odzilla.R;

import java.util.ArrayList;
import java.util.List;

public class CheckSpinnerAdapter extends ArrayAdapter<SelectableItem> {
    /**
     * Set to true only around the setChecked call in getCustomView. A reused checkbox still has
     * the listener from its previous binding, so without this flag, setting the box for the new
     * row would write that state into the old row's item.
     */
    private boolean suppressListener = false;

    private Context context;
    private ArrayList<SelectableItem> items;

    public CheckSpinnerAdapter(Context context , int resource, List<SelectableItem> objects) {
        super(context, resource, objects);
        this.context = context;
        // The cast needs the caller to pass an ArrayList. Any other List type throws
        // ClassCastException here.
        this.items = (ArrayList<SelectableItem>) objects;
    }

    /**
     * get a custom view for each spinner item
     *
     * @param position the position of the item in the list
     * @param convertView a view to convert
     * @param parent view parent
     * @return custom view
     */
    public View getCustomView(final int position, View convertView, ViewGroup parent){
        CheckItemHolder itemHolder ;
        // When no view is offered for reuse, a row is inflated and its two child views are looked
        // up once and stored in a holder. Later reuse only reads the tag.
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.checkspinner_item, null);
            itemHolder = new CheckItemHolder();
            itemHolder.label = (TextView) convertView.findViewById(R.id.text);
            itemHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            convertView.setTag(itemHolder);
        }else {
            itemHolder = (CheckItemHolder) convertView.getTag();
        }
        // fill in the item values
        itemHolder.label.setText(items.get(position).getTitle());
        suppressListener =true;
        itemHolder.checkBox.setChecked(items.get(position).isSelected());
        suppressListener =false;
        // The box at position 0 is hidden but keeps its checked state, and it is made visible
        // again when a reused view is bound to a later position.
        if(position == 0){
            itemHolder.checkBox.setVisibility(View.INVISIBLE);
        }else{
            itemHolder.checkBox.setVisibility(View.VISIBLE);
        }
        itemHolder.checkBox.setTag(position);
        // Each binding replaces the checkbox's listener with one that captures this position. A
        // user toggle therefore updates items.get(position) for the row currently shown.
        itemHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!suppressListener){
                    items.get(position).setSelected(isChecked);
                }
            }
        });

        return convertView;
    }

    /**
     * Returns the live list, so callers see the selections made through the checkboxes.
     */
    public ArrayList<SelectableItem> getList(){
        return items;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    private class CheckItemHolder{
        private TextView label ;
        private CheckBox checkBox ;
    }
}
