/*
 * Creates an ImageWriter through ImageWriter.newInstance(Surface, int, int), which is looked up by
 * reflection once in the static initializer. Invocation errors are rethrown as RuntimeException.
 */
package app.imagewriter;

import android.media.ImageWriter;
import android.view.Surface;

import androidx.core.util.Preconditions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

abstract class ImageWriterCompat {
    private static Method newInstanceMethod;

    static {
        try {
            newInstanceMethod = ImageWriter.class.getMethod("newInstance", Surface.class, int.class, int.class);
        } catch (NoSuchMethodException ignored) {
        }
    }

    static ImageWriter newInstance2(Surface surface, int imageWidth, int imageHeight) {
        try {
            // The first argument is null because newInstance is static, and checkNotNull rejects a
            // null result.
            return (ImageWriter) Preconditions.checkNotNull(newInstanceMethod.invoke(null, surface, imageWidth, imageHeight));
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException("Unable to invoke newInstance(Surface, int, int) via reflection.", e);
        }
    }
}
