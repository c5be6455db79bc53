package androidx.camera.core;

/** Stand-in for CameraX's preview use case: it keeps the surface the picture would be shown on. */
public final class Preview extends UseCase {
    public interface SurfaceProvider {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }

    /**
     * This does nothing here, while CameraX starts sending the camera picture to the provider's
     * surface.
     */
    public void setSurfaceProvider(SurfaceProvider provider) {
    }
}
