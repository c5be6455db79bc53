package androidx.camera.core;

/** Stand-in for CameraX's camera choice: the lens the scanner asks for. */
public final class CameraSelector {
    public static final int LENS_FACING_BACK = 1;

    public static final class Builder {
        /**
         * The lens is ignored here, while CameraX keeps it and binds a camera facing that way.
         */
        public Builder requireLensFacing(int lensFacing) {
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector();
        }
    }
}
