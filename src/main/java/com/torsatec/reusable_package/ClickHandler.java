/*
 * Routes button clicks to MainActivity actions, with the action chosen by the kind fixed at
 * construction. Kind 0 disconnects BLE or opens the device picker, 1 starts a camera capture into
 * a FileProvider URI, 2 opens an image picker, and 3 sends the packed image on a worker thread
 * behind a progress dialog. Each branch casts target to MainActivity and reads or sets its shared
 * state. Results of launched activities return to MainActivity under the request codes it
 * supplies.
 */
package com.torsatec.reusable_package;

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

import java.io.File;

// Shared click listener for the main screen buttons; kind selects the button
public final class ClickHandler implements View.OnClickListener
{
  /**
   * Only 0 to 3 have a branch; any other value reaches the default case.
   */
  public final int kind;
  /**
   * Every branch casts this to MainActivity, so any other object throws ClassCastException on
   * click.
   */
  public final Object target;

  @Override public final void onClick(View view) {
    switch(kind)
    {
    case 0:
    {
      MainActivity mainActivity = ((MainActivity)target);
     //check if location permission should be allowed
      if(ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
      {
        Log.i(mainActivity.tag, "Please allow location permission");
        // The request is asynchronous, so the click goes on to connect or pick without waiting for
        // the user's answer.
        ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
      }
      //disconnect when connected, otherwise pick a device
      if(mainActivity.connected)
      {
        // Returns here so a click on a connected device only disconnects and never reopens the
        // picker.
        mainActivity.bleController.bleService.disconnect();     //disconnect
        return;
      }

      // Launches the activity whose class is that of the bleDeviceList object; the chosen device
      // comes back under requestPick.
      mainActivity.startActivityForResult(new Intent(mainActivity, mainActivity.bleDeviceList.getClass()),
          mainActivity.requestPick);
      return;
    }
    case 1:
    {
      MainActivity mainActivity = ((MainActivity)target);
      // No grant check follows this call, so the capture is attempted either way.
      mainActivity.requestCameraPermission();
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      File imgDir = mainActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
      if(imgDir!=null)
      {
        // An existing directory counts as made; mkdirs failure is only logged and capture still
        // goes on.
        boolean isMade = imgDir.exists();
        if(!isMade)
          isMade = imgDir.mkdirs();
        if(!isMade)
          Log.e(mainActivity.tag, mainActivity.getString(R.string.textDirNotCreated));
      }
      else
      {
        // getExternalFilesDir returns null when shared storage is unavailable, so there is nowhere
        // to save the photo.
        Toast.makeText(mainActivity, R.string.textDirNotCreated, Toast.LENGTH_SHORT).show();
        return;
      }
      // The fixed name means each capture overwrites the previous picture.
      mainActivity.setFile(new File(imgDir, "picture.jpg"));

      // The authority, package name plus ".provider", must match a declared FileProvider, or
      // getUriForFile throws.
      mainActivity.setContentUri(FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".provider", mainActivity.getFile()));

      intent.putExtra(MediaStore.EXTRA_OUTPUT, mainActivity.getContentUri());
      if(intent.resolveActivity(mainActivity.getPackageManager())!=null)
        mainActivity.startActivityForResult(intent, mainActivity.requestContent);
      else
        Toast.makeText(mainActivity, R.string.textNoCameraApp, Toast.LENGTH_SHORT).show();
      return;
    }
    case 2:
    {
      MainActivity mainActivity = ((MainActivity)target);
      // The gallery opens only when the module text is neither empty nor the R.string.module_name
      // placeholder.
      if(!mainActivity.getModuleTextView().getText().toString().equals("") && !mainActivity.getModuleTextView().getText().toString().equals(mainActivity.getString(R.string.module_name)))
      {
        mainActivity.requestStoragePermission();
        Intent picker = new Intent();
        picker.setType("image/*");
        picker.setAction(Intent.ACTION_GET_CONTENT);
        mainActivity.startActivityForResult(picker, mainActivity.requestGallery);
      }
      return;
    }
    case 3:
    {
      MainActivity mainActivity = ((MainActivity)target);
      Log.i(mainActivity.tag, "send click");
      if(mainActivity.connected)
      {
        TransferState state = mainActivity.transferState;
        BleController bleController = mainActivity.bleController;
        // Data and mode are read now, so edits after the click don't affect this transfer.
        byte[] data = mainActivity.packedBuffer;
        int mode = mainActivity.moduleIndex;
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
        // Running TransferTask off the UI thread keeps the screen and dialog responsive while data
        // is sent.
        new Thread(new TransferTask(state, bleController, data, mode, mainActivity)).start();
      }
      else
        Toast.makeText(mainActivity, R.string.isConnect, Toast.LENGTH_SHORT).show();
      return;
    }
    default:
      throw null;
    }
  }

  public ClickHandler(int kind, Object target)
  {
    this.kind = kind;
    this.target = target;
  }
}
