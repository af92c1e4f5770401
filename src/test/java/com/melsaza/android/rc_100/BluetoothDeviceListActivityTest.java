package com.melsaza.android.rc_100;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceListActivityTest {
	BluetoothAdapter adapter;
	rc_100 control;
	IntentForResult picker;

	@Before
	public void setUp() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		control = rc_100Test.launch();
		picker = shadowOf(control).getNextStartedActivityForResult();
	}

	BluetoothDeviceListActivity open() {
		return Robolectric.buildActivity(BluetoothDeviceListActivity.class, picker.intent).setup().get();
	}

	static ListView list(Activity activity) {
		return activity.findViewById(R.id.list);
	}

	/** Clicks a row and hands the picker's result back to rc_100, as Android does. */
	Intent choose(BluetoothDeviceListActivity activity, int row) {
		shadowOf(list(activity)).performItemClick(row);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		shadowOf(control).receiveResult(picker.intent, Activity.RESULT_OK, result);
		return result;
	}

	@Test
	public void choosesPairedDevice() {
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(
				rc_100Test.device("00:11:22:33:44:01", "Arm"), rc_100Test.device("00:11:22:33:44:02", "Rover"))));
		BluetoothDeviceListActivity activity = open();
		assertEquals(2, list(activity).getCount());
		int row = list(activity).getItemAtPosition(0).toString().startsWith("Rover") ? 0 : 1;
		Intent result = choose(activity, row);
		assertEquals("00:11:22:33:44:02", result.getStringExtra(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS));
		assertEquals("Rover", result.getStringExtra(rc_100.DEVICE_NAME));
		assertEquals("Connecting Rover", rc_100Test.pad(control).getMessage());
	}

	@Test
	public void scanListsFoundDevice() {
		BluetoothDeviceListActivity activity = open();
		activity.findViewById(R.id.btn_scan).performClick();
		assertEquals("Scanning for devices...", activity.getTitle());
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, rc_100Test.device("00:11:22:33:44:03", "Crane")));
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Select a device to connect", activity.getTitle());
		assertEquals(2, list(activity).getCount());
		assertEquals("Crane\n00:11:22:33:44:03", list(activity).getItemAtPosition(1));
	}

	@Test
	public void noDeviceGivesEmptyAddress() {
		BluetoothDeviceListActivity activity = open();
		activity.findViewById(R.id.btn_scan).performClick();
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No devices have been paired", list(activity).getItemAtPosition(0));
		assertEquals("No devices found", list(activity).getItemAtPosition(1));
		Intent result = choose(activity, 0);
		assertEquals("", result.getStringExtra(BluetoothDeviceListActivity.EXTRA_DEVICE_ADDRESS));
		assertEquals("", rc_100Test.pad(control).getMessage());
	}
}
