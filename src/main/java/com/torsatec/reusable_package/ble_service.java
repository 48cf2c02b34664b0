/*
 * Keeps one GATT connection and turns its callbacks into broadcasts. A client binds, reaches the
 * instance through LocalBinder.service, sets bluetoothAdapter and then calls connect. Once the
 * link is up, service discovery starts, and discovery, reads, notifications and write completions
 * are each broadcast under an action string; data goes out as hex under extraData. writeReady and
 * lastHexValue are volatile so that values set in GATT callbacks are seen by threads that poll
 * them. Unbinding closes the handle, so the next connect opens a new one.
 */
package com.torsatec.reusable_package;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * Bound service that holds the GATT connection to the display. BleController sets the manager and
 * adapter once bound and writes through gatt; every GATT event is broadcast under one of the action
 * strings for MainActivity's gattReceiver.
 */
public final class ble_service extends Service {
    public final String tag = "BLE_SERVICE";
    /**
     * These are instance fields, not constants, so other code needs a service instance to read
     * them, and each receiver must register for exactly these texts.
     */
    public final String actionGattConnected = "com.torsatec.reusable_package.ACTION_GATT_CONNECTED";
    public final String actionGattDisconnected = "com.torsatec.reusable_package.ACTION_GATT_DISCONNECTED";
    public final String actionServicesDiscovered = "com.torsatec.reusable_package.ACTION_GATT_SERVICES_DISCOVERED";
    public final String actionDataAvailable = "com.torsatec.reusable_package.ACTION_DATA_AVAILABLE";
    public final String actionDataWrite = "com.torsatec.reusable_package.ACTION_DATA_WRITE";
    public final String extraData = "com.torsatec.reusable_package.EXTRA_DATA";
    /**
     * Lets callers compare connectionState without importing BluetoothProfile; ConnectionTest
     * checks the two are equal after connecting.
     */
    public final int stateConnected = BluetoothProfile.STATE_CONNECTED;

    public BluetoothManager mBluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothGatt gatt;
    /**
     * Takes every newState the callback reports, including intermediate states such as connecting,
     * although only connected and disconnected are broadcast.
     */
    public int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    // Set when the last write completed; TransferTask clears it before each write.
    public volatile boolean writeReady;
    // The last value read or notified, as upper-case hex, e.g. "C0" for the byte 0xC0.
    public volatile String lastHexValue = "";
    /**
     * The address the current gatt was opened for; connect compares against it to decide between
     * reusing the handle and opening a new one.
     */
    private String gattAddress;

    /**
     * A client in the same process casts the IBinder from onBind to this type and calls the
     * service directly through service.
     */
    public final class LocalBinder extends Binder {
        public final ble_service service = ble_service.this;
    }

    /**
     * One binder per service, so every bind gets the same object and the same service.
     */
    private final IBinder binder = new LocalBinder();

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            // Stored before broadcasting, so a receiver that reads connectionState sees the new
            // value.
            connectionState = newState;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(tag, "connected, discovering services");
                sendBroadcast(new Intent(actionGattConnected));
                // Discovery is only requested once connected; its result comes back in
                // onServicesDiscovered.
                bluetoothGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(tag, "disconnected");
                sendBroadcast(new Intent(actionGattDisconnected));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            // A failed discovery broadcasts nothing, so receivers waiting for the discovered
            // action get no signal.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(actionServicesDiscovered));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Failed reads are dropped and lastHexValue keeps its previous value.
                dataAvailable(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic) {
            // Notifications carry no status, so every change is forwarded.
            dataAvailable(characteristic.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            // Set whatever the status is, so a writer waiting on writeReady also resumes after a
            // failed write.
            writeReady = true;
            sendBroadcast(new Intent(actionDataWrite));
        }
    };

    /**
     * Builds two upper-case hex digits per byte. %02X formats a negative byte as unsigned, so the
     * bytes 0xC0, 0x01 give "C001". A null value gives an empty string.
     */
    private void dataAvailable(byte[] value) {
        StringBuilder hex = new StringBuilder();
        if (value != null) {
            for (byte b : value) {
                hex.append(String.format("%02X", b));
            }
        }
        // Assigned before the broadcast, so pollers and receivers see the same text.
        lastHexValue = hex.toString();
        sendBroadcast(new Intent(actionDataAvailable).putExtra(extraData, lastHexValue));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing releases the GATT client, and nulling it makes the next connect call connectGatt
        // instead of connecting a closed handle.
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
        return super.onUnbind(intent);
    }

    /**
     * Starts a connection to the device at address, reusing the GATT handle of an earlier call for
     * the same address. Returns false without an adapter or an address.
     */
    public boolean connect(String address) {
        // An empty address is rejected like a null one.
        if (bluetoothAdapter == null || address == null || address.isEmpty()) {
            Log.w(tag, "no adapter or no address");
            return false;
        }
        if (gatt != null && address.equals(gattAddress)) {
            // Same address: reconnect the existing handle and return whether that request was
            // accepted.
            return gatt.connect();
        }
        // autoConnect false asks for a direct connection. If connectGatt gives null, gattAddress
        // is still recorded and false is returned.
        gatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        gattAddress = address;
        return gatt != null;
    }

    public void disconnect() {
        // With no adapter or no handle there is nothing to disconnect, so this only logs.
        if (bluetoothAdapter == null || gatt == null) {
            Log.w(tag, "not connected");
            return;
        }
        // The handle stays open so a later connect to the same address can reuse it; the
        // disconnected state arrives through onConnectionStateChange.
        gatt.disconnect();
    }
}
