package com.torsatec.reusable_package;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Test stand-in for the e-paper display, played through Robolectric's Bluetooth shadows: it offers
 * the UART service (6e400002 write, 6e400003 notify), records every write, answers each write a
 * moment after it was made, as a radio does, and at once notifies "C0" for a confirm command that
 * follows a group of 64 packets. TransferTask clears writeReady only after it has written the start
 * command, so the display answers that one well after the app's next statements.
 */
final class Display {
    static final String ADDRESS = "00:11:22:33:44:55";
    static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final ble_service service = Robolectric.buildService(ble_service.class).create().get();
    final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ);
    final BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
            BluetoothGattCharacteristic.PERMISSION_WRITE);
    final List<byte[]> writes = Collections.synchronizedList(new ArrayList<>());
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private int packetsSinceAnswer;
    BluetoothGatt gatt;
    private BluetoothGattCallback app;

    Display() {
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, ble_service.class), service.onBind(new Intent()));
    }

    /** The user taps connect and picks this display in the device list; Android binds the service. */
    void pick() {
        activity.findViewById(R.id.ib_btconnect).performClick();
        Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(list, Activity.RESULT_OK,
                new Intent().putExtra("device_address", ADDRESS).putExtra("device_name", "EPD"));
        idle();
        gatt = service.gatt;
    }

    /** The display accepts the connection and offers its service. */
    void connect() {
        BluetoothGattService uart = new BluetoothGattService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        uart.addCharacteristic(notify);
        uart.addCharacteristic(write);
        shadowOf(gatt).addDiscoverableService(uart);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                app.onCharacteristicRead(g, c, value, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                writes.add(value);
                if (value.length == 134) {
                    packetsSinceAnswer++;
                }
                if (value[1] == 88 && packetsSinceAnswer == 64) {
                    packetsSinceAnswer = 0;
                    send((byte) 0xC0);
                }
                radio.schedule(() -> app.onCharacteristicWrite(g, c, status),
                        writes.size() == 1 ? 300 : 2, TimeUnit.MILLISECONDS);
            }
        });
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
    }

    /** A notification from the display on 6e400003. */
    void send(byte... value) {
        notify.setValue(value);
        app.onCharacteristicChanged(gatt, notify, value);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with background threads beside it, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
