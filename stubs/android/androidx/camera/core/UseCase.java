package androidx.camera.core;

/** Stand-in for CameraX's use case: what a camera is bound to. */
public abstract class UseCase {
}
