/*
 * Follows a picture from the camera or the gallery through uCrop to the packed buffer for the
 * display. Each path must start uCrop with the same request: picture in, cache file "crop" out,
 * 600:448 aspect ratio and a height of at most 448. The last test runs uCrop's real screen on a
 * banded picture, then checks the packed bytes and the preview.
 */
package com.torsatec.reusable_package;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {
    /**
     * uCrop's extra keys for the input and output URIs, read back from the crop intent.
     */
    private static final String INPUT_URI = "com.yalantis.ucrop.InputUri";
    private static final String OUTPUT_URI = "com.yalantis.ucrop.OutputUri";

    /** Starts the app with camera and storage permissions already granted by the user. */
    private static MainActivity start() {
        // Granted before launch so camera and storage permission checks pass without prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * mode is the item index in the module dialog; picking one enables the camera and preview.
     */
    private static MainActivity startWithMode(int mode) {
        MainActivity activity = start();
        activity.findViewById(R.id.ib_module).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
        return activity;
    }

    /** Checks the uCrop request that startCrop made for the given picture and returns it. */
    private static ShadowActivity.IntentForResult assertCropStartedFor(MainActivity activity, Uri picture) {
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(activity.requestCrop, crop.requestCode);
        assertEquals(picture, crop.intent.getParcelableExtra(INPUT_URI));
        // The output URI is a file named "crop" in the app's cache directory.
        assertEquals(Uri.fromFile(new File(activity.getCacheDir(), "crop")), crop.intent.getParcelableExtra(OUTPUT_URI));
        assertEquals(600f, crop.intent.getFloatExtra("com.yalantis.ucrop.AspectRatioX", 0), 0);
        assertEquals(448, crop.intent.getIntExtra("com.yalantis.ucrop.MaxSizeY", 0));
        return crop;
    }

    @Test
    public void cameraPictureIsCropped() {
        MainActivity activity = startWithMode(0);
        activity.findViewById(R.id.ib_camera).performClick();
        // With no camera app installed, a tap starts nothing and shows the no-camera toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.textNoCameraApp), ShadowToast.getTextOfLatestToast());

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        // Registers an app for ACTION_IMAGE_CAPTURE so the second tap finds a camera.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        activity.findViewById(R.id.ib_camera).performClick();

        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(activity.requestContent, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes through a provider URI, while getFile points at picture.jpg in the
        // external Pictures folder.
        assertEquals("content://com.torsatec.reusable_package.provider/pictures/picture.jpg", output.toString());
        assertEquals(new File(activity.getExternalFilesDir("Pictures"), "picture.jpg"), activity.getFile());

        // The camera returns no data, so the crop must start from the output URI given to the
        // camera.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertCropStartedFor(activity, output);
    }

    @Test
    public void galleryOpensOnlyOnceAModeIsChosen() {
        MainActivity activity = start();
        // Before a mode is picked, tapping the preview opens nothing.
        activity.findViewById(R.id.iv_preview_window).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.ib_module).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        activity.findViewById(R.id.iv_preview_window).performClick();

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        assertEquals(activity.requestGallery, picker.requestCode);

        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The URI from the gallery is passed to uCrop unchanged.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertCropStartedFor(activity, picked);
    }

    @Test
    public void croppedPictureIsDitheredAndPackedForTheDisplay() throws Exception {
        MainActivity activity = startWithMode(0);
        // The picture (red, white and black bands), where the camera writes it.
        File file = new File(activity.getExternalFilesDir("Pictures"), "picture.jpg");
        int[] bands = {Color.RED, Color.WHITE, Color.BLACK};
        Bitmap source = Bitmap.createBitmap(300, 224, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 224; y++) {
                // x / 100 selects the band: red for x 0..99, white for 100..199 and black for
                // 200..299. PNG keeps the colours exact even though the file is named .jpg.
                source.setPixel(x, y, bands[x / 100]);
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri picture = Uri.fromFile(file);
        // startCrop is called directly, skipping the camera intent.
        activity.startCrop(picture);
        ShadowActivity.IntentForResult crop = assertCropStartedFor(activity, picture);

        // uCrop's own screen loads the picture; its crop button writes the result to OutputUri.
        UCropActivity cropScreen = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        ImageView cropView = cropScreen.findViewById(com.yalantis.ucrop.R.id.image_view_crop);
        // Loading runs off the main thread; waitFor sleeps and idles the looper for up to 120
        // seconds.
        Display.waitFor("picture loaded", () -> cropView.getDrawable() != null);
        shadowOf(cropScreen).clickMenuItem(com.yalantis.ucrop.R.id.menu_crop);
        Display.waitFor("crop screen closed", cropScreen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(cropScreen).getResultCode());
        // uCrop's result intent goes back to MainActivity, which starts processing the picture.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropScreen).getResultIntent());

        Dialog progress = ShadowDialog.getLatestDialog();
        // Processing is done when the progress dialog closes.
        Display.waitFor("progress dialog closed", () -> !progress.isShowing());

        byte[] packed = activity.packedBuffer;
        // 600 * 448 = 268800 pixels at two per byte gives 134400 bytes.
        assertEquals(134400, packed.length);
        for (byte b : packed) {
            // '0' + nibble turns a nibble into a digit character, so every nibble must be 0, 3 or
            // 4; nibbles above 9 become non-digits and fail as well.
            assertTrue("nibbles are red 4, white 3 or black 0: " + b,
                    "034".indexOf('0' + (b >> 4 & 0xf)) >= 0 && "034".indexOf('0' + (b & 0xf)) >= 0);
        }
        // row is 134400, the index of the first pixel of row 224. The 300-wide picture fills 600,
        // so the bands become red 0..199, white 200..399 and black 400..599. Pixel 100 falls in
        // byte 67250 (0x44), 300 in 67350 (0x33) and 500 in 67450 (0x00).
        int row = 224 * 600;
        assertEquals(0x44, packed[(row + 100) / 2]);
        assertEquals(0x33, packed[(row + 300) / 2]);
        assertEquals(0x00, packed[(row + 500) / 2]);

        Bitmap shown = ((BitmapDrawable) activity.getPreviewView().getDrawable()).getBitmap();
        assertEquals(600, shown.getWidth());
        assertEquals(448, shown.getHeight());
        // Samples every seventh pixel in both directions instead of checking all 268800.
        for (int x = 0; x < 600; x += 7) {
            for (int y = 0; y < 448; y += 7) {
                int pixel = shown.getPixel(x, y);
                assertTrue(pixel == Color.RED || pixel == Color.WHITE || pixel == Color.BLACK);
            }
        }
    }
}
