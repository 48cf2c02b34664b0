package app.ble.color;

import android.graphics.Color;

/**
 * Maps color intensity values to gray colors.
 */
public final class GrayConverter {

    /**
     * Obtains an opaque gray color for the given intensity.
     *
     * @param intensity gray level; values above 255 give white, negative values give black
     *
     * @return the gray color as a packed color int
     */
    public final int toGray(int intensity) {
        int cGray;
        if (intensity > 255) {
            cGray = Color.rgb(255, 255, 255);
        } else {
            // clamp negative values
            if (intensity < 0) intensity = 0;
            // Color.rgb sets alpha to 255, e.g. 128 gives 0xFF808080; components stay within 0 to
            // 255 after the checks above.
            cGray = Color.rgb(intensity, intensity, intensity);
        }
        return cGray;
    }
}
