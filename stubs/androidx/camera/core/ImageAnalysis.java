/* Stand-in for CameraX (androidx.camera, not served here); the camera is a device. See README. */
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/** The analysis use case: the bound camera hands its frames to the analyzer, on its executor. */
public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /**
     * Hands one frame to the analyzer, on its executor; without an analyzer, or when {@code bound}
     * no longer holds by the time the executor runs it (the use case was unbound), the frame is dropped.
     */
    public void analyze(ImageProxy frame, BooleanSupplier bound) {
        if (analyzer != null) executor.execute(() -> {
            if (bound.getAsBoolean()) analyzer.analyze(frame);
        });
    }

    public static final class Builder {
        public Builder setResolutionSelector(ResolutionSelector resolutionSelector) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
