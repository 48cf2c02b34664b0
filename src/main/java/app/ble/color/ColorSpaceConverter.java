/*
 * Converts colors between 8-bit sRGB, CIE XYZ on a 0–100 scale and CIELAB. It uses the sRGB matrix
 * and transfer curve, and the Lab cube-root function with its linear segment at or below 0.008856.
 * Each pair of methods undoes the other up to rounding, and chaining rgbToXyz into xyzToLab gives
 * Lab for a pixel. The methods only read their arguments and keep no state.
 */
package app.ble.color;

public final class ColorSpaceConverter {
    public int[][] RDATA_TEMP;
    public int[][] GDATA_TEMP;
    public int[][] BDATA_TEMP;
    public double[][] CIELAB_L_TEMP;
    public double[][] CIELAB_A_TEMP;
    public double[][] CIELAB_B_TEMP;

    /**
     * Divides by 100, so the reference white is X=Y=Z=100; sRGB white from rgbToXyz gives L 100
     * but a about -8.4, b about -5.8.
     */
    public double[] xyzToLab(double x, double y, double z) {
        double xr = x / 100.0d;
        double yr = y / 100.0d;
        double zr = z / 100.0d;
        // The cube root is computed first and then replaced at or below 0.008856, a range that
        // also covers negative ratios, where Math.pow returns NaN.
        double xr2 = Math.pow(xr, 0.3333333333333333d);
        double yr2 = Math.pow(yr, 0.3333333333333333d);
        double zr2 = Math.pow(zr, 0.3333333333333333d);
        if (xr <= 0.008856d) {
            // 0.137931… is 16/116. At yr = 0.008856 this gives 0.0690 + 0.1379 ≈ 0.2069, the same
            // as the cube root there, so the curve is continuous.
            xr2 = (xr * 7.787d) + 0.13793103448275862d;
        }
        if (yr <= 0.008856d) {
            yr2 = (yr * 7.787d) + 0.13793103448275862d;
        }
        if (zr <= 0.008856d) {
            zr2 = (zr * 7.787d) + 0.13793103448275862d;
        }
        // For Y = 18.42: yr = 0.1842, its cube root is 0.569, and L = 116 × 0.569 − 16 ≈ 50.
        double[] lab = {(116.0d * yr2) - 16.0d, (xr2 - yr2) * 500.0d, (yr2 - zr2) * 200.0d};
        return lab;
    }

    public double[] labToXyz(double l, double a, double b) {
        double y = (l + 16.0d) / 116.0d;
        double x = (a / 500.0d) + y;
        double z = y - (b / 200.0d);
        double xpow = Math.pow(x, 3.0d);
        double ypow = Math.pow(y, 3.0d);
        double zpow = Math.pow(z, 3.0d);
        // The threshold is tested on the cubed value, mirroring xyzToLab: for L = 50, y = 0.569
        // cubes to 0.1842, which gives Y ≈ 18.42.
        if (xpow <= 0.008856d) {
            xpow = (x - 0.13793103448275862d) / 7.787d;
        }
        if (ypow <= 0.008856d) {
            ypow = (y - 0.13793103448275862d) / 7.787d;
        }
        if (zpow <= 0.008856d) {
            zpow = (z - 0.13793103448275862d) / 7.787d;
        }
        double[] xyz = {xpow * 100.0d, ypow * 100.0d, zpow * 100.0d};
        return xyz;
    }

    public double[] rgbToXyz(double red, double green, double blue) {
        double r = red / 255.0d;
        double g = green / 255.0d;
        double b = blue / 255.0d;
        // For a value of 128: r ≈ 0.502, and ((0.557)/1.055)^2.4 ≈ 0.216, so each channel is about
        // 21.6. The matrix rows for Y sum to 1, so Y ≈ 21.6 for that gray.
        double pow = Math.pow((0.055d + r) / 1.055d, 2.4d);
        double pow2 = Math.pow((0.055d + g) / 1.055d, 2.4d);
        double pow3 = Math.pow((0.055d + b) / 1.055d, 2.4d);
        double r2 = r > 0.04045d ? pow : r / 12.92d;
        double g2 = g > 0.04045d ? pow2 : g / 12.92d;
        double b2 = b > 0.04045d ? pow3 : b / 12.92d;
        double r3 = r2 * 100.0d;
        double g3 = 100.0d * g2;
        double b3 = 100.0d * b2;
        double x = (0.4124d * r3) + (0.3576d * g3) + (0.1805d * b3);
        double y = (0.2126d * r3) + (0.7152d * g3) + (0.0722d * b3);
        double z = (0.0193d * r3) + (0.1192d * g3) + (0.9505d * b3);
        double[] xyz = {x, y, z};
        return xyz;
    }

    public int[] xyzToRgb(double x, double y, double z) {
        double refX = x / 100.0d;
        double refY = y / 100.0d;
        double refZ = z / 100.0d;
        double var_R = ((3.2406d * refX) - (1.5372d * refY)) - (0.4986d * refZ);
        double var_G = ((-0.9689d * refX) + (1.8758d * refY)) + (0.0415d * refZ);
        double var_B = ((0.0557d * refX) - (0.204d * refY)) + (1.057d * refZ);
        // 0.41666… is 1/2.4, the inverse of the exponent in rgbToXyz; negative linear values take
        // the 12.92 branch instead of the NaN power.
        double rp = Math.pow(var_R, 0.4166666666666667d);
        double gp = Math.pow(var_G, 0.4166666666666667d);
        double bp = Math.pow(var_B, 0.4166666666666667d);
        double var_R2 = var_R > 0.0031308d ? (1.055d * rp) - 0.055d : var_R * 12.92d;
        double var_G2 = var_G > 0.0031308d ? (1.055d * gp) - 0.055d : var_G * 12.92d;
        double var_B2 = var_B > 0.0031308d ? (1.055d * bp) - 0.055d : var_B * 12.92d;
        double r = var_R2 * 255.0d;
        double g = var_G2 * 255.0d;
        double b = var_B2 * 255.0d;
        // Adding 0.5 before the int cast rounds positive values to nearest. Results are not
        // clamped, so out-of-gamut XYZ can give components above 255 or below 0.
        int[] rgb = {(int) (r + 0.5d), (int) (g + 0.5d), (int) (b + 0.5d)};
        return rgb;
    }
}
