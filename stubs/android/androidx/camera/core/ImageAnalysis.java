package androidx.camera.core;

import java.util.concurrent.Executor;

/** Stand-in for CameraX's analysis use case: hands each frame of the camera to the analyzer, on its executor. */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public static final class Builder {
        public Builder setTargetAspectRatio(int aspectRatio) {
            return this;
        }

        /**
         * The strategy is ignored here.
         */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }

    private Executor executor;
    private Analyzer analyzer;

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** A frame of the camera: analysed when an analyzer is set. */
    public void deliver(ImageProxy frame) {
        // Every frame is handed on, even one that arrives while the previous frame is still open,
        // unlike CameraX, which with STRATEGY_KEEP_ONLY_LATEST drops frames until the analyzer
        // closes the current one.
        if (analyzer != null) executor.execute(() -> analyzer.analyze(frame));
    }
}
