/*
 * Stand-in for a host part: Robolectric has no YuvImage.compressToJpeg (it writes nothing). This
 * shadow, installed for every Robolectric run of the app (robolectric.properties), encodes the NV21
 * data as a real JPEG. See README.
 */
package com.quadatix.scanner.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {

    /** offsets and strides give the Y plane (index 0) and the interleaved V,U plane (index 1). */
    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
            int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int y = yuv[offsets[0] + row * strides[0] + col] & 0xff;
                int vu = offsets[1] + row / 2 * strides[1] + col / 2 * 2;
                int v = (yuv[vu] & 0xff) - 128;
                int u = (yuv[vu + 1] & 0xff) - 128;
                int c = 298 * (y - 16);
                argb[row * width + col] = Color.rgb(clamp(c + 409 * v + 128 >> 8),
                        clamp(c - 100 * u - 208 * v + 128 >> 8), clamp(c + 516 * u + 128 >> 8));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
