/*
 * Wraps a bound BLE service object so a caller can check advertising support, build a filter for
 * its broadcast actions and write bytes to one GATT characteristic. The serviceConnection callback
 * swaps in the bound service instance, fills in its Bluetooth manager and adapter, and connects to
 * deviceAddress. The other methods read that shared bleService, so they depend on its fields
 * having been set, normally by that callback. writeCharacteristic must be assigned before
 * writeData is called.
 */
package app.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import com.torsatec.reusable_package.ble_service

class BleController {
    @JvmField val serviceUuid = "6e400003-b5a3-f393-e0a9-e50e24dcca9e"
    @JvmField val characteristicUuid = "6e400002-b5a3-f393-e0a9-e50e24dcca9e"
    @JvmField var bleService: ble_service = ble_service()

    @JvmField var deviceAddress: String? = null
    /**
     * writeData reads this without an initialisation check, so calling it before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var writeCharacteristic: BluetoothGattCharacteristic

    fun isAdvertisingSupported(): Boolean {
        // The !! throws if the service's manager is still null, which holds until
        // onServiceConnected or other code sets it.
        return if (bleService.mBluetoothManager!!.adapter.isMultipleAdvertisementSupported) {
            Log.i("JH", "isMultipleAdvertisementSupported")
            true

        } else {
            Log.i("JH", "not isMultipleAdvertisementSupported")
            false
        }
    }

    fun createIntentFilter(): IntentFilter {
        val intentFilter = BleIntentFilter()
        // The filter matches only the action strings read from bleService at the moment this
        // method runs.
        intentFilter.addAction(bleService.actionGattConnected)
        intentFilter.addAction(bleService.actionGattDisconnected)
        intentFilter.addAction(bleService.actionServicesDiscovered)
        intentFilter.addAction(bleService.actionDataAvailable)
        intentFilter.addAction(bleService.actionDataWrite)
        return intentFilter
    }

    fun writeData(value: ByteArray, noResponse: Boolean) {
        // Only a characteristic whose UUID text contains characteristicUuid is written; any other
        // one is silently ignored.
        if (writeCharacteristic.uuid.toString().contains(characteristicUuid)) {
            val service = bleService
            val characteristic = writeCharacteristic
            // Only write once the adapter and the GATT connection are available
            if (service.bluetoothAdapter != null && service.gatt != null) {
                characteristic.value = value
                // noResponse=true picks WRITE_TYPE_NO_RESPONSE; false picks WRITE_TYPE_DEFAULT,
                // which asks the peripheral to acknowledge the write.
                characteristic.writeType = if (noResponse) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                service.gatt!!.writeCharacteristic(characteristic)
            }
        }
    }

    @JvmField val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, service: IBinder?) {
            // The binder must be a ble_service.LocalBinder or this cast throws; the bound instance
            // replaces the one created at construction.
            bleService = (service as ble_service.LocalBinder).service

            // Initialize the service's Bluetooth manager and adapter
            Log.i(bleService.tag, "BLE initialize")
            if (bleService.mBluetoothManager == null) {
                bleService.mBluetoothManager = bleService.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            }
            bleService.bluetoothAdapter = bleService.mBluetoothManager!!.adapter

            // deviceAddress is read only here, so it must be set before the service is bound.
            bleService.connect(deviceAddress)
        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            // Android calls this when the service connection is lost, not on a normal unbind.
            bleService.disconnect()
        }
    }

    class BleIntentFilter: IntentFilter() {
    }

}
