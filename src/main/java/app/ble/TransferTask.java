/*
 * Sends a byte array to a BLE device in 128-byte rows, each carried in a 134-byte packet behind a
 * 6-byte header. It first writes a start command picked by the data length, then sets pacing
 * delays per mode. The loop sends one row each time the bleService's writeReady flag is up, while
 * the connection stays connected, and posts progress to the UI thread. In save mode it stops after
 * every 64 packets for a confirm exchange. It then dismisses the dialog, waits two seconds and
 * disconnects.
 */
package app.ble;

import android.app.Activity;
import android.util.Log;

import kotlin.jvm.internal.Ref;

import java.util.Objects;

public final class TransferTask implements Runnable {
    public final Activity activity;
    public final byte[]  data;
    public final int     mode;
    public final TransferState state;
    public final BleController writer;

    public TransferTask(TransferState transferState, BleController bleController,
                 byte[] data, int mode, Activity activity) {
        this.state    = transferState;
        this.writer   = bleController;
        this.data     = data;
        this.mode     = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        Objects.requireNonNull(state);
        // The single buffer is reused for every packet, so each new header and payload overwrites
        // the previous contents in place.
        int packetLen = 134;
        byte[] packet = new byte[packetLen];
        Ref.IntRef updater = new Ref.IntRef();
        updater.element = 0;

        // Only these four lengths send a start command, and only the 128000 case passes
        // waitForAck; any other length skips straight to the packets.
        switch (data.length) {
            case 8192:
                writer.writeData(CommandTable.cmd8192, false);
                break;
            case 7500:
                writer.writeData(CommandTable.cmd7500, false);
                break;
            case 128000:
                writer.writeData(CommandTable.cmd128000, state.waitForAck);
                break;
            case 134400:
                writer.writeData(CommandTable.cmd134400, false);
                break;
        }

        long ackDelayMs = 30L;
        long sleepMs    = 125L;
        // Cleared here so the first packet goes out only after writeReady turns true again.
        writer.bleService.writeReady = false;

        // Display mode copies only the first three header bytes. With advertising supported, the
        // per-pass sleep drops to 1 ms for display or 10 ms for save; otherwise the confirm delay
        // rises from 30 to 125 ms.
        if (mode == 0) {
            if (!writer.isAdvertisingSupported()) {
                ackDelayMs = 125L;
            } else {
                sleepMs = 1L;
            }
            Log.i("TRANSFER", "mode: display");
            System.arraycopy(CommandTable.displayHeader, 0, packet, 0, 3);
        } else if (mode == state.saveMode) {
            Log.i("TRANSFER", "mode: save");
            if (!writer.isAdvertisingSupported()) {
                ackDelayMs = 125L;
            } else {
                sleepMs = 10L;
            }
            System.arraycopy(CommandTable.saveHeader, 0, packet, 0, 6);
        } else {
            // Any other mode uses the display header with the 125 ms delay and the default 125 ms
            // sleep.
            System.arraycopy(CommandTable.displayHeader, 0, packet, 0, 3);
            ackDelayMs = 125L;
        }

        // Ceiling division: 7500 bytes gives 58 full rows plus one of 76 bytes, so 59; 8192 gives
        // exactly 64 and 128000 gives 1000.
        int rowCount = data.length % 128 > 0
            ? (data.length / 128) + 1
            : data.length / 128;

        Log.i("TRANSFER", "loop:" + rowCount);
        // Byte 3 carries the packet's index within the current group of 64.
        packet[3] = 0;

        // --- send 128-byte packets; save mode waits for confirmation after 64 packets ---
        int cmdCount = 0;
        int rowIdx   = 0;
        try {
            // A dropped connection ends the loop with the remaining rows unsent.
            while (rowIdx != rowCount
                    && writer.bleService.connectionState == writer.bleService.stateConnected) {
                // Passes that find writeReady false go round again at once, without the sleep at
                // the end.
                if (!writer.bleService.writeReady || cmdCount >= 65) {
                    continue;
                }

                writer.bleService.writeReady = false;
                // After 64 packets, save mode sends confirmCommand, waits and checks the last
                // reply. On C0 it sends the confirm three more times and resets the count. If the
                // reply differs, cmdCount stays 64, no row is sent on this pass, and the confirm
                // is retried at the next writeReady. Other modes just reset the counter.
                if (cmdCount == 64) {
                    if (mode == state.saveMode) {
                        byte[] confirm = CommandTable.confirmCommand;
                        writer.writeData(confirm, false);
                        Thread.sleep(ackDelayMs);
                        if (writer.bleService.lastHexValue.equals("C0")) {
                            Log.i("TRANSFER", " cnt:" + rowIdx);
                            // Cleared so that a stale C0 cannot pass the check for the next group.
                            writer.bleService.lastHexValue = "";
                            writer.writeData(confirm, state.waitForAck);
                            Thread.sleep(ackDelayMs);
                            writer.writeData(confirm, state.waitForAck);
                            Thread.sleep(ackDelayMs);
                            writer.writeData(confirm, state.waitForAck);
                            Thread.sleep(ackDelayMs);
                            cmdCount = 0;
                        }
                    } else {
                        cmdCount = 0;
                    }
                }
                if (cmdCount < 64) {
                    packet[3] = (byte) cmdCount;
                    // last portion of image
                    if (rowIdx == rowCount - 1) {
                        // For 7500 bytes the last row copies 76 bytes to offset 6, and bytes 82 to
                        // 133 still hold the previous row; for 8192 the remainder is 0, so the
                        // last row is a full 128 bytes sent with waitForAck.
                        int remain = data.length % 128;
                        if (remain > 0) {
                            System.arraycopy(data, rowIdx * 128, packet, 6, remain);
                            writer.writeData(packet, false);
                        } else {
                            // final packet was exactly at boundary
                            System.arraycopy(data, rowIdx * 128, packet, 6, 128);
                            String hex = String.format("0x%02X", packet[3]);
                            Log.i("TRANSFER",
                                "END2 trans_arr[3]:" + hex + " cnt:" + rowIdx);
                            writer.writeData(packet, state.waitForAck);
                        }
                        // regular portion
                    } else {
                        System.arraycopy(data, rowIdx * 128, packet, 6, 128);
                        String hex = String.format("0x%02X", packet[3]);
                        Log.i("TRANSFER",
                            "trans_arr[3]:" + hex + " cnt:" + rowIdx);
                        writer.writeData(packet, state.waitForAck);
                    }
                    // With 1000 rows, row 499 gives 499/999 × 100 ≈ 49.95, truncated to 49; the
                    // last row gives 100.
                    updater.element =
                        (int) (((float) rowIdx / (float) (rowCount - 1)) * 100.0f);
                    // Every row posts a new ProgressUpdater, but all of them share this one
                    // IntRef.
                    activity.runOnUiThread(new ProgressUpdater(state, updater));
                    rowIdx++;
                    cmdCount++;
                }
                Thread.sleep(sleepMs);
            }
        } catch (Exception e) {
            // Any exception, including an InterruptedException from a sleep, ends the loop and
            // still leads to the dismissal and disconnect.
            e.printStackTrace();
        }

        // dismiss dialog, pause, then disconnect
        state.progressDialog.dismiss();
        try {
            Thread.sleep(2000L);
        } catch (Exception e) {
            e.printStackTrace();
        }
        writer.bleService.disconnect();
    }
}
