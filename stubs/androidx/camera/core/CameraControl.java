/* Stand-in for CameraX (androidx.camera, not served here); the camera is a device. See README. */
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
    ListenableFuture<Void> enableTorch(boolean torch);
}
