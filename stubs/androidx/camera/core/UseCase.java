/* Stand-in for CameraX (androidx.camera, not served here); the camera is a device. See README. */
package androidx.camera.core;

/** A part of the camera's work that ProcessCameraProvider binds. */
public abstract class UseCase {
}
