package app.ble;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.torsatec.reusable_package.MainActivity;

/**
 * The module button's listener: lists the activity's modules, and a pick shows its label, stores
 * its position as moduleIndex, sets the 600x448 display size and enables the camera and preview.
 */
public final class ModuleClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public ModuleClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        new AlertDialog.Builder(activity).setItems(activity.getModuleList(), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                activity.getModuleTextView().setText(activity.getModuleList()[which]);
                activity.moduleIndex = which;
                activity.imageWidth = 600;
                activity.imageHeight = 448;
                activity.cameraButton.setEnabled(true);
                activity.getPreviewView().setEnabled(true);
            }
        }).show();
    }
}
