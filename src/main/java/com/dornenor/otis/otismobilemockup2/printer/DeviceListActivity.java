/*
 * Shows one row per paired Bluetooth device and hands the tapped device's address back to the
 * screen that started it. The addresses list and the shown rows are filled in the same loop, so a
 * row's position is also the index of its address, and the click listener relies on that match.
 */
package com.dornenor.otis.otismobilemockup2.printer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dornenor.uat.th.odzilla.R;

import java.util.ArrayList;
import java.util.Set;

/**
 * Lists the paired Bluetooth devices. A tap returns RESULT_OK with the device's MAC address in
 * EXTRA_DEVICE_ADDRESS; back returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);

        final ArrayList<String> addresses = new ArrayList<String>();
        ArrayList<String> rows = new ArrayList<String>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on a device without Bluetooth; the list then stays empty
        // instead of failing.
        Set<BluetoothDevice> devices = adapter == null ? null : adapter.getBondedDevices();
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                addresses.add(device.getAddress());
                rows.add(device.getName() + "\n" + device.getAddress());
            }
        }
        // With no paired device, or no Bluetooth at all, the title asks the user to pair first and
        // the list has nothing to tap.
        if (rows.isEmpty()) {
            ((TextView) findViewById(R.id.txtDeviceListTitle)).setText("No paired devices. Pair the printer in the Bluetooth settings first.");
        }

        ListView list = (ListView) findViewById(R.id.lstDevices);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
                // setResult comes before finish so that the caller receives RESULT_OK together
                // with the address.
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });
    }
}
