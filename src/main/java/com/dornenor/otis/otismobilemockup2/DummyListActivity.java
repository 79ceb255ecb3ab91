/*
 * Loads a company select list from a tokened web service, turns the returned JSON array into rows
 * of string maps, and shows them in a multi-choice checkable ListView. A button then checks
 * whether the first row is ticked and shows a toast if it is. The adapter is held in a one-element
 * array so that the button's click listener and the service callback, both anonymous classes,
 * share the same reference. Clicks made before the service has answered do nothing.
 */
package com.dornenor.otis.otismobilemockup2;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceCallback;
import com.dornenor.otis.otismobilemockup2.infrastructure.ServiceHelper;
import com.dornenor.otis.otismobilemockup2.viewmodel.CheckableListAdapter;
import com.dornenor.uat.th.odzilla.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DummyListActivity extends AppCompatActivity {

    /**
     * Builds one map per JSON object, keyed by each column name with that property's string value.
     * Only the first object is checked for the first column name, so an empty array, or a first
     * object without columnNames[0], gives an empty list. Example:
     * [{"Value":"7","Text":"A","Status":"1"}] with {"Value","Text","Status"} gives one row
     * {Value=7, Text=A, Status=1}.
     */
    private ArrayList<HashMap<String, String>> buildRows(JsonArray array, String columnNames[]) {
        ArrayList<HashMap<String, String>> retval = new ArrayList<HashMap<String, String>>();
        if (array.size() > 0) {
            if (array.get(0).getAsJsonObject().has(columnNames[0])) {
                for (int i = 0; i < array.size(); i++) {
                    JsonObject currentObject = array.get(i).getAsJsonObject();
                    HashMap<String, String> row = new HashMap<String, String>();
                    for (int j = 0; j < columnNames.length; j++) {
                        row.put(columnNames[j], currentObject.get(columnNames[j]).getAsString());
                    }
                    retval.add(row);
                }
            }
        }
        return retval;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dummy_list);
        final ListView listView=(ListView) findViewById(R.id.listView1);
        Button button=(Button) findViewById(R.id.button13);
        // A one-element array lets the anonymous listener and callback assign and read one
        // adapter, because captured locals must be final.
        final CheckableListAdapter[] adapter = {null};
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays null until the service callback builds the adapter, so earlier clicks are
                // ignored.
                if(adapter[0] !=null)
                {

                    runOnUiThread(new Runnable() {


                        public void run() {
                                // Index 0 of checkstatus is the first row's checked state.
                                if(adapter[0].checkstatus.get(0))
                                    Toast.makeText(getApplicationContext(),"basılı",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        // The answer arrives asynchronously, and returnAsJsonArray is filled before callback runs.
        // The same three column names go to buildRows and to the adapter, so each row's keys match
        // what the adapter reads.
        ServiceHelper.callTokenedWebServiceMethod(getApplicationContext(), "","GetCompanySelectListByType", new ServiceCallback(){
            public void callback() {
                // A null or empty result shows a message box instead of a list, and the adapter
                // stays null.
                if (returnAsJsonArray != null && returnAsJsonArray.size() != 0) {
                        ArrayList<HashMap<String, String>> listOfNames = buildRows(returnAsJsonArray,new String[]{"Value","Text","Status"});
                        adapter[0] =new CheckableListAdapter(DummyListActivity.this,listOfNames,true,new String[]{"Value","Text","Status"});
                        listView.setAdapter(adapter[0]);
                        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                CheckBox chk=(CheckBox) view.getTag(R.id.chk);
                                chk.isChecked();
                            }
                        });
                        super.callback();
                } else
                {
                    ServiceHelper.messagebox(getApplicationContext(), "No data returned from service GetSelectListByType");
                }
            }
        },5,"2");
    }
}
