/* Stand-in for CameraX (androidx.camera, not served here); the camera is a device. See README. */
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
