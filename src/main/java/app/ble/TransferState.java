/*
 * Holds the progress dialog objects plus the fixed save-mode number and acknowledgement flag that
 * TransferTask reads while sending.
 */
package app.ble;

import android.app.AlertDialog;
import android.view.View;

public final class TransferState {
    public final CommandTable commands = CommandTable.instance;
    public AlertDialog.Builder dialogBuilder;
    public AlertDialog          progressDialog;
    public View                 dialogView;
    public final int     saveMode    = 1;
    public final boolean waitForAck  = true;
}
