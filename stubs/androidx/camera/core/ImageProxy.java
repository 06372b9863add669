/* Stand-in for CameraX (androidx.camera, not served here); the camera is a device. See README. */
package androidx.camera.core;

import android.media.Image;

/** One camera frame; the camera sends the next frame only once this one is closed. */
public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
