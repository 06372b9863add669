/* Stand-in for CameraX (androidx.camera, not served here); the camera is a device. See README. */
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.TorchState;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The one camera of the stand-in. While bound, it hands the ImageAnalysis analyzer YUV_420_888
 * frames made from the picture file that the system property {@value #PICTURE_PROPERTY} names (no
 * property, no frames), one at a time: the next frame follows when the last one is closed.
 * unbindAll, or the owner's destruction, stops the frames: one already handed to the analyzer's
 * executor is dropped there, as an unbound CameraX use case gets no more analyze calls.
 */
public final class ProcessCameraProvider {
    public static final String PICTURE_PROPERTY = "scanner.camera.picture";

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    /** Raised by unbindAll; frames of an older binding are not sent. */
    private volatile int binding;

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector cameraSelector, UseCase... useCases) {
        // Frames come from a picture file named by a system property, read anew at each bind;
        // CameraX takes them from a real camera.
        String path = System.getProperty(PICTURE_PROPERTY);
        Bitmap picture = path != null ? BitmapFactory.decodeFile(path) : null;
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis && picture != null) {
                sendFrame((ImageAnalysis) useCase, owner.getLifecycle(), new Frame(picture), binding);
            }
        }
        return new LifecycleCamera();
    }

    public void unbindAll() {
        // Only raises the counter that stops frames; CameraX's unbindAll also unbinds each use
        // case from its lifecycle.
        binding++;
    }

    private void sendFrame(ImageAnalysis analysis, Lifecycle lifecycle, Frame frame, int bound) {
        BooleanSupplier stillBound = () -> bound == binding && lifecycle.getCurrentState() != Lifecycle.State.DESTROYED;
        if (!stillBound.getAsBoolean()) return;
        AtomicBoolean closed = new AtomicBoolean();
        analysis.analyze(new ImageProxy() {
            @Override
            public Image getImage() {
                return frame;
            }

            @Override
            public ImageInfo getImageInfo() {
                // Rotation is always 0 here, while CameraX reports the frame's rotation relative
                // to the display.
                return () -> 0;
            }

            @Override
            public void close() {
                if (!closed.getAndSet(true)) sendFrame(analysis, lifecycle, frame, bound);
            }
        }, stillBound);
    }

    /** The torch state follows enableTorch; a new binding starts with the torch off. */
    private static final class LifecycleCamera implements Camera, CameraInfo, CameraControl {
        private final MutableLiveData<Integer> torchState = new MutableLiveData<>(TorchState.OFF);

        @Override
        public CameraControl getCameraControl() {
            return this;
        }

        @Override
        public CameraInfo getCameraInfo() {
            return this;
        }

        @Override
        public LiveData<Integer> getTorchState() {
            return torchState;
        }

        @Override
        public ListenableFuture<Void> enableTorch(boolean torch) {
            // The torch state changes at once and the future is already done, even with no flash
            // unit; CameraX completes it only after the camera applies the change and fails it
            // when there is no flash.
            torchState.setValue(torch ? TorchState.ON : TorchState.OFF);
            return Futures.immediateFuture(null);
        }
    }

    /** A picture as a planar YUV_420_888 image (BT.601), cut to even width and height. */
    private static final class Frame extends Image {
        private final int width;
        private final int height;
        private final byte[][] planes;

        Frame(Bitmap picture) {
            width = picture.getWidth() & ~1;
            height = picture.getHeight() & ~1;
            int[] argb = new int[width * height];
            picture.getPixels(argb, 0, width, 0, 0, width, height);
            byte[] y = new byte[width * height];
            byte[] u = new byte[width * height / 4];
            byte[] v = new byte[width * height / 4];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int c = argb[row * width + col];
                    int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                    y[row * width + col] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                    if (row % 2 == 0 && col % 2 == 0) {
                        int i = row / 2 * (width / 2) + col / 2;
                        u[i] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                        v[i] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    }
                }
            }
            planes = new byte[][] {y, u, v};
            mIsImageValid = true;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            // Always 0, unlike a camera frame's capture time.
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            Plane[] result = new Plane[3];
            for (int i = 0; i < 3; i++) {
                int rowStride = i == 0 ? width : width / 2;
                ByteBuffer buffer = ByteBuffer.wrap(planes[i]);
                result[i] = new Plane() {
                    @Override
                    public int getRowStride() {
                        return rowStride;
                    }

                    @Override
                    public int getPixelStride() {
                        return 1;
                    }

                    @Override
                    public ByteBuffer getBuffer() {
                        return buffer;
                    }
                };
            }
            return result;
        }

        @Override
        public void close() {
        }
    }
}
