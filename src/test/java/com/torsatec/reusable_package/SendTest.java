/*
 * Robolectric tests that drive MainActivity against a Display test double to send a picture and
 * check every byte written. The send helper chooses a mode in the module dialog, loads a known
 * picture, connects, taps send and waits until the connection ends. It then checks the start frame
 * and rebuilds the picture from the 134-byte packets. The mode tests check where confirm frames
 * appear, and the last test checks that send with no connection only shows a toast.
 */
package com.torsatec.reusable_package;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SendTest {
    /**
     * Expected first write of a send of a 134400-byte picture.
     */
    private static final byte[] START_134400 = {(byte) 170, 87, 0, 2, 13, 0};
    private static final byte[] CONFIRM = {(byte) 170, 88, 0, 0, 0, 0};

    /** Sends a 134400-byte picture in the given mode to a connected display; returns what it got. */
    private static List<byte[]> send(int mode) throws InterruptedException {
        Display display = new Display();
        MainActivity activity = display.activity;
        shadowOf(((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
                .setIsMultipleAdvertisementSupported(true);
        activity.findViewById(R.id.ib_module).performClick();
        // The item index is the mode (0 or 1); byte 4 of each packet is checked against it below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
        // 134400 bytes make 1050 packets of 128 bytes; the pattern differs between packets, so
        // packets lost or out of order fail the final comparison.
        byte[] picture = new byte[134400];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) (i * 31 + i / 128);
        }
        activity.setPackedBuffer(picture);
        display.pick();
        display.connect();

        activity.findViewById(R.id.ib_send).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog is checked as closed and at "100%" only after this wait.
        Display.waitFor("the connection ends", () -> !activity.connected);
        assertFalse(dialog.isShowing());
        assertEquals("100%", ((TextView) dialog.findViewById(R.id.tv_progress_message)).getText().toString());

        // Copied so the checks below see a fixed list of writes.
        List<byte[]> writes = new ArrayList<>(display.writes);
        assertArrayEquals(START_134400, writes.get(0));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        int packet = 0;
        // Skips the start frame; writes of other lengths (confirms) are ignored, and each 134-byte
        // write carries 6 header bytes and 128 payload bytes.
        for (byte[] write : writes.subList(1, writes.size())) {
            if (write.length == 134) {
                // Byte 3 counts packets mod 64, so packet 64 carries 0 again.
                assertEquals(packet % 64, write[3]);
                assertEquals(mode == 1 ? 1 : 0, write[4]);
                received.write(write, 6, 128);
                packet++;
            }
        }
        assertArrayEquals(picture, received.toByteArray());
        return writes;
    }

    @Test
    public void displayModeSendsEveryPacketInOrder() throws Exception {
        for (byte[] write : send(0)) {
            assertFalse(Arrays.equals(CONFIRM, write));
        }
    }

    @Test
    public void saveModeConfirmsEvery64PacketsAfterC0() throws Exception {
        List<byte[]> writes = send(1);
        int packets = 0;
        // packets counts the packets before each confirm; with 1050 packets there are 16 full
        // groups of 64 and 26 left over.
        for (int i = 1; i < writes.size(); i++) {
            if (writes.get(i).length == 134) {
                packets++;
            } else {
                assertArrayEquals(CONFIRM, writes.get(i));
                assertEquals("a confirm only after a full group", 0, packets % 64);
            }
        }
        // one confirm answered "C0", then three more, after each of the 16 full groups
        assertEquals(1050 + 16 * 4, writes.size() - 1);
    }

    @Test
    public void sendWhileNotConnectedOnlySaysSo() {
        // A fresh activity with no Display connected.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.ib_send).performClick();
        assertEquals(activity.getString(R.string.isConnect), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
