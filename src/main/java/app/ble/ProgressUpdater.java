package app.ble;

import android.widget.TextView;

import com.torsatec.reusable_package.R;

import d.c.a.b_2;

/**
 * Reads progress.b when run on the UI thread, not when posted; the sender reuses the object.
 */
public final class ProgressUpdater implements Runnable {
    public final b_2 progress;
    public final TransferState state;

    public ProgressUpdater(TransferState transferState, b_2 progressRef) {
        this.state    = transferState;
        this.progress = progressRef;
    }

    @Override
    public final void run() {
        TextView tvProgress =
            (TextView) state.progressDialog.findViewById(R.id.tv_progress_message);
        tvProgress.setText(progress.b + "%");
    }
}
