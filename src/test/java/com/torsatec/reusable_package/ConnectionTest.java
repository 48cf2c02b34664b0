/*
 * Runs one full connect and disconnect cycle through the Display helper. pick binds the service
 * and opens GATT to Display.ADDRESS, connect plays the link coming up and service discovery, and
 * send delivers a notification. A second tap on the connect button then tears everything down. The
 * icon's top-left pixel tells the connected and disconnected icons apart.
 */
package com.torsatec.reusable_package;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattDescriptor;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * Assumes the button's drawable is a BitmapDrawable; any other drawable throws
     * ClassCastException.
     */
    private static int iconColour(ImageButton button) {
        return ((BitmapDrawable) button.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void pickedDisplayConnectsFindsItsCharacteristicsAndDisconnects() {
        Display display = new Display();
        MainActivity activity = display.activity;
        ImageButton connect = activity.findViewById(R.id.ib_btconnect);
        int offColour = iconColour(connect);

        display.pick();
        assertEquals(Display.ADDRESS, activity.deviceAddress);
        assertSame(display.service, activity.bleController.bleService);
        assertEquals(Display.ADDRESS, display.gatt.getDevice().getAddress());

        display.connect();
        assertTrue(activity.connected);
        assertEquals(display.service.stateConnected, display.service.connectionState);
        assertTrue(iconColour(connect) != offColour);
        assertSame(display.write, activity.bleController.writeCharacteristic);
        // Notifications count as enabled when the config descriptor holds
        // ENABLE_NOTIFICATION_VALUE.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                display.notify.getDescriptor(Display.CONFIG).getValue());

        display.send((byte) 0xC0, (byte) 0x01);
        // The bytes 0xC0 and 0x01 reach the service as the hex text "C001".
        assertEquals("C001", display.service.lastHexValue);

        connect.performClick();
        // Runs the queued main-thread work, such as broadcasts and the unbind, before the state is
        // checked.
        Display.idle();
        assertFalse(activity.connected);
        assertEquals(offColour, iconColour(connect));
        assertEquals("", activity.deviceAddress);
        assertEquals("", activity.bleController.deviceAddress);
        assertNotSame(display.service, activity.bleController.bleService);
        // Exactly one unbind of the controller's connection is expected; unbinding twice would
        // make the count 2.
        assertEquals(1, Collections.frequency(shadowOf(RuntimeEnvironment.getApplication())
                .getUnboundServiceConnections(), activity.bleController.serviceConnection));
    }
}
