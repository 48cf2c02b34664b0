package app.ble;

import com.torsatec.reusable_package.ble_device_list;

/**
 * Posted by the device list for scanPeriod; ends the scan that onResume started.
 */
public final class ScanStopper implements Runnable {
    public final ble_device_list activity;

    public ScanStopper(ble_device_list deviceList) {
        this.activity = deviceList;
    }

    @Override
    public final void run() {
        activity.setScanning(false);
        activity.getBluetoothAdapter().stopLeScan(activity.getLeScanCallback());
        activity.invalidateOptionsMenu();
    }
}
