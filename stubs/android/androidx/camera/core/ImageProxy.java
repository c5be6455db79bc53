package androidx.camera.core;

import java.nio.ByteBuffer;

/** Stand-in for CameraX's camera frame: its size and its planes, the first being the luminance. */
public interface ImageProxy extends AutoCloseable {
    interface PlaneProxy {
        ByteBuffer getBuffer();

        int getRowStride();
    }

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    @Override
    void close();
}
