/*
 * Tests the BLE device list activity against Robolectric's shadow adapter and package manager.
 * openList turns on the BLE feature and the adapter, so the activity starts a scan when it
 * resumes. The tests then feed advertisements through the registered LeScanCallback and advance
 * the main looper to run posted work, such as the ScanStopper. The last two tests cover Bluetooth
 * being switched off and BLE being missing.
 */
package com.torsatec.reusable_package;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter =
            ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

    /** Opens the device list on a phone with BLE and Bluetooth switched on; the scan has started. */
    private ble_device_list openList() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(true);
        // setup runs create, start and resume, so the scan is already running when the list is
        // returned.
        return Robolectric.buildActivity(ble_device_list.class).setup().get();
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void scanListsNamedDevicesOnceAndStopsAfterScanPeriod() {
        ble_device_list list = openList();
        assertTrue(list.getScanning());
        // Fails unless exactly one scan callback is registered, so this also checks that a single
        // scan runs.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        // Three distinct addresses, one of them sent twice, yet only two rows are expected: the
        // repeat collapses, and only one of the two nameless devices stays, shown as "unknow
        // device" in row 1.
        scan.onLeScan(device("00:11:22:33:44:01", "EPD-1"), -40, new byte[0]);
        scan.onLeScan(device("00:11:22:33:44:01", "EPD-1"), -41, new byte[0]);
        scan.onLeScan(device("00:11:22:33:44:02", null), -50, new byte[0]);
        scan.onLeScan(device("00:11:22:33:44:03", ""), -60, new byte[0]);
        // Runs whatever the scan callbacks posted to the main thread before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView devices = list.findViewById(R.id.new_devices);
        assertEquals(2, devices.getAdapter().getCount());
        TextView unnamed = devices.getAdapter().getView(1, null, devices).findViewById(R.id.device_name);
        assertEquals("unknow device", unnamed.getText().toString());

        // Advancing the clock by scanPeriod runs the posted ScanStopper, which stops the scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(list.getScanPeriod()));
        assertFalse(list.getScanning());
        // An empty callback list shows that stopLeScan unregistered the callback.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void tapStopsScanAndReturnsAddressAndName() {
        ble_device_list list = openList();
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device("00:11:22:33:44:01", "EPD-1"), -40, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();

        // The tap goes to DeviceClickListener, which stops the running scan before it returns the
        // result.
        shadowOf((ListView) list.findViewById(R.id.new_devices)).performItemClick(0);

        assertFalse(list.getScanning());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("00:11:22:33:44:01", shadowOf(list).getResultIntent().getStringExtra(list.deviceAddressKey));
        assertEquals("EPD-1", shadowOf(list).getResultIntent().getStringExtra(list.deviceNameKey));
    }

    @Test
    public void bluetoothOffAsksToSwitchItOn() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setEnabled(false);
        ble_device_list list = Robolectric.buildActivity(ble_device_list.class).setup().get();
        // With the adapter off, the activity asks for ACTION_REQUEST_ENABLE and waits for the
        // result.
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());

        // Declining the request closes the list.
        shadowOf(list).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(list.isFinishing());
    }

    @Test
    public void withoutBleTheListSaysSoAndCloses() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Only create runs, so both the toast and finish come from onCreate.
        ble_device_list list = Robolectric.buildActivity(ble_device_list.class).create().get();
        assertEquals("BLE is not supported", ShadowToast.getTextOfLatestToast());
        assertTrue(list.isFinishing());
    }
}
