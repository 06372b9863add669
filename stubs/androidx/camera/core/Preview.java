/* Stand-in for CameraX (androidx.camera, not served here); the camera is a device. See README. */
package androidx.camera.core;

/** The preview use case: the stand-in camera shows nothing on screen. */
public final class Preview extends UseCase {
    public interface SurfaceProvider {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
