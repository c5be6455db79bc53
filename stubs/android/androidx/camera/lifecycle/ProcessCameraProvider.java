package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Stand-in for CameraX's camera provider (no CameraX, and no camera, here). The use cases bound
 * to a lifecycle owner get the pictures that showFrame puts before the camera, while the owner is
 * started, as a real camera's frames.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private final List<UseCase> bound = new ArrayList<>();
    private LifecycleOwner owner;

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                executor.execute(listener);
            }

            @Override
            public boolean cancel(boolean interrupt) {
                return false;
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean isDone() {
                return true;
            }

            @Override
            public ProcessCameraProvider get() {
                return INSTANCE;
            }

            @Override
            public ProcessCameraProvider get(long timeout, java.util.concurrent.TimeUnit unit) {
                return INSTANCE;
            }
        };
    }

    /**
     * The selector is ignored here, while CameraX uses it to choose the camera.
     */
    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        this.owner = owner;
        bound.addAll(List.of(useCases));
        return new Camera() {
        };
    }

    public synchronized void unbindAll() {
        bound.clear();
    }

    private static ImageProxy frame(int width, int height, byte[] luminance) {
        ImageProxy.PlaneProxy plane = new ImageProxy.PlaneProxy() {
            @Override
            public ByteBuffer getBuffer() {
                return ByteBuffer.wrap(luminance);
            }

            @Override
            public int getRowStride() {
                return width;
            }
        };
        return new ImageProxy() {
            @Override
            public int getWidth() {
                return width;
            }

            @Override
            public int getHeight() {
                return height;
            }

            @Override
            public PlaneProxy[] getPlanes() {
                return new PlaneProxy[]{plane};
            }

            // Closing frees nothing here, and the next frame is delivered whether or not this one
            // was closed, unlike CameraX, which holds back frames until the analyzer closes the
            // image.
            @Override
            public void close() {
            }
        };
    }

    /** Puts a grey picture (one luminance byte a pixel, row by row) before the camera. */
    public static void showFrame(int width, int height, byte[] luminance) {
        List<UseCase> useCases;
        synchronized (INSTANCE) {
            if (INSTANCE.owner == null
                    || !INSTANCE.owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) return;
            useCases = new ArrayList<>(INSTANCE.bound);
        }
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                ((ImageAnalysis) useCase).deliver(frame(width, height, luminance));
            }
        }
    }
}
