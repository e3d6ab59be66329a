/*
 * Lists the paired Bluetooth devices, one line each as "name\naddress", for the remote panel to
 * pick its peer. A tap returns the address (the last 17 characters of the line) under
 * EXTRA_DEVICE_ADDRESS with RESULT_OK and closes the list. With none paired, or no Bluetooth on
 * the device, the list shows a single line saying so, and tapping it returns nothing.
 */
package jp.co.solritec.vscamera;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class DeviceListActivity extends AppCompatActivity {
    // Key of the picked device's address in the result intent.
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView pairedListView = findViewById(R.id.paired_devices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            for (BluetoothDevice device : btAdapter.getBondedDevices()) {
                pairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        }

        if (pairedDevicesArrayAdapter.getCount() == 0) {
            // The notice line gets no click listener, so it cannot be picked.
            pairedDevicesArrayAdapter.add(getString(R.string.none_paired));
        } else {
            pairedListView.setOnItemClickListener(mDeviceClickListener);
        }
    }

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // The MAC address is the last 17 characters of the line.
            String info = (String)parent.getItemAtPosition(position);
            String address = info.substring(info.length() - 17);

            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            setResult(RESULT_OK, intent);
            finish();
        }
    };
}
