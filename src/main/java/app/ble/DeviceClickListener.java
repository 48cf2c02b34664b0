package app.ble;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.torsatec.reusable_package.ble_device_list;

/**
 * The device list's item listener: a tap stops a running scan and returns the tapped device's
 * address and name to the caller.
 */
public final class DeviceClickListener implements AdapterView.OnItemClickListener {
    public final ble_device_list activity;

    public DeviceClickListener(ble_device_list deviceList) {
        this.activity = deviceList;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BluetoothDevice device = (BluetoothDevice) activity.getDeviceAdapter().getItem(position);
        if (activity.getScanning()) {
            new ScanStopper(activity).run();
        }
        Intent result = new Intent();
        result.putExtra(activity.deviceAddressKey, device.getAddress());
        result.putExtra(activity.deviceNameKey, device.getName());
        activity.setResult(Activity.RESULT_OK, result);
        activity.finish();
    }
}
