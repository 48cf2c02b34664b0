/*
 * Turns Android bitmaps into data for a small fixed-palette display. ditherToPalette spreads
 * quantization error in CIELAB space (Floyd–Steinberg) and returns four bytes per pixel, with
 * alpha forced to 255. toDitheredGray does the same in grayscale down to pure black and white.
 * drawLabel writes three text fields over a background on a 600x448 canvas. bytesToBitmap reads
 * the exact byte layout that ditherToPalette writes, scaleBitmap resizes by a matrix, and
 * packNibbles maps pixels to 4-bit codes and packs two per byte. The only state the methods share
 * is the buffers object, whose working arrays ditherToPalette replaces on every call.
 */
package app.ble.color;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

/**
 * Besides the two helper objects, no method keeps data between calls except through the arrays it
 * stores on buffers.
 */
public final class ImageProcessor {

    /**
     * ditherToPalette keeps its per-pixel RGB and Lab working arrays on this object and calls its
     * colour conversions. Each call allocates new arrays, so the next call overwrites the previous
     * one's results. Two overlapping calls on one instance would share the same arrays.
     */
    public final ColorSpaceConverter buffers = new ColorSpaceConverter();
    /**
     * Only toDitheredGray uses this, to turn a gray level with diffused error added back into a
     * pixel colour for setPixel.
     */
    public final GrayConverter mapper = new GrayConverter();

    /**
     * 画像をパレット色に誤差拡散ディザリングし、ARGB順のバイト列で返す。
     * palette 0：6色パレット、1：黒・白・赤パレット、それ以外：色変換なし
     */
    public final byte[] ditherToPalette(final Bitmap UIImage, final int palette) {
        // Four ints per pixel in row-major order (alpha, R, G, B). For a pixel at (i, j) in an
        // image of width w, the first slot is 4*w*j + 4*i; for w = 3, pixel (1, 2) starts at 28.
        // The source alpha is discarded and the slot always holds 255.
        final int[] arr = new int[UIImage.getWidth() * 4 * UIImage.getHeight()];
        //ARGB
        int index = 0;
        for (int j =0; j < UIImage.getHeight();++j) {
            for (int i = 0; i < UIImage.getWidth(); ++i) {
                final int color_temp = UIImage.getPixel(i, j);

                arr[index + 0] = 255;
                arr[index + 1] = Color.red(color_temp);
                arr[index + 2] = Color.green(color_temp);
                arr[index + 3] = Color.blue(color_temp);

                index = index + 4;

            }
        }

        // 作業用バッファを画像サイズで確保する
        buffers.RDATA_TEMP = new int[UIImage.getHeight()][UIImage.getWidth()];
        buffers.GDATA_TEMP = new int[UIImage.getHeight()][UIImage.getWidth()];
        buffers.BDATA_TEMP = new int[UIImage.getHeight()][UIImage.getWidth()];
        buffers.CIELAB_L_TEMP = new double[UIImage.getHeight()][UIImage.getWidth()];
        buffers.CIELAB_A_TEMP = new double[UIImage.getHeight()][UIImage.getWidth()];
        buffers.CIELAB_B_TEMP = new double[UIImage.getHeight()][UIImage.getWidth()];

        // RGB要素を取り出す
        for (int j =0; j < UIImage.getHeight();++j) {
            for (int i = 0; i < UIImage.getWidth(); ++i) {
                // Offsets +1, +2 and +3 skip the alpha slot, so the working arrays hold only
                // colour, indexed [row][column].
                buffers.RDATA_TEMP[j][i] = arr[4 * UIImage.getWidth() * j + 4 * i + 1];
                buffers.GDATA_TEMP[j][i] = arr[4 * UIImage.getWidth() * j + 4 * i + 2];
                buffers.BDATA_TEMP[j][i] = arr[4 * UIImage.getWidth() * j + 4 * i + 3];
            }
        }

        // Any palette other than 0 or 1 skips quantization. The output then carries the input RGB
        // with alpha forced to 255.
        if (palette == 0) {
            // 選ばれたパレット番号は画素をまたいで引き継がれる
            int dist_min = 0;
            // Each entry is packed as 0xRRGGBB, and dist_min holds an index into this table. The
            // shifts below take the top, middle and low byte as R, G and B.
            Integer epaper_color[] = {
                0, 0xffffff, 0x00ff00,
                0xff0000,
                0xffff00, 0xff8000};

            // RGB→XYZ→CIELAB（a*、b* は +128 して保持）
            for (int j =0; j < UIImage.getHeight();++j) {
                for (int i = 0; i < UIImage.getWidth(); ++i) {
                    double[] XYZ;
                    XYZ = buffers.rgbToXyz(buffers.RDATA_TEMP[j][i], buffers.GDATA_TEMP[j][i], buffers.BDATA_TEMP[j][i]);
                    double[] LAB;
                    LAB = buffers.xyzToLab(XYZ[0], XYZ[1], XYZ[2]);
                    buffers.CIELAB_L_TEMP[j][i] = LAB[0];
                    buffers.CIELAB_A_TEMP[j][i] = LAB[1] + 128;
                    buffers.CIELAB_B_TEMP[j][i] = LAB[2] + 128;
                }
            }

            for (int j =0; j < UIImage.getHeight();++j) {
                for (int i = 0; i < UIImage.getWidth(); ++i) {
                    double ldata = buffers.CIELAB_L_TEMP[j][i];
                    double adata = buffers.CIELAB_A_TEMP[j][i];
                    double bdata = buffers.CIELAB_B_TEMP[j][i];

                    // 最小距離答え
                    int dist_min_val = 0xffffff;
                    for (int k = 0; k <= 5; ++k) {
                        // (r1,g1,b1)と(r2,g2,b2)の距離を求める
                        double[] XYZ;
                        // The palette entry is converted to Lab again for every pixel and every k.
                        // The +128 offset applied below matches the offset on the stored pixel
                        // values, so it cancels in each difference.
                        XYZ = buffers.rgbToXyz((((epaper_color[k] >> 16) & 0xFF)), ((epaper_color[k]>>8) & 0xFF), ((epaper_color[k])&0xFF));
                        double[] LAB;
                        LAB = buffers.xyzToLab(XYZ[0], XYZ[1], XYZ[2]);
                        // Squared Euclidean distance in Lab, truncated to int. No square root is
                        // needed because only the ordering matters. For example, ΔL = 3, Δa = 4,
                        // Δb = 0 gives 25.
                        int e_d = (int) ((ldata - LAB[0]) * (ldata - LAB[0]) + (adata - (LAB[1] + 128)) * (adata - (LAB[1] + 128)) + (bdata - (LAB[2] + 128)) * (bdata - (LAB[2] + 128)));

                        if (e_d < dist_min_val) {
                            dist_min_val = e_d;
                            dist_min = k;
                        }
                    }

                    double[] XYZ;
                    int R;
                    int G;
                    int B;

                    // The winning entry is converted to Lab once more, so the error is measured
                    // against exactly the colour that gets written.
                    R = ((epaper_color[dist_min] >> 16) & 0xFF);
                    G = ((epaper_color[dist_min] >> 8) & 0xFF);
                    B = ((epaper_color[dist_min]) & 0xFF);

                    XYZ = buffers.rgbToXyz(R, G, B);
                    double[] LAB;
                    LAB = buffers.xyzToLab(XYZ[0], XYZ[1], XYZ[2]);

                    //量子化誤差
                    int qerr_l = (int) (ldata - LAB[0]);
                    int qerr_a = (int) (adata - (LAB[1] + 128));
                    int qerr_b = (int) (bdata - (LAB[2] + 128));

                    // カラーパレット出力
                    buffers.RDATA_TEMP[j][i] = R;
                    buffers.GDATA_TEMP[j][i] = G;
                    buffers.BDATA_TEMP[j][i] = B;

                    // 画素(i+1, j)、7/16の重み
                    if ( i < (UIImage.getWidth() - 1) ) {
                        // The weight uses integer arithmetic: qerr*7/16 with Java truncation. For
                        // example, -5*7 = -35, and -35/16 = -2. Any |qerr| of 2 or less adds
                        // nothing to the right neighbour. The row order means all four targets are
                        // pixels not yet quantized.
                        double ldata_dither = buffers.CIELAB_L_TEMP[j][i + 1] + qerr_l * 7 / 16;
                        double adata_dither = buffers.CIELAB_A_TEMP[j][i + 1] + qerr_a * 7 / 16;
                        double bdata_dither = buffers.CIELAB_B_TEMP[j][i + 1] + qerr_b * 7 / 16;
                        // L is kept within 0..100. The offset a and b values are kept within
                        // 0..255, which is -128..127 before the offset. This keeps accumulated
                        // error from pushing a neighbour outside the stored range.
                        if (ldata_dither > 100) {
                            ldata_dither = 100;
                        } else if (ldata_dither < 0) {
                            ldata_dither = 0;
                        }
                        if (adata_dither > 255) {
                            adata_dither = 255;
                        } else if (adata_dither < 0) {
                            adata_dither = 0;
                        }
                        if (bdata_dither > 255) {
                            bdata_dither = 255;
                        } else if (bdata_dither < 0) {
                            bdata_dither = 0;
                        }
                        buffers.CIELAB_L_TEMP[j][i + 1] = ldata_dither;
                        buffers.CIELAB_A_TEMP[j][i + 1] = adata_dither;
                        buffers.CIELAB_B_TEMP[j][i + 1] = bdata_dither;
                    }

                    // The three targets on the next row are skipped on the last row, so error
                    // reaching the bottom edge is dropped.
                    if (j < (UIImage.getHeight() - 1)) {
                        // 画素(i, j+1)、5/16の重み
                        double ldata_dither = buffers.CIELAB_L_TEMP[j + 1][i] + qerr_l * 5 / 16;
                        double adata_dither = buffers.CIELAB_A_TEMP[j + 1][i] + qerr_a * 5 / 16;
                        double bdata_dither = buffers.CIELAB_B_TEMP[j + 1][i] + qerr_b * 5 / 16;
                        if (ldata_dither > 100) {
                            ldata_dither = 100;
                        } else if (ldata_dither < 0) {
                            ldata_dither = 0;
                        }
                        if (adata_dither > 255) {
                            adata_dither = 255;
                        } else if (adata_dither < 0) {
                            adata_dither = 0;
                        }
                        if (bdata_dither > 255) {
                            bdata_dither = 255;
                        } else if (bdata_dither < 0) {
                            bdata_dither = 0;
                        }
                        buffers.CIELAB_L_TEMP[j + 1][i] = ldata_dither;
                        buffers.CIELAB_A_TEMP[j + 1][i] = adata_dither;
                        buffers.CIELAB_B_TEMP[j + 1][i] = bdata_dither;

                        // 画素(i+1, j+1)、1/16の重み
                        if (i < (UIImage.getWidth() - 1)) {
                            // Diagonal down-right gets 1/16, so any |qerr| under 16 contributes
                            // nothing here.
                            double ldata2 = buffers.CIELAB_L_TEMP[j + 1][i + 1] + qerr_l * 1 / 16;
                            double adata2 = buffers.CIELAB_A_TEMP[j + 1][i + 1] + qerr_a * 1 / 16;
                            double bdata2 = buffers.CIELAB_B_TEMP[j + 1][i + 1] + qerr_b * 1 / 16;
                            if (ldata2 > 100) {
                                ldata2 = 100;
                            } else if (ldata2 < 0) {
                                ldata2 = 0;
                            }
                            if (adata2 > 255) {
                                adata2 = 255;
                            } else if (adata2 < 0) {
                                adata2 = 0;
                            }
                            if (bdata2 > 255) {
                                bdata2 = 255;
                            } else if (bdata2 < 0) {
                                bdata2 = 0;
                            }
                            // RGBへの逆変換の結果は使われない
                            double[] XYZ2 = buffers.labToXyz(ldata2, adata2, bdata2);
                            buffers.xyzToRgb(XYZ2[0], XYZ2[1], XYZ2[2]);
                            buffers.CIELAB_L_TEMP[j + 1][i + 1] = ldata2;
                            buffers.CIELAB_A_TEMP[j + 1][i + 1] = adata2;
                            buffers.CIELAB_B_TEMP[j + 1][i + 1] = bdata2;
                        }

                        // 画素(i-1, j+1)、3/16の重み
                        if (i > 0) {
                            // Down-left gets 3/16, guarded by i > 0 so column 0 never indexes -1.
                            // For example, qerr -20 gives -60/16 = -3.
                            double ldata2 = buffers.CIELAB_L_TEMP[j + 1][i - 1] + qerr_l * 3 / 16;
                            double adata2 = buffers.CIELAB_A_TEMP[j + 1][i - 1] + qerr_a * 3 / 16;
                            double bdata2 = buffers.CIELAB_B_TEMP[j + 1][i - 1] + qerr_b * 3 / 16;
                            if (ldata2 > 100) {
                                ldata2 = 100;
                            } else if (ldata2 < 0) {
                                ldata2 = 0;
                            }
                            if (adata2 > 255) {
                                adata2 = 255;
                            } else if (adata2 < 0) {
                                adata2 = 0;
                            }
                            if (bdata2 > 255) {
                                bdata2 = 255;
                            } else if (bdata2 < 0) {
                                bdata2 = 0;
                            }
                            buffers.CIELAB_L_TEMP[j + 1][i - 1] = ldata2;
                            buffers.CIELAB_A_TEMP[j + 1][i - 1] = adata2;
                            buffers.CIELAB_B_TEMP[j + 1][i - 1] = bdata2;
                        }
                    }
                }
            }
        } else if(palette == 1){
            // 選ばれたパレット番号は画素をまたいで引き継がれる
            int dist_min = 0;
            // This is the three-colour table from the method comment. The steps below repeat the
            // palette 0 branch, so changes to the diffusion or clamping must be made in both.
            Integer epaper_color[] = {
                0, 0xffffff, 0xff0000};

            // RGB→XYZ→CIELAB（a*、b* は +128 して保持）
            for (int j =0; j < UIImage.getHeight();++j) {
                for (int i = 0; i < UIImage.getWidth(); ++i) {
                    double[] XYZ;
                    XYZ = buffers.rgbToXyz(buffers.RDATA_TEMP[j][i], buffers.GDATA_TEMP[j][i], buffers.BDATA_TEMP[j][i]);
                    double[] LAB;
                    LAB = buffers.xyzToLab(XYZ[0], XYZ[1], XYZ[2]);
                    buffers.CIELAB_L_TEMP[j][i] = LAB[0];
                    buffers.CIELAB_A_TEMP[j][i] = LAB[1] + 128;
                    buffers.CIELAB_B_TEMP[j][i] = LAB[2] + 128;
                }
            }

            for (int j =0; j < UIImage.getHeight();++j) {
                for (int i = 0; i < UIImage.getWidth(); ++i) {
                    double ldata = buffers.CIELAB_L_TEMP[j][i];
                    double adata = buffers.CIELAB_A_TEMP[j][i];
                    double bdata = buffers.CIELAB_B_TEMP[j][i];

                    // 最小距離答え
                    int dist_min_val = 0xffffff;
                    // The loop bound must match the table length (indices 0..2). Otherwise
                    // epaper_color[k] would throw or skip entries.
                    for (int k = 0; k <= 2; ++k) {

                        // (r1,g1,b1)と(r2,g2,b2)の距離を求める
                        int R;
                        int G;
                        int B;
                        double[] XYZ;
                        R = ((epaper_color[k] >> 16) & 0xFF);
                        G = ((epaper_color[k] >> 8) & 0xFF);
                        B = ((epaper_color[k]) & 0xFF);

                        XYZ = buffers.rgbToXyz(R, G, B);

                        double[] LAB;
                        LAB = buffers.xyzToLab(XYZ[0], XYZ[1], XYZ[2]);
                        // This is the same distance as in the six-colour branch, so both palettes
                        // choose colours by the same rule.
                        int e_d = (int) ((ldata - LAB[0]) * (ldata - LAB[0]) + (adata - (LAB[1] + 128)) * (adata - (LAB[1] + 128)) + (bdata - (LAB[2] + 128)) * (bdata - (LAB[2] + 128)));

                        if (e_d < dist_min_val) {
                            dist_min_val = e_d;
                            dist_min = k;
                        }
                    }

                    double[] XYZ;
                    int R;
                    int G;
                    int B;

                    R = ((epaper_color[dist_min] >> 16) & 0xFF);
                    G = ((epaper_color[dist_min] >> 8) & 0xFF);
                    B = ((epaper_color[dist_min]) & 0xFF);

                    XYZ = buffers.rgbToXyz(R, G, B);
                    double[] LAB;
                    LAB = buffers.xyzToLab(XYZ[0], XYZ[1], XYZ[2]);

                    //量子化誤差
                    int qerr_l = (int) (ldata - LAB[0]);
                    int qerr_a = (int) (adata - (LAB[1] + 128));
                    int qerr_b = (int) (bdata - (LAB[2] + 128));

                    // カラーパレット出力
                    buffers.RDATA_TEMP[j][i] = R;
                    buffers.GDATA_TEMP[j][i] = G;
                    buffers.BDATA_TEMP[j][i] = B;

                    // 画素(i+1, j)、7/16の重み
                    if ( i < (UIImage.getWidth() - 1) ) {
                        double ldata_dither = buffers.CIELAB_L_TEMP[j][i + 1] + qerr_l * 7 / 16;
                        double adata_dither = buffers.CIELAB_A_TEMP[j][i + 1] + qerr_a * 7 / 16;
                        double bdata_dither = buffers.CIELAB_B_TEMP[j][i + 1] + qerr_b * 7 / 16;
                        if (ldata_dither > 100) {
                            ldata_dither = 100;
                        } else if (ldata_dither < 0) {
                            ldata_dither = 0;
                        }
                        if (adata_dither > 255) {
                            adata_dither = 255;
                        } else if (adata_dither < 0) {
                            adata_dither = 0;
                        }
                        if (bdata_dither > 255) {
                            bdata_dither = 255;
                        } else if (bdata_dither < 0) {
                            bdata_dither = 0;
                        }
                        buffers.CIELAB_L_TEMP[j][i + 1] = ldata_dither;
                        buffers.CIELAB_A_TEMP[j][i + 1] = adata_dither;
                        buffers.CIELAB_B_TEMP[j][i + 1] = bdata_dither;
                    }

                    if (j < (UIImage.getHeight() - 1) ) {
                        // 画素(i, j+1)、5/16の重み
                        double ldata_dither = buffers.CIELAB_L_TEMP[j + 1][i] + qerr_l * 5 / 16;
                        double adata_dither = buffers.CIELAB_A_TEMP[j + 1][i] + qerr_a * 5 / 16;
                        double bdata_dither = buffers.CIELAB_B_TEMP[j + 1][i] + qerr_b * 5 / 16;
                        if (ldata_dither > 100) {
                            ldata_dither = 100;
                        } else if (ldata_dither < 0) {
                            ldata_dither = 0;
                        }
                        if (adata_dither > 255) {
                            adata_dither = 255;
                        } else if (adata_dither < 0) {
                            adata_dither = 0;
                        }
                        if (bdata_dither > 255) {
                            bdata_dither = 255;
                        } else if (bdata_dither < 0) {
                            bdata_dither = 0;
                        }
                        buffers.CIELAB_L_TEMP[j + 1][i] = ldata_dither;
                        buffers.CIELAB_A_TEMP[j + 1][i] = adata_dither;
                        buffers.CIELAB_B_TEMP[j + 1][i] = bdata_dither;

                        // 画素(i+1, j+1)、1/16の重み
                        if((i < (UIImage.getWidth() - 1))) {
                            double ldata2 = buffers.CIELAB_L_TEMP[j + 1][i + 1] + qerr_l * 1 / 16;
                            double adata2 = buffers.CIELAB_A_TEMP[j + 1][i + 1] + qerr_a * 1 / 16;
                            double bdata2 = buffers.CIELAB_B_TEMP[j + 1][i + 1] + qerr_b * 1 / 16;
                            if (ldata2 > 100) {
                                ldata2 = 100;
                            } else if (ldata2 < 0) {
                                ldata2 = 0;
                            }
                            if (adata2 > 255) {
                                adata2 = 255;
                            } else if (adata2 < 0) {
                                adata2 = 0;
                            }
                            if (bdata2 > 255) {
                                bdata2 = 255;
                            } else if (bdata2 < 0) {
                                bdata2 = 0;
                            }
                            // RGBへの逆変換の結果は使われない
                            double[] XYZ2 = buffers.labToXyz(ldata2, adata2, bdata2);
                            buffers.xyzToRgb(XYZ2[0], XYZ2[1], XYZ2[2]);
                            buffers.CIELAB_L_TEMP[j + 1][i + 1] = ldata2;
                            buffers.CIELAB_A_TEMP[j + 1][i + 1] = adata2;
                            buffers.CIELAB_B_TEMP[j + 1][i + 1] = bdata2;
                        }

                        // 画素(i-1, j+1)、3/16の重み
                        if((i >0)) {
                            double ldata2 = buffers.CIELAB_L_TEMP[j + 1][i - 1] + qerr_l * 3 / 16;
                            double adata2 = buffers.CIELAB_A_TEMP[j + 1][i - 1] + qerr_a * 3 / 16;
                            double bdata2 = buffers.CIELAB_B_TEMP[j + 1][i - 1] + qerr_b * 3 / 16;
                            if (ldata2 > 100) {
                                ldata2 = 100;
                            } else if (ldata2 < 0) {
                                ldata2 = 0;
                            }
                            if (adata2 > 255) {
                                adata2 = 255;
                            } else if (adata2 < 0) {
                                adata2 = 0;
                            }
                            if (bdata2 > 255) {
                                bdata2 = 255;
                            } else if (bdata2 < 0) {
                                bdata2 = 0;
                            }
                            buffers.CIELAB_L_TEMP[j + 1][i - 1] = ldata2;
                            buffers.CIELAB_A_TEMP[j + 1][i - 1] = adata2;
                            buffers.CIELAB_B_TEMP[j + 1][i - 1] = bdata2;
                        }
                    }
                }
            }
        }

        // Built from the RGB arrays, which hold palette colours when palette is 0 or 1 and the
        // untouched input otherwise. The (byte) cast wraps values above 127: 255 becomes -1.
        // bytesToBitmap masks with 0xff to get 255 back.
        byte arr_out[] = new byte[UIImage.getWidth() * 4 * UIImage.getHeight()];
        //ARGB
        for (int j =0; j < UIImage.getHeight();++j){
            for (int i = 0; i < UIImage.getWidth(); ++i){
                arr_out[4 * UIImage.getWidth() * j+ 4*i + 0] = (byte) 255;
                arr_out[4 * UIImage.getWidth() * j+ 4*i + 1] = (byte) buffers.RDATA_TEMP[j][i];
                arr_out[4 * UIImage.getWidth() * j+ 4*i + 2] = (byte) buffers.GDATA_TEMP[j][i];
                arr_out[4 * UIImage.getWidth() * j+ 4*i + 3] = (byte) buffers.BDATA_TEMP[j][i];
            }
        }
        return arr_out;
    }

    /**
     * Draws src through a zero-saturation colour matrix into a new ARGB bitmap, then quantizes
     * that copy in place to black or white with Floyd–Steinberg weights. src itself is not
     * changed.
     */
    public final Bitmap toDitheredGray(final Bitmap src) {
        int i;
        int j;

        final Bitmap gray_img = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(gray_img);
        final Paint paint = new Paint();
        final ColorMatrix colorMatrix = new ColorMatrix();
        // Zero saturation makes R, G and B equal, so the loop below reads the green channel alone
        // as the gray level.
        colorMatrix.setSaturation(0f);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(src, 0, 0, paint);

        // 誤差拡散法による白黒二値化
        for (j = 0; j < gray_img.getHeight(); j++) {
            for (i = 0; i < gray_img.getWidth(); i++) {
                // The value read already includes error spread from earlier pixels, because
                // neighbours are rewritten in place ahead of the scan.
                int grey = Color.green(gray_img.getPixel(i,j));
                // The threshold is strict: 129 and above becomes white, and 128 and below becomes
                // black.
                if(grey > 128){
                    // 白
                    gray_img.setPixel(i,j, Color.rgb(255,255,255));
                    // The error is the gray level minus the drawn level. For example, 200 goes
                    // white with error -55, and the right neighbour gets -385/16 = -24. For a
                    // black pixel, the error is the gray level itself.
                    grey -= 255;
                } else {
                    // 黒
                    gray_img.setPixel(i,j, Color.rgb(0,0,0));
                }

                // エラー
                final int err = grey;

                // 画素(i+1, j)、7/16の重み
                if (i < (gray_img.getWidth() - 1))
                    gray_img.setPixel(i+1,j, mapper.toGray(
                        Color.green(gray_img.getPixel(i+1,j)) + ( err * 7 / 16 )
                    ));

                // The next row gets the error only when it exists. With err -55, the pixel below
                // gets -275/16 = -17.
                if (j < (gray_img.getHeight() - 1) ) {

                    // 画素(i, j+1)、5/16の重み
                    gray_img.setPixel(i,j+1, mapper.toGray(
                        Color.green(gray_img.getPixel(i,j+1)) + ( err * 5 / 16 )
                    ));

                    // 画素(i+1, j+1)、1/16の重み
                    if (i < (gray_img.getWidth() - 1)) {
                        // The sum passed to toGray can fall outside 0..255. For example, a
                        // neighbour at 10 plus -3 from err -55 gives 7, and a neighbour at 5 given
                        // -24 gives -19. toGray's result is stored as that pixel.
                        gray_img.setPixel(i+1,j + 1, mapper.toGray(
                            Color.green(gray_img.getPixel(i+1,j+1)) + ( err * 1 / 16 )
                        ));

                    }

                    // 画素(i-1, j+1)、3/16の重み
                    if (i > 0) {
                        // Down-left gets 3/16. With err -55 that is -165/16 = -10.
                        gray_img.setPixel(i-1,j + 1, mapper.toGray(
                            Color.green(gray_img.getPixel(i-1,j+1)) + ( err * 3 / 16 )
                        ));
                    }
                }
            }
        }
        // A new bitmap whose every pixel was written as pure white or pure black.
        return gray_img;
    }

    /**
     * Creates a new 600x448 bitmap, draws bg unscaled at its top-left, then writes the three
     * strings in bold black 28-pixel text at x = 190. Neither bg nor the inputs are modified.
     */
    public final Bitmap drawLabel(final String text_recipient,final String text_address,final String text_country, Bitmap bg) {
        final Paint paint2 = new Paint();
        paint2.setColor(Color.BLACK);

        paint2.setTypeface(Typeface.DEFAULT_BOLD);
        paint2.setTextSize(28);

        // The size is fixed. A larger bg is cropped, and a smaller one leaves the rest at the
        // transparent pixels a new ARGB_8888 bitmap starts with.
        final int w = 600;
        final int h = 448;
        // 空のビットマップを作る
        Bitmap bs = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // ビットマップと接続したキャンバスを作る
        Canvas canvas = new Canvas(bs);
        canvas.drawBitmap(bg,0,0,null);

        // 宛名
        canvas.drawText(text_recipient, 190f, 158f, paint2);

        // 住所
        if (text_address.length() > 45){
            // Lines are broken by character count, not by measured text width. More than 45
            // characters gives three lines: 21, 21 and the rest, on baselines 30 pixels apart. A
            // 50-character address becomes 21 + 21 + 8.
            canvas.drawText(text_address.substring(0, 21), 190f, 200f, paint2);
            canvas.drawText(text_address.substring(21, 42), 190f, 230f, paint2);
            canvas.drawText(text_address.substring(42, text_address.length()), 190f, 260f, paint2);
        } else if (text_address.length() <= 20){
            // Up to 20 characters fits on one line at the first address baseline.
            canvas.drawText(text_address, 190f, 200f, paint2);
        } else {
            // Lengths 21 to 45 give two lines: 21 characters and the rest, 42 pixels apart. A
            // 30-character address gives 21 + 9, and exactly 21 characters leaves the second line
            // empty.
            canvas.drawText(text_address.substring(0, 21), 190f, 200f, paint2);
            canvas.drawText(text_address.substring(21, text_address.length()), 190f, 242f, paint2);
        }

        // 国
        canvas.drawText(text_country, 190f, 298f, paint2);

        canvas.save();
        canvas.restore();
        // The label is returned as a new bitmap.
        return bs;
    }

    //出力先ビットマップ bytesToBitmap(ARGB ARGB...)
    public final Bitmap bytesToBitmap(final byte[] img_arr, final int w, final int h) {

        // Expects at least 4*w*h bytes in A, R, G, B order per pixel, row by row. This is the
        // layout ditherToPalette returns.
        Bitmap out_bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        final int[] out_img_arr = new int[w*h];
        int j = 0;
        for(int i=0;i<w*h;i++){
            // Masking with 0xff undoes Java's signed bytes. Without it, -1 would sign-extend and
            // set every higher bit of the int. For example, bytes 255, 255, 0, 0 produce
            // 0xFFFF0000.
            out_img_arr[i] = (img_arr[j+0] & 0xff) << 24 | (img_arr[j+1] & 0xff) << 16 | (img_arr[j+2] & 0xff) << 8 | (img_arr[j+3] & 0xff);
            j=j+4;
        }
        // Stride w with offset 0 means the array is laid out row after row with no padding.
        out_bitmap.setPixels(out_img_arr, 0, w, 0, 0, w,h);

        return out_bitmap;
    }

    /**
     * Resizes src to the requested width and height using independent x and y factors, so the
     * aspect ratio can change.
     */
    public final Bitmap scaleBitmap(final Bitmap src, final int scale_w, final int scale_h){
        //出力先ビットマップ resize
        final Matrix matrix = new Matrix();
        // Casting to float before dividing matters: 600/1200 in int arithmetic would be 0. A
        // 1200x896 source scaled to 600x448 gives 0.5 on both axes.
        final float scale_x = (float) scale_w / src.getWidth();
        final float scale_y = (float) scale_h / src.getHeight();
        matrix.postScale(scale_x, scale_y);
        Log.i("ImageProcessor","width:" + src.getWidth() + " height:" + src.getHeight() + " scale_w:" + scale_x + " scale_h" + scale_y);
        //リサイズ処理
        Bitmap out_bmp = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true); //Bitmap生成
        return out_bmp;
    }

    // 1画素4ビットで2画素ずつ1バイトに詰める（赤:4、黒:0、白:3）
    public final byte[] packNibbles(Bitmap src){
        // Pixels are classified in row-major order, so code c follows the same order as
        // ditherToPalette's output.
        int bmp_w = src.getWidth();
        int bmp_h = src.getHeight();
        // The size is half the pixel count, by integer division. With an odd count the last pixel
        // is never packed: a 3x3 image yields 4 bytes.
        final byte[] bmp_out =  new byte[(bmp_w*bmp_h /  2) ];
        final int[] hi_temp =  new int[bmp_w*bmp_h];

        int c = 0;
        int j = 0;
        int i = 0;
        for(i=0;i<bmp_h;i++){
            for(j=0;j<bmp_w;j++){

                int pixel_temp = src.getPixel(j, i);
                // The order of the tests matters because red is checked first. (200, 30, 30)
                // becomes 4, and (100, 20, 20) fails the red test and becomes 0. (128, 128, 128)
                // passes neither test and falls through to 3, as does any other colour.
                if ( ( Color.red(pixel_temp) > 192 ) && ( Color.green(pixel_temp) < 64 ) && ( Color.blue(pixel_temp) < 64 ) ){
                    //red color
                    hi_temp[c] = (byte)0x04;
                } else if ( ( Color.red(pixel_temp) < 128 ) && ( Color.green(pixel_temp) < 128 ) && ( Color.blue(pixel_temp) < 128 ) ) {
                    //black color
                    hi_temp[c] = (byte)0x00;
                } else {
                    //white color
                    hi_temp[c] = (byte)0x03;
                }
                c = c + 1;
            }
        }

        j = 0;
        for(i=0;i<(bmp_w*bmp_h /  2);i++){
            // The earlier pixel of each pair goes in the high nibble. Red then white packs to
            // 0x43, and black then red to 0x04. When the width is odd, a pair spans the end of one
            // row and the start of the next.
            bmp_out[i] = (byte) (hi_temp[ j + 1] + (hi_temp[ j ] <<4) );
            j = j + 2;
        }
        return bmp_out;
    }

}
