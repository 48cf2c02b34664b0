package app.ble;

import android.widget.TextView;

import com.torsatec.reusable_package.R;

import kotlin.jvm.internal.Ref;

/**
 * Reads progress.element when run on the UI thread, not when posted; the sender reuses the object.
 */
public final class ProgressUpdater implements Runnable {
    public final Ref.IntRef progress;
    public final TransferState state;

    public ProgressUpdater(TransferState transferState, Ref.IntRef progressRef) {
        this.state    = transferState;
        this.progress = progressRef;
    }

    @Override
    public final void run() {
        TextView tvProgress = state.progressDialog.findViewById(R.id.tv_progress_message);
        tvProgress.setText(progress.element + "%");
    }
}
