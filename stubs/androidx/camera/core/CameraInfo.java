/* Stand-in for CameraX (androidx.camera, not served here); the camera is a device. See README. */
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    /** TorchState.ON or TorchState.OFF. */
    LiveData<Integer> getTorchState();
}
