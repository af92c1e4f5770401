package com.melsaza.android.rc_100;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired devices and those that a scan finds, one row "name\naddress" each, and returns
 * the chosen one's address and name to rc_100.
 */
public class BluetoothDeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	private BluetoothAdapter btAdapter;
	private ArrayAdapter<String> devices;
	private boolean found = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bt_device_list);
		devices = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView list = findViewById(R.id.list);
		list.setAdapter(devices);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				btAdapter.cancelDiscovery();
				// A row that is no device has no newline, and gives an empty address and name.
				String info = devices.getItem(position);
				int nl = info.indexOf('\n');
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, nl < 0 ? "" : info.substring(nl + 1));
				intent.putExtra(rc_100.DEVICE_NAME, info.substring(0, Math.max(nl, 0)));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setTitle(R.string.scanning);
				found = false;
				btAdapter.startDiscovery();
			}
		});
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : btAdapter.getBondedDevices()) {
			add(device);
		}
		if (devices.isEmpty()) {
			devices.add(getString(R.string.none_paired));
		}
	}
	private void add(BluetoothDevice device) {
		String info = device.getName() + "\n" + device.getAddress();
		if (devices.getPosition(info) < 0) {
			devices.add(info);
		}
	}
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				add(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
				found = true;
			} else {
				setTitle(R.string.select_device);
				if (!found) {
					devices.add(getString(R.string.none_found));
				}
			}
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		btAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}
}
