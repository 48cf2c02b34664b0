/*
 * Shows a list of nearby BLE devices found by a short scan and passes item clicks to
 * DeviceClickListener. onCreate checks BLE support, fetches the adapter, asks for coarse location
 * permission and sets the click listener. onResume asks to enable Bluetooth if it is off, installs
 * a fresh DeviceListAdapter, starts a legacy LE scan and schedules ScanStopper, which is given
 * this activity, after scanPeriod. Scan results are moved onto the UI thread, where the adapter
 * drops duplicates and nameless devices before the list redraws.
 */
package com.torsatec.reusable_package

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.ble.DeviceClickListener
import app.ble.ScanStopper

class ble_device_list : Activity() {

    val logTag = "JH"
    val requestEnableCode = 1
    /**
     * In milliseconds, so ScanStopper is posted to run 2000 ms (2 s) after the scan starts.
     */
    val scanPeriod: Long = 2000

    lateinit var adapter: DeviceListAdapter
    lateinit var deviceList: ListView
    lateinit var handler: Handler
    lateinit var bluetoothAdapter: BluetoothAdapter
    /**
     * Set true just before the scan starts in onResume; nothing in this class sets it back to
     * false.
     */
    var scanning: Boolean = false

    @JvmField val deviceNameKey = "device_name"
    @JvmField val deviceAddressKey = "device_address"

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ble_device_list)
        deviceList = findViewById<View>(R.id.new_devices) as ListView
        // With no looper argument the Handler binds to the current thread's looper, here the main
        // thread, so the delayed ScanStopper runs on the UI thread.
        handler = Handler()

        // If device doesn't support BLE
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "BLE is not supported", Toast.LENGTH_SHORT).show()
            Log.e(logTag, "BLE is not supported")
            // Returning here leaves bluetoothAdapter unassigned, so no later code in this activity
            // may run on this path.
            finish()
            return
        }

        //Setup Bluetooth Adapter
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter

        // Request coarse location permission
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            // The request is made below API 23 or when no rationale should be shown; when the
            // system says a rationale should be shown, no request is made at all.
            if (Build.VERSION.SDK_INT < 23 ||
                    !shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION))
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION), 0)
        }

        Log.i(logTag, "BLE Initialize")

        deviceList.onItemClickListener = DeviceClickListener(this)
    }

    override fun onResume() {
        super.onResume()

        //Ensure BLE is enabled on the device
        if (!bluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // The user's answer comes back in onActivityResult under requestEnableCode (1).
            startActivityForResult(enableBtIntent, requestEnableCode)
        }

        // A new adapter on every resume empties the list, so each return to this screen starts
        // from zero devices.
        adapter = DeviceListAdapter(this)
        deviceList.adapter = adapter

        // Scan for a limited period, then let ScanStopper end the scan
        handler.postDelayed(ScanStopper(this), scanPeriod)
        scanning = true
        bluetoothAdapter.startLeScan(leScanCallback)

        invalidateOptionsMenu()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Declining to switch Bluetooth on closes the list, so onResume does not ask again.
        if (requestCode == requestEnableCode && resultCode == Activity.RESULT_CANCELED) {
            finish()
        }
    }

    /**
     * The callbacks call this so they always use the adapter installed by the most recent
     * onResume.
     */
    fun getDeviceAdapter(): DeviceListAdapter {
        return adapter
    }

    private val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            Log.d(logTag, "onScanResult")
            // runOnUiThread runs the block at once if already on the UI thread, otherwise posts it
            // there, so adapter changes happen only on the UI thread.
            runOnUiThread {
                getDeviceAdapter().addDevice(result.device)
                getDeviceAdapter().notifyDataSetChanged()
            }
        }
    }

    val leScanCallback = BluetoothAdapter.LeScanCallback {
        // rssi and scanRecord are ignored; only the device is kept.
        device, rssi, scanRecord -> runOnUiThread {
            getDeviceAdapter().addDevice(device)
            getDeviceAdapter().notifyDataSetChanged()
        }
    }

    class DeviceViewHolder {
        lateinit var deviceName: TextView
        lateinit var deviceAddress: TextView
    }

    class DeviceListAdapter(activity: Activity) : BaseAdapter() {
        private val devices: ArrayList<BluetoothDevice> = ArrayList<BluetoothDevice>()
        private val inflater: LayoutInflater = activity.layoutInflater


        fun addDevice(device: BluetoothDevice) {
            // contains uses BluetoothDevice.equals, which compares addresses, so a device reported
            // many times in one scan is listed once; a device whose name is null is never added.
            if (!devices.contains(device) && device.name != null) {
                devices.add(device)
            }
        }

        override fun getCount(): Int {
            return devices.size
        }

        override fun getItem(position: Int): Any? {
            return devices[position]
        }

        override fun getItemId(position: Int): Long {
            // The id is just the position, so it does not stay with a device if the list changes.
            return position.toLong()
        }

        override fun getView(position: Int, view: View?, viewGroup: ViewGroup?): View {
            var mview = view
            val deviceViewHolder: DeviceViewHolder?
            if (mview == null) {
                mview = inflater.inflate(R.layout.ble_item_list, null)
                deviceViewHolder = DeviceViewHolder()
                deviceViewHolder.deviceAddress = mview!!.findViewById<View>(R.id.device_address) as TextView
                deviceViewHolder.deviceName = mview.findViewById<View>(R.id.device_name) as TextView
                mview.tag = deviceViewHolder

            } else {
                deviceViewHolder = mview.tag as DeviceViewHolder
            }
            val device = devices[position]
            val deviceName = device.name
            val deviceAddress = device.address

            // The name is read again when the row is drawn; null or empty shows the placeholder,
            // e.g. "" gives "unknow device" while "Sensor" is shown as is.
            if (deviceName != null && deviceName.length > 0) {
                deviceViewHolder!!.deviceName.text = deviceName
            } else {
                deviceViewHolder!!.deviceName.text = "unknow device"

            }
            deviceViewHolder.deviceAddress.text = deviceAddress
            return mview
        }
    }
}
