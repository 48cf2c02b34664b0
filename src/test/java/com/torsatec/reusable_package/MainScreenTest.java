/*
 * Checks MainActivity's first screen and the mode picker under Robolectric. The first test fixes
 * which controls start disabled and which permission launch requests. The second picks a mode
 * through the dialog and checks the text, index, 600x448 size and enabled controls that
 * ModuleClickListener sets.
 */
package com.torsatec.reusable_package;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void startShowsMainScreenWithCameraAndPreviewDisabled() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Camera and preview stay disabled until a mode is picked.
        assertFalse(activity.findViewById(R.id.ib_camera).isEnabled());
        assertFalse(activity.findViewById(R.id.iv_preview_window).isEnabled());
        assertTrue(activity.findViewById(R.id.ib_btconnect).isEnabled());
        assertTrue(activity.findViewById(R.id.ib_send).isEnabled());
        assertEquals("", activity.getModuleTextView().getText().toString());
        assertEquals("Display Image", activity.getModuleList()[0]);
        // Launching requests READ_EXTERNAL_STORAGE as its first permission.
        assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void pickingAModeShowsItAndEnablesCameraAndPreview() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.ib_module).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Four modes are offered; item 1 is "Save Image". The size becomes 600x448 whichever item
        // is picked.
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(1);

        assertEquals("Save Image", activity.getModuleTextView().getText().toString());
        assertEquals(1, activity.moduleIndex);
        assertEquals(600, activity.imageWidth);
        assertEquals(448, activity.imageHeight);
        assertTrue(activity.findViewById(R.id.ib_camera).isEnabled());
        assertTrue(activity.findViewById(R.id.iv_preview_window).isEnabled());
    }
}
