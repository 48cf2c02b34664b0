package unnamed;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.ble.BleController;
import app.ble.TransferState;
import app.ble.TransferTask;

import com.torsatec.reusable_package.MainActivity;
import com.torsatec.reusable_package.R;

import java.io.File;

// Shared click listener for the main screen buttons; kind selects the button
public final class ClickHandler implements View.OnClickListener
{
  public final int kind;
  public final Object target;

  @Override public final void onClick(View view) {
    switch(kind)
    {
    case 0:
    {
      // Every kind casts target to MainActivity, so a different target type throws
      // ClassCastException on the first click, not at construction.
      MainActivity mainActivity = ((MainActivity)target);
     //check if location permission should be allowed
      if(ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
      {
        Log.i(mainActivity.tag, "Please allow location permission");
        // The permission request does not wait for the user's answer; the click goes on to
        // disconnect or open the device picker either way.
        ActivityCompat.requestPermissions(((MainActivity)target), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
      }
      //disconnect when connected, otherwise pick a device
      if(((MainActivity)target).connected)
      {
        ((MainActivity)target).bleController.bleService.disconnect();     //disconnect
        return;
      }

      ((MainActivity)target).startActivityForResult(new Intent(((MainActivity)target), ((MainActivity)target).bleDeviceList.getClass()),
          ((MainActivity)target).requestPick);
      return;
    }
    case 1:
    {
      ((MainActivity)target).requestCameraPermission();
      // Each capture reuses the same picture.jpg, so a new photo replaces the previous one.
      Intent iten = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      File imgDir = ((MainActivity)target).getExternalFilesDir(Environment.DIRECTORY_PICTURES);
      if(imgDir!=null)
      {
        boolean isMade = imgDir.exists();
        if(!isMade)
          isMade = imgDir.mkdirs();
        if(!isMade)
          Log.e(((MainActivity)target).tag, ((MainActivity)target).getString(R.string.textDirNotCreated));
      }
      else
      {
        Toast.makeText(((MainActivity)target), R.string.textDirNotCreated, Toast.LENGTH_SHORT).show();
        return;
      }
      ((MainActivity)target).setFile(new File(imgDir, "picture.jpg"));

      ((MainActivity)target).setContentUri(FileProvider.getUriForFile(((MainActivity)target), ((MainActivity)target).getPackageName() + ".provider", ((MainActivity)target).getFile()));

      iten.putExtra(MediaStore.EXTRA_OUTPUT, ((MainActivity)target).getContentUri());
      // A null result means no app can take the photo, so nothing is launched.
      if(iten.resolveActivity(((MainActivity)target).getPackageManager())!=null)
        ((MainActivity)target).startActivityForResult(iten, ((MainActivity)target).requestContent);
      else
        Toast.makeText(((MainActivity)target), R.string.textNoCameraApp, Toast.LENGTH_SHORT).show();
      return;
    }
    case 2:
    {
      if(!((MainActivity)target).getModuleTextView().getText().toString().equals("") && !((MainActivity)target).getModuleTextView().getText().toString().equals(((MainActivity)target).getString(R.string.module_name)))
      {
        ((MainActivity)target).requestStoragePermission();
        Intent picker = new Intent();
        picker.setType("image/*");
        picker.setAction(Intent.ACTION_GET_CONTENT);
        ((MainActivity)target).startActivityForResult(picker, ((MainActivity)target).requestGallery);
      }
      return;
    }
    case 3:
    {
      Log.i(((MainActivity)target).tag, "send click");
      MainActivity mainActivity = ((MainActivity)target);
      if(mainActivity.connected)
      {
        // These fields are read here on the UI thread and passed to the worker.
        TransferState state = mainActivity.imageLoader;
        BleController bleController = mainActivity.bleController;
        byte[] data = mainActivity.packedBuffer;
        int reserved = mainActivity.moduleIndex;
        // show a non-cancelable progress dialog, then send the image on a worker thread
        state.dialogBuilder = new AlertDialog.Builder(mainActivity);
        View progressView = View.inflate(mainActivity, R.layout.progress_dialog, null);
        state.dialogView = progressView;
        state.dialogBuilder.setView(progressView);
        // The dialog is shown before the thread starts, so TransferTask finds state.progressDialog
        // already set.
        AlertDialog dialog = state.dialogBuilder.create();
        state.progressDialog = dialog;
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        state.progressDialog.show();
        new Thread(new TransferTask(state, bleController, data, reserved, mainActivity)).start();
      }
      else
        Toast.makeText(mainActivity, R.string.isConnect, Toast.LENGTH_SHORT).show();
      return;
    }
    default:
      // Throwing null raises a NullPointerException, so a kind outside 0 to 3 fails only when
      // clicked.
      throw null;
    }
  }

  public ClickHandler(int kind, Object target)
  {
    this.kind = kind;
    this.target = target;
  }
}
