/*
 * Drives one Android screen that connects to a Bluetooth LE peripheral, runs a chosen image
 * through a crop step and packs its pixels into a byte buffer. A device address returned under
 * requestPick binds ble_service and connects. gattReceiver then tracks connection, disconnection
 * and service discovery, enabling notifications on matching characteristics and keeping the
 * matching write characteristic on bleController. Images from the gallery or from contentUri go to
 * UCropActivity, and the cropped result is scaled, shown in previewView and handed to a worker
 * thread that dithers and packs it, stores it with setPackedBuffer, and then updates the preview
 * and closes the progress dialog on the UI thread. The receiver is registered in onResume and
 * unregistered in onPause, so broadcasts are handled only while the activity is resumed.
 */
package com.torsatec.reusable_package;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import app.ble.BleController;
import app.ble.ModuleClickListener;
import app.ble.TransferState;
import app.ble.color.ImageProcessor;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class MainActivity extends AppCompatActivity {
    /**
     * Log tag for this activity's messages; messages about service state use ble_service's own tag
     * instead.
     */
    public final String tag = "JHXU";
    /**
     * Value of moduleMode that selects the four action labels in onCreate and the two-code packing
     * worker in onActivityResult; it is also passed as the mode argument to ditherToPalette.
     */
    public final int modeSecond = 1;
    /**
     * Request codes matched in onActivityResult: requestPick brings back a device address and
     * name, and requestCrop is the code startCrop launches with, so its result carries
     * UCrop.EXTRA_OUTPUT_URI. requestContent and requestGallery both lead into startCrop, and the
     * last two codes only log.
     */
    public final int requestPick = 1;
    public final int requestCrop = 2;
    public final int requestContent = 3;
    public final int requestGallery = 4;
    public final int requestCameraService = 5;
    public final int requestTextMerge = 6;

    public ImageButton btConnectButton;
    public ImageButton cameraButton;
    public ImageButton moduleButton;
    public ImageButton sendButton;
    public ImageView previewView;
    public TextView moduleTextView;
    /**
     * Labels filled by onCreate according to moduleMode; in mode 0 the crop handler compares
     * moduleTextView's text against these entries to choose a packing.
     */
    public String[] moduleList;
    public Uri contentUri;
    public File cropFile;
    /**
     * Set to true by the connected broadcast and to false by the disconnected one; no other method
     * in this class writes it.
     */
    public boolean connected;
    public int moduleIndex;
    /**
     * Output of the latest crop worker, assigned from the worker thread: one bit per pixel in the
     * grayscale branches, one nibble per pixel in the palette branches.
     */
    public byte[] packedBuffer;
    /**
     * Target image size, used as the crop aspect ratio and maximum size, as the scaling target,
     * and as the pixel count in the nibble-packing workers; this class reads these fields but
     * never assigns them.
     */
    public int imageWidth;
    public int imageHeight;
    public final BleController bleController = new BleController();
    public final ble_device_list bleDeviceList = new ble_device_list();
    /**
     * The empty string means no device has been picked; onDestroy tests it and the disconnect
     * branch resets it.
     */
    public String deviceAddress = "";
    public String deviceName = "";
    public final int moduleMode = 1;
    public final int unusedMode = 1;
    public final TransferState transferState = new TransferState();
    public final ImageProcessor imageProcessor = new ImageProcessor();

    /**
     * Handles the broadcasts matched by bleController.createIntentFilter(). Each action string is
     * read from the bleService currently held by the controller, so the comparisons follow
     * whichever instance was installed last.
     */
    public final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent throws here instead of falling through every branch.
            Objects.requireNonNull(intent);
            final String action = intent.getAction();
            if (Objects.equals(action, bleController.bleService.actionGattConnected)) {
                Log.i(tag, "ACTION_GATT_CONNECTED");
                // On connect, only the button icon and the connected flag change; characteristic
                // setup waits for the services-discovered broadcast.
                getBtConnectButton().setImageResource(R.drawable.bluetooth_on);
                getBtConnectButton().setScaleType(ImageView.ScaleType.FIT_CENTER);
                connected = true;
            } else if (Objects.equals(action, bleController.bleService.actionGattDisconnected)) {
                Log.i(tag, "ACTION_GATT_DISCONNECTED");
                getBtConnectButton().setImageResource(R.drawable.bluetooth_off);
                getBtConnectButton().setScaleType(ImageView.ScaleType.FIT_CENTER);
                connected = false;
                deviceName = "";
                deviceAddress = "";
                bleController.deviceAddress = "";
                // Unbinding and installing a fresh ble_service means the next pick binds and
                // connects through a new instance. The address fields are cleared above, so
                // onDestroy does not unbind a second time.
                unbindService(bleController.serviceConnection);
                bleController.bleService = new ble_service();
            } else if (Objects.equals(action, bleController.bleService.actionServicesDiscovered)) {
                Log.i(tag, "ACTION_GATT_SERVICES_DISCOVERED");
                BleController controller = bleController;
                ble_service service = controller.bleService;
                BluetoothGatt gatt = service.gatt;
                List<BluetoothGattService> gattServices;
                // Without a gatt the service list stays null and the loop is skipped, so no
                // notification is enabled and no write characteristic is stored.
                if (gatt == null) {
                    Log.i(service.tag, "gatt is null");
                    gattServices = null;
                } else {
                    gattServices = gatt.getServices();
                }
                if (gattServices != null) {
                    // Every characteristic of every discovered service is tested by substring
                    // match on its UUID string. One characteristic can pass both tests, and when
                    // several contain characteristicUuid, the last one visited replaces the
                    // earlier ones as writeCharacteristic.
                    for (BluetoothGattService gattService : gattServices) {
                        List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            String uuid = characteristic.getUuid().toString();
                            if (uuid.contains(controller.serviceUuid)) {
                                Log.i("JH", "uuid Read:" + uuid);
                                // Enable notifications through the client characteristic configuration descriptor
                                ble_service notifyService = controller.bleService;
                                // Notification is switched on locally with
                                // setCharacteristicNotification and on the peripheral by writing
                                // ENABLE_NOTIFICATION_VALUE to the configuration descriptor. If
                                // the characteristic has no such descriptor, getDescriptor returns
                                // null; the exception that follows is logged by the catch, and the
                                // read below still runs.
                                if (notifyService.bluetoothAdapter != null) {
                                    BluetoothGatt notifyGatt = notifyService.gatt;
                                    if (notifyGatt != null) {
                                        notifyGatt.setCharacteristicNotification(characteristic, true);
                                        try {
                                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                                                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                            notifyService.gatt.writeDescriptor(descriptor);
                                            Log.i(notifyService.tag, "notification done:" + characteristic.getUuid());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.i(notifyService.tag, e.toString());
                                        }
                                    }
                                }
                                // After the descriptor write has been requested, an asynchronous
                                // read of the same characteristic is issued, provided an adapter
                                // and a gatt exist.
                                ble_service readService = controller.bleService;
                                if (readService.bluetoothAdapter != null && readService.gatt != null) {
                                    Log.i(readService.tag, "readCharacteristic");
                                    readService.gatt.readCharacteristic(characteristic);
                                }
                            }
                            if (uuid.contains(controller.characteristicUuid)) {
                                controller.writeCharacteristic = characteristic;
                            }
                        }
                    }
                }
            } else if (Objects.equals(action, bleController.bleService.actionDataAvailable)) {
                // Only logs the payload string from extraData; this class does not parse it.
                Log.i(tag, "msg:" + intent.getStringExtra(bleController.bleService.extraData));
            } else if (!Objects.equals(action, bleController.bleService.actionDataWrite)) {
                Objects.equals(action, bleController.bleService.extraData);
            }
        }
    };

    /**
     * Launches UCropActivity through an explicit Intent carrying UCrop extras, and its result
     * returns to onActivityResult under requestCrop. Output always goes to the same cache file
     * "crop", so each crop overwrites the last one. The aspect ratio is imageWidth:imageHeight,
     * and each maximum size is clamped to at least 10. For example, 296 by 128 gives ratio 296:128
     * and maximum 296 by 128, while a width of 5 gives a maximum width of 10.
     */
    public final void startCrop(Uri uri) {
        Log.i(tag, "crop func");

        Uri uriFile = Uri.fromFile(new File(getCacheDir(), "crop"));
        Log.i(tag, "img_w:" + imageWidth + " img_h:" + imageHeight);
        Intent cropIntent = new Intent();
        Bundle cropBundle = new Bundle();
        cropBundle.putParcelable(UCrop.EXTRA_INPUT_URI, uri);
        cropBundle.putParcelable(UCrop.EXTRA_OUTPUT_URI, uriFile);
        cropBundle.putFloat(UCrop.EXTRA_ASPECT_RATIO_X, imageWidth);
        cropBundle.putFloat(UCrop.EXTRA_ASPECT_RATIO_Y, imageHeight);
        cropBundle.putInt(UCrop.EXTRA_MAX_SIZE_X, imageWidth < 10 ? 10 : imageWidth);
        cropBundle.putInt(UCrop.EXTRA_MAX_SIZE_Y, imageHeight < 10 ? 10 : imageHeight);
        cropIntent.setClass(this, UCropActivity.class);
        cropIntent.putExtras(cropBundle);
        startActivityForResult(cropIntent, requestCrop);
    }

    /**
     * Called from the crop workers' background threads, so the buffer reference is replaced off
     * the UI thread.
     */
    public final void setPackedBuffer(byte[] buffer) {
        packedBuffer = buffer;
    }

    /**
     * Pairs with the registration in onResume, which runs again on every resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(gattReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A picked device keeps its address until the disconnect broadcast unbinds the service.
        if (!deviceAddress.isEmpty()) {
            unbindService(bleController.serviceConnection);
        }
    }

    public final ImageButton getBtConnectButton() {
        return btConnectButton;
    }

    public final ImageView getPreviewView() {
        return previewView;
    }

    public final String[] getModuleList() {
        return moduleList;
    }

    public final TextView getModuleTextView() {
        return moduleTextView;
    }

    public final void setFile(File file) {
        cropFile = file;
    }

    public final File getFile() {
        return cropFile;
    }

    public final void setContentUri(Uri uri) {
        contentUri = uri;
    }

    public final Uri getContentUri() {
        return contentUri;
    }

    public final void requestCameraPermission() {
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // The request is made only when the permission is not yet held, with request code 0.
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            Log.i(tag, "Please allow camera permission");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        }

    }

    /**
     * Asks only when the checked storage permission is not granted, using the same request code 0
     * as the camera request.
     */
    public final void requestStoragePermission() {
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            Log.i(tag, "Please allow storage permission");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        }

    }

    /**
     * Binds the six views, starts cameraButton and previewView disabled, requests both
     * permissions, fills the module labels according to moduleMode and attaches the click
     * listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_main);
        btConnectButton = this.findViewById(R.id.ib_btconnect);
        cameraButton = this.findViewById(R.id.ib_camera);
        moduleButton = this.findViewById(R.id.ib_module);
        sendButton = this.findViewById(R.id.ib_send);
        previewView = this.findViewById(R.id.iv_preview_window);
        moduleTextView = this.findViewById(R.id.tv_module);

        cameraButton.setEnabled(false);
        previewView.setEnabled(false);
        this.requestCameraPermission();
        this.requestStoragePermission();
        // For mode 0 the label text comes from a string resource; for modeSecond the text view
        // starts empty.
        if (moduleMode == 0) {
            moduleTextView.setText(this.getResources().getText(R.string.module_name));
            moduleList = new String[]{"1.3 module", "2.9 module", "4.01 module", "5.65 module"};
        } else if (moduleMode == modeSecond) {
            moduleTextView.setText("");
            moduleList = new String[]{"Display Image", "Save Image", "Delivery Information", "Return Information"};
        }

        moduleButton.setOnClickListener(new ModuleClickListener(this));
        // Each ClickHandler receives a distinct index from 0 to 3 together with this activity, so
        // one handler class serves all four views.
        btConnectButton.setOnClickListener(new ClickHandler(0, this));
        cameraButton.setOnClickListener(new ClickHandler(1, this));
        previewView.setOnClickListener(new ClickHandler(2, this));
        sendButton.setOnClickListener(new ClickHandler(3, this));
        Log.i(tag, "android version:" + Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")");
    }

    /**
     * Registers gattReceiver and retries connect with the stored address, which is the empty
     * string when no device has been picked. Any exception from either call is printed and
     * swallowed, so the screen still resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(tag, "onResume");

        try {
            registerReceiver(gattReceiver, bleController.createIntentFilter());
            bleController.bleService.connect(deviceAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Dispatches on requestCode. requestPick connects to the chosen device, requestContent and
     * requestGallery start a crop, and requestCrop decodes the cropped file and packs it on a
     * worker thread. For codes other than requestPick, resultCode is not checked; a null data
     * intent makes requireNonNull throw, and the surrounding catch prints it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestPick) {
            Log.i(tag, "resultCode:" + resultCode + " result_ok:" + RESULT_OK);
            // Any other result code leaves the current device untouched.
            if (resultCode == RESULT_OK) {
                // Both extras are required: a missing address or name throws NullPointerException
                // here, and nothing in this method catches it.
                Objects.requireNonNull(data);
                Bundle addressExtras = data.getExtras();
                String receivedAddress = null;
                if (addressExtras != null) {
                    receivedAddress = addressExtras.getString(bleDeviceList.deviceAddressKey);
                }

                Objects.requireNonNull(receivedAddress);
                deviceAddress = receivedAddress;
                Bundle nameExtras = data.getExtras();
                String receivedName = null;
                if (nameExtras != null) {
                    receivedName = nameExtras.getString(bleDeviceList.deviceNameKey);
                }

                Objects.requireNonNull(receivedName);
                deviceName = receivedName;
                Log.i(tag, "address:" + deviceAddress + " name:" + deviceName);
                // The controller keeps its own copy of the address alongside this activity's
                // fields; the disconnect branch clears both.
                bleController.deviceAddress = deviceAddress;
                // gattReceiver is registered by onResume, which follows this result.
                bindService(new Intent(this, ble_service.class), bleController.serviceConnection, BIND_AUTO_CREATE);
                // connect is called as soon as bindService returns, on the bleService instance
                // held at that moment; its boolean result is only logged.
                boolean connection = bleController.bleService.connect(deviceAddress);
                Log.i(tag, "connect:" + connection);
                Log.i(tag, "bt connect");
            }
        } else {
            Uri cropUri;
            if (requestCode == requestContent) {
                try {
                    // Crops whatever contentUri holds at this point, as set through setContentUri;
                    // a failure in startCrop is printed, not rethrown.
                    cropUri = contentUri;
                    startCrop(cropUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                if (requestCode == requestCrop) {
                    try {
                        Objects.requireNonNull(data);
                        // The returned URI points at the cache file chosen in startCrop; a missing
                        // intent or URI throws here and is printed by the catch at the end of this
                        // branch.
                        Uri resultUri = data.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
                        ContentResolver contentResolver = this.getContentResolver();
                        Objects.requireNonNull(resultUri);
                        final Bitmap bmp;
                        // Try-with-resources closes the stream once decoding finishes.
                        try (InputStream cropStream = contentResolver.openInputStream(resultUri)) {
                            bmp = BitmapFactory.decodeStream(cropStream);
                        }
                        // Holders shared between this thread, the worker thread and the UI callback
                        final byte[][] dataRef = new byte[1][];
                        final Bitmap[] bitmapRef = new Bitmap[1];
                        // The scaled bitmap is shown immediately, and the worker's processed image
                        // replaces it later on the UI thread.
                        Bitmap scaledBitmap = imageProcessor.scaleBitmap(bmp, imageWidth, imageHeight);
                        bitmapRef[0] = scaledBitmap;
                        previewView.setImageBitmap(scaledBitmap);
                        previewView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        final Dialog progressDialog = new Dialog(this);
                        progressDialog.setContentView(R.layout.progress_dialog);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        // Neither back nor touching outside closes the dialog. Only the UI callback
                        // at the end of each worker calls dismiss.
                        progressDialog.show();
                        // The worker body is chosen by moduleMode and, in mode 0, by which
                        // moduleList entry moduleTextView shows; each body fills bitmapRef and the
                        // packed buffer before posting the UI update.
                        Thread worker;
                        if (moduleMode == 0) {
                            CharSequence moduleText = moduleTextView.getText();
                            if (Objects.equals(moduleText, moduleList[0])) {
                                worker = new Thread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // The image is dithered to gray first. Each pixel then
                                        // becomes 1 when the integer average of red, green and
                                        // blue exceeds 128: for example, 200,200,200 gives 1 and
                                        // 128,128,128 gives 0.
                                        bitmapRef[0] = MainActivity.this.imageProcessor.toDitheredGray(bitmapRef[0]);
                                        Bitmap source = bitmapRef[0];
                                        int width = source.getWidth();
                                        int height = source.getHeight();
                                        int pixelCount = width * height;
                                        // One bit per pixel and eight bits per byte; integer
                                        // division drops any remainder, so 10 pixels give 1 byte
                                        // and the last two bits are not packed.
                                        int packedLength = pixelCount / 8;
                                        byte[] packed = new byte[packedLength];
                                        // For width 4 and height 2, the order is
                                        // (2,0),(3,0),(2,1),(3,1) and then
                                        // (0,0),(1,0),(0,1),(1,1). With an odd width the right
                                        // half takes the extra column: width 5 reads columns 2 to
                                        // 4 first.
                                        int[] bits = new int[pixelCount];
                                        int bitIndex = 0;
                                        // Right half of every row first, then the left half
                                        for (int y = 0; y < height; y++) {
                                            for (int x = width / 2; x < width; x++) {
                                                int pixel = source.getPixel(x, y);
                                                if ((Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3 > 128) {
                                                    bits[bitIndex] = 1;
                                                } else {
                                                    bits[bitIndex] = 0;
                                                }
                                                bitIndex++;
                                            }
                                        }
                                        for (int y = 0; y < height; y++) {
                                            int halfWidth = width / 2;
                                            for (int x = 0; x < halfWidth; x++) {
                                                int pixel = source.getPixel(x, y);
                                                if ((Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3 > 128) {
                                                    bits[bitIndex] = 1;
                                                } else {
                                                    bits[bitIndex] = 0;
                                                }
                                                bitIndex++;
                                            }
                                        }
                                        int offset = 0;
                                        for (int i = 0; i < packedLength; i++) {
                                            // The first of each group of eight bits becomes the
                                            // most significant, so bits 1,0,1,1,0,0,0,0 pack to
                                            // 0xB0.
                                            packed[i] = (byte) (bits[offset + 0] << 7
                                                    | bits[offset + 1] << 6 | bits[offset + 2] << 5
                                                    | bits[offset + 3] << 4 | bits[offset + 4] << 3
                                                    | bits[offset + 5] << 2 | bits[offset + 6] << 1
                                                    | bits[offset + 7] << 0);
                                            offset += 8;
                                        }
                                        // The buffer is stored before the UI update is posted, so
                                        // it is already set when the dialog closes.
                                        dataRef[0] = packed;
                                        MainActivity.this.setPackedBuffer(dataRef[0]);
                                        // Views may only be changed on the UI thread, so the
                                        // preview update and dismiss are posted there.
                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public final void run() {
                                                MainActivity.this.getPreviewView().setImageBitmap(bitmapRef[0]);
                                                MainActivity.this.getPreviewView().setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                progressDialog.dismiss();
                                            }
                                        });
                                    }
                                });
                            } else if (Objects.equals(moduleText, moduleList[1])) {
                                // Same as the previous body, except pixels are read in plain row
                                // order, left to right and top to bottom.
                                worker = new Thread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        bitmapRef[0] = MainActivity.this.imageProcessor.toDitheredGray(bitmapRef[0]);
                                        Bitmap source = bitmapRef[0];
                                        int width = source.getWidth();
                                        int height = source.getHeight();
                                        int pixelCount = width * height;
                                        int packedLength = pixelCount / 8;
                                        byte[] packed = new byte[packedLength];
                                        int[] bits = new int[pixelCount];
                                        int bitIndex = 0;
                                        for (int y = 0; y < height; y++) {
                                            for (int x = 0; x < width; x++) {
                                                int pixel = source.getPixel(x, y);
                                                if ((Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3 > 128) {
                                                    bits[bitIndex] = 1;
                                                } else {
                                                    bits[bitIndex] = 0;
                                                }
                                                bitIndex++;
                                            }
                                        }
                                        int offset = 0;
                                        for (int i = 0; i < packedLength; i++) {
                                            packed[i] = (byte) (bits[offset + 0] << 7
                                                    | bits[offset + 1] << 6 | bits[offset + 2] << 5
                                                    | bits[offset + 3] << 4 | bits[offset + 4] << 3
                                                    | bits[offset + 5] << 2 | bits[offset + 6] << 1
                                                    | bits[offset + 7] << 0);
                                            offset += 8;
                                        }
                                        dataRef[0] = packed;
                                        MainActivity.this.setPackedBuffer(dataRef[0]);
                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public final void run() {
                                                MainActivity.this.getPreviewView().setImageBitmap(bitmapRef[0]);
                                                MainActivity.this.getPreviewView().setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                progressDialog.dismiss();
                                            }
                                        });
                                    }
                                });
                            } else {
                                if (!Objects.equals(moduleText, moduleList[2])
                                        && !Objects.equals(moduleText, moduleList[3])) {
                                    return;
                                }
                                worker = new Thread(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // ditherToPalette with mode 0 returns four bytes per
                                        // pixel, and bytesToBitmap rebuilds the preview from them
                                        // using imageWidth and imageHeight instead of the bitmap's
                                        // own size.
                                        dataRef[0] = MainActivity.this.imageProcessor.ditherToPalette(bitmapRef[0], 0);
                                        bitmapRef[0] = MainActivity.this.imageProcessor.bytesToBitmap(dataRef[0], imageWidth, imageHeight);
                                        byte[] argbArray = dataRef[0];
                                        // The pixel count comes from the fields, so the dithered
                                        // array must hold at least 4 × imageWidth × imageHeight
                                        // bytes; the first byte of each group of four is not read.
                                        int pixelCount = imageWidth * imageHeight;
                                        byte[] packed = new byte[pixelCount / 2];
                                        // Two pixels per byte: even pixels in the high nibble, odd pixels in the low one
                                        for (int i = 0; i < pixelCount; i++) {
                                            int offset = i * 4;
                                            // Bytes 1 to 3 of each group are taken as red, green
                                            // and blue and combined into a 24-bit value for the
                                            // exact matches below.
                                            byte red = argbArray[offset + 1];
                                            byte green = argbArray[offset + 2];
                                            byte blue = argbArray[offset + 3];
                                            int rgb = (blue | (red << 16 | green << 8)) & 0xffffff;
                                            // Each case ORs a code into this pixel's nibble: the
                                            // high nibble for even i, the low nibble for odd i.
                                            // The codes are 2, 4, 6, 5 and 1, so pixels 0 and 1
                                            // both matching 65280 give packed[0] = 0x22.
                                            switch (rgb) {
                                                case 65280:
                                                    packed[i / 2] |= i % 2 == 0 ? 32 : 2;
                                                    break;
                                                case 16711680:
                                                    packed[i / 2] |= i % 2 == 0 ? 64 : 4;
                                                    break;
                                                case 16744448:
                                                    packed[i / 2] |= i % 2 == 0 ? 96 : 6;
                                                    break;
                                                case 16776960:
                                                    packed[i / 2] |= i % 2 == 0 ? 80 : 5;
                                                    break;
                                                case 16777215:
                                                    packed[i / 2] |= i % 2 == 0 ? 16 : 1;
                                                    break;
                                                default:
                                                    // black and any other color leave the nibble at 0
                                                    packed[i / 2] |= 0;
                                                    break;
                                            }
                                        }
                                        MainActivity.this.setPackedBuffer(packed);
                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public final void run() {
                                                MainActivity.this.getPreviewView().setImageBitmap(bitmapRef[0]);
                                                MainActivity.this.getPreviewView().setScaleType(ImageView.ScaleType.FIT_CENTER);
                                                progressDialog.dismiss();
                                            }
                                        });
                                    }
                                });
                            }
                        } else {
                            if (moduleMode != modeSecond) {
                                return;
                            }

                            worker = new Thread(new Runnable() {
                                @Override
                                public final void run() {
                                    // Same flow as the palette worker above, but ditherToPalette
                                    // receives modeSecond and only two values receive codes.
                                    dataRef[0] = MainActivity.this.imageProcessor.ditherToPalette(bitmapRef[0], modeSecond);
                                    bitmapRef[0] = MainActivity.this.imageProcessor.bytesToBitmap(dataRef[0], imageWidth, imageHeight);
                                    byte[] argbArray = dataRef[0];
                                    int pixelCount = imageWidth * imageHeight;
                                    byte[] packed = new byte[pixelCount / 2];
                                    // Two pixels per byte: even pixels in the high nibble, odd pixels in the low one
                                    for (int i = 0; i < pixelCount; i++) {
                                        int offset = i * 4;
                                        byte red = argbArray[offset + 1];
                                        byte green = argbArray[offset + 2];
                                        int rgb = (argbArray[offset + 3] | (red << 16 | green << 8)) & 0xffffff;
                                        // For example, pixels 0 and 1 matching 16777215 give
                                        // packed[0] = 0x33, and pixel 2 matching 16711680 with
                                        // pixel 3 unmatched gives packed[1] = 0x40.
                                        switch (rgb) {
                                            case 16711680:
                                                packed[i / 2] |= i % 2 == 0 ? 64 : 4;
                                                break;
                                            case 16777215:
                                                packed[i / 2] |= i % 2 == 0 ? 48 : 3;
                                                break;
                                            default:
                                                // black and any other color leave the nibble at 0
                                                packed[i / 2] |= 0;
                                                break;
                                        }
                                    }
                                    MainActivity.this.setPackedBuffer(packed);
                                    MainActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public final void run() {
                                            MainActivity.this.getPreviewView().setImageBitmap(bitmapRef[0]);
                                            MainActivity.this.getPreviewView().setScaleType(ImageView.ScaleType.FIT_CENTER);
                                            progressDialog.dismiss();
                                        }
                                    });
                                }
                            });
                        }
                        // Started only after the preview and the dialog are up; onActivityResult
                        // then returns while the worker runs.
                        worker.start();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == requestGallery) {
                    try {
                        Objects.requireNonNull(data);
                        // The picked image's URI is taken from data.getData(); a missing intent or
                        // URI throws, is printed, and starts no crop.
                        cropUri = data.getData();
                        Objects.requireNonNull(cropUri);
                        startCrop(cropUri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == requestCameraService) {
                    Log.i(tag, "get camera service");
                } else if (requestCode == requestTextMerge) {
                    Log.i(tag, "text merge");
                }
            }

        }
    }

}
