/* Stand-in for ML Kit barcode scanning: its decoder is an Android native library that the JVM cannot load. It hands decoding to ZXing core. See README. */
package com.google.mlkit.vision.barcode;

import android.graphics.Rect;
import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class BarcodeScanning {
    /** ZXing's formats, each at the index of its ML Kit bit (FORMAT_CODE_128 is bit 0). */
    private static final BarcodeFormat[] FORMATS = {
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
            BarcodeFormat.AZTEC
    };

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        List<BarcodeFormat> wanted = new ArrayList<>();
        for (int bit = 0; bit < FORMATS.length; bit++) {
            if (options.formats == Barcode.FORMAT_ALL_FORMATS || (options.formats & 1 << bit) != 0) {
                wanted.add(FORMATS[bit]);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, wanted);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        return new BarcodeScanner() {
            /** Decodes the luminance plane of the frame; no barcode gives an empty list. */
            @Override
            public Task<List<Barcode>> process(InputImage image) {
                // The frame's rotation is never read here, while ML Kit uses the rotation degrees
                // to orient the image before detecting.
                Image frame = image.getMediaImage();
                Image.Plane luminance = frame.getPlanes()[0];
                ByteBuffer buffer = luminance.getBuffer().duplicate();
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, luminance.getRowStride(),
                        frame.getHeight(), 0, 0, frame.getWidth(), frame.getHeight(), false);
                try {
                    // This gives at most one barcode per frame, whereas ML Kit returns every
                    // barcode it finds in the image.
                    Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
                    int format = 1 << List.of(FORMATS).indexOf(result.getBarcodeFormat());
                    return Tasks.forResult(Collections.singletonList(
                            new Barcode(result.getText(), format, boundingBox(result.getResultPoints()))));
                } catch (NotFoundException e) {
                    return Tasks.forResult(Collections.emptyList());
                }
            }

            // The body is empty here, while ML Kit's close releases the detector's resources.
            @Override
            public void close() {
            }
        };
    }

    private static Rect boundingBox(ResultPoint[] points) {
        Rect box = null;
        for (ResultPoint point : points) {
            int x = (int) point.getX(), y = (int) point.getY();
            if (box == null) box = new Rect(x, y, x, y);
            else box.union(x, y);
        }
        return box;
    }
}
