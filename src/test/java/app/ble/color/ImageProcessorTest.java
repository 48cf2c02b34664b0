/*
 * Tests ImageProcessor under Robolectric so Bitmap and Color work on the JVM. Both dithering tests
 * feed the same 24x16 gradient and check that every output pixel is in an allowed set. The other
 * tests fix the label size and text area, the nibble codes for red, white and black, and the byte
 * order bytesToBitmap reads. ditherToPalette output is read back through bytesToBitmap, which
 * takes four bytes per pixel.
 */
package app.ble.color;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessorTest {
    private final ImageProcessor processor = new ImageProcessor();

    /** A 24x16 picture of smoothly changing colours. */
    private static Bitmap gradient() {
        // Every channel stays within 0..255: x*11 reaches 253, y*16 reaches 240 and (x+y)*6
        // reaches 228 at x=23, y=15.
        Bitmap bitmap = Bitmap.createBitmap(24, 16, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 24; x++) {
            for (int y = 0; y < 16; y++) {
                bitmap.setPixel(x, y, Color.rgb(x * 11, y * 16, (x + y) * 6));
            }
        }
        return bitmap;
    }

    private static void assertOnlyColours(Bitmap bitmap, Integer... colours) {
        List<Integer> allowed = Arrays.asList(colours);
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                // The failure message is the hex ARGB of the first pixel outside the allowed
                // colours.
                assertTrue(Integer.toHexString(bitmap.getPixel(x, y)), allowed.contains(bitmap.getPixel(x, y)));
            }
        }
    }

    @Test
    public void grayDitheringLeavesOnlyBlackAndWhite() {
        // Only the width is checked for size; the colour check covers every pixel.
        Bitmap gray = processor.toDitheredGray(gradient());
        assertEquals(24, gray.getWidth());
        assertOnlyColours(gray, Color.BLACK, Color.WHITE);
    }

    @Test
    public void eachPaletteLeavesOnlyItsColours() {
        Bitmap source = gradient();
        // Palette 1 allows black, white and red. Palette 0 adds green, yellow and the orange
        // 0xFFFF8000.
        assertOnlyColours(processor.bytesToBitmap(processor.ditherToPalette(source, 1), 24, 16),
                Color.BLACK, Color.WHITE, Color.RED);
        assertOnlyColours(processor.bytesToBitmap(processor.ditherToPalette(source, 0), 24, 16),
                Color.BLACK, Color.WHITE, Color.GREEN, Color.RED, Color.YELLOW, 0xFFFF8000);
        // any other palette number keeps the picture as it is
        Bitmap kept = processor.bytesToBitmap(processor.ditherToPalette(source, 2), 24, 16);
        // The bottom-right pixel, rgb(253, 240, 228), must come back unchanged.
        assertEquals(source.getPixel(23, 15), kept.getPixel(23, 15));
    }

    @Test
    public void labelIs600x448WithTheTextOnIt() {
        Bitmap white = Bitmap.createBitmap(600, 448, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        // The text is drawn onto a white 600x448 background, so any non-white pixel counts as
        // drawn text.
        Bitmap label = processor.drawLabel("Recipient", "1 Long Street, Some Town, Some Region 12345", "Country", white);
        assertEquals(600, label.getWidth());
        assertEquals(448, label.getHeight());
        int dark = 0;
        // Over 500 non-white pixels must fall in the box x 190..599, y 130..299, while the pixel
        // at (100, 200), left of that box, stays white.
        for (int x = 190; x < 600; x++) {
            for (int y = 130; y < 300; y++) {
                if (label.getPixel(x, y) != Color.WHITE) {
                    dark++;
                }
            }
        }
        assertTrue("text drawn: " + dark, dark > 500);
        assertEquals(Color.WHITE, label.getPixel(100, 200));
    }

    @Test
    public void packNibblesCodesRedWhiteAndBlackTwoAPixelByte() {
        Bitmap bitmap = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.RED);
        bitmap.setPixel(1, 0, Color.WHITE);
        bitmap.setPixel(2, 0, Color.BLACK);
        bitmap.setPixel(3, 0, Color.rgb(150, 0, 0));
        // Two pixels per byte, the first in the high nibble: red 4 and white 3 give 0x43. Black 0
        // and the dark red rgb(150,0,0), which codes as white 3, give 0x03.
        assertArrayEquals(new byte[]{0x43, 0x03}, processor.packNibbles(bitmap));
    }

    @Test
    public void bytesToBitmapReadsAlphaRedGreenBlue() {
        // Each pixel is four bytes in alpha, red, green, blue order; (byte) 255 and (byte) 200
        // must read back as unsigned 255 and 200.
        byte[] argb = {(byte) 255, (byte) 200, 16, 1, (byte) 128, 0, (byte) 255, 0};
        Bitmap bitmap = processor.bytesToBitmap(argb, 2, 1);
        assertEquals(Color.argb(255, 200, 16, 1), bitmap.getPixel(0, 0));
        assertEquals(Color.argb(128, 0, 255, 0), bitmap.getPixel(1, 0));
    }
}
