/*
 * Converts a camera frame in YUV_420_888 into a Bitmap. It packs the frame into an NV21 byte
 * array, compresses that to JPEG and decodes the JPEG. rotateBitmap returns a rotated copy of a
 * bitmap.
 */
package com.quadatix.scanner.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class YuvToRgbConverter {

    public static Bitmap yuvToRgb(Image image) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Unsupported image format");
        }

        int width = image.getWidth();
        int height = image.getHeight();

        Image.Plane yPlane = image.getPlanes()[0];
        Image.Plane uPlane = image.getPlanes()[1];
        Image.Plane vPlane = image.getPlanes()[2];

        ByteBuffer yBuffer = yPlane.getBuffer();
        ByteBuffer uBuffer = uPlane.getBuffer();
        ByteBuffer vBuffer = vPlane.getBuffer();

        int yRowStride = yPlane.getRowStride();
        int uvRowStride = uPlane.getRowStride();
        int uvPixelStride = uPlane.getPixelStride();

        int ySize = width * height;

        // NV21 holds a full-size Y plane followed by interleaved V and U at quarter resolution:
        // 640×480 gives 307200 Y bytes and 460800 in total.
        byte[] nv21 = new byte[ySize * 3 / 2];

        // Remplir le buffer NV21 (Y + U + V)
        int yPos = 0;
        for (int row = 0; row < height; row++) {
            ((Buffer) yBuffer).position(row * yRowStride);
            yBuffer.get(nv21, yPos, width);
            yPos += width;
        }

        int pos = ySize;
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                // Chroma is half size in both directions; the pixel stride skips the gaps when U
                // and V share interleaved memory (stride 2) and is 1 when they are packed.
                int uIndex = row * uvRowStride + col * uvPixelStride;
                // NV21 stores each chroma pair V first, then U.
                nv21[pos++] = vBuffer.get(uIndex);
                nv21[pos++] = uBuffer.get(uIndex);
            }
        }

        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, width, height, null);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compresses the whole frame at quality 100 before decoding it back into a bitmap.
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, out);
        byte[] imageBytes = out.toByteArray();

        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The filter flag smooths the rotated pixels; for 90 or 270 degrees the new bitmap's width
        // and height are swapped.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
