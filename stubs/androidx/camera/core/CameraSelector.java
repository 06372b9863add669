/* Stand-in for CameraX (androidx.camera, not served here); the camera is a device. See README. */
package androidx.camera.core;

/** The stand-in has one camera, so every selector picks it. */
public final class CameraSelector {
    public static final int LENS_FACING_BACK = 1;

    public static final class Builder {
        public Builder requireLensFacing(int lensFacing) {
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector();
        }
    }
}
