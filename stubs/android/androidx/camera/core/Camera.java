package androidx.camera.core;

/** Stand-in for CameraX's bound camera (no CameraX is served here): the handle bindToLifecycle returns. */
public interface Camera {
}
