// Stand-in for CameraX's old VideoCapture use case (gone from the served camera-core 1.5.3): no encoder; a recording writes an empty MP4 as long as it lasted.
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.util.Size;

import androidx.camera.core.impl.CameraInfoInternal;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.ImageInputConfig;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.PreviewConfig;
import androidx.camera.core.impl.UseCaseConfig;
import androidx.camera.core.impl.UseCaseConfigFactory;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Binds to a camera like any use case, its settings carried in a preview config, but reads no
 * frames: stopRecording writes the named file as an MP4 with a movie header of the recording's
 * length and no tracks, then calls the callback through the executor.
 */
public class VideoCapture extends UseCase {
    public static final int ERROR_FILE_IO = 1;
    public static final int ERROR_RECORDING_IN_PROGRESS = 2;

    private File file;
    private Executor executor;
    private OnVideoSavedCallback callback;
    private long startedAt;

    VideoCapture(UseCaseConfig<?> config) {
        super(config);
    }

    @Override
    public UseCaseConfig<?> getDefaultConfig(boolean applyDefaultConfig, UseCaseConfigFactory factory) {
        return null;
    }

    @Override
    public UseCaseConfig.Builder<?, ?, ?> getUseCaseConfigBuilder(Config config) {
        return Preview.Builder.fromConfig(new PreviewConfig(OptionsBundle.from(config)));
    }

    /** Frames come in the camera's private format, as for a preview. */
    @Override
    protected UseCaseConfig<?> onMergeConfig(CameraInfoInternal cameraInfo, UseCaseConfig.Builder<?, ?, ?> builder) {
        builder.getMutableConfig().insertOption(ImageInputConfig.OPTION_INPUT_FORMAT, ImageFormat.PRIVATE);
        return builder.getUseCaseConfig();
    }

    public void startRecording(OutputFileOptions options, Executor executor, OnVideoSavedCallback callback) {
        if (file != null) {
            executor.execute(() -> callback.onError(ERROR_RECORDING_IN_PROGRESS, "A recording is in progress", null));
            return;
        }
        this.file = options.file;
        this.executor = executor;
        this.callback = callback;
        startedAt = System.currentTimeMillis();
    }

    public void stopRecording() {
        if (file == null) return;
        File target = file;
        Executor to = executor;
        OnVideoSavedCallback done = callback;
        file = null;
        long millis = System.currentTimeMillis() - startedAt;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(target))) {
            out.writeInt(24);
            out.writeBytes("ftypisom");
            out.writeInt(0x200);
            out.writeBytes("isommp41");
            out.writeInt(8 + 108);
            out.writeBytes("moov");
            out.writeInt(108);
            out.writeBytes("mvhd");
            out.writeInt(0);  // version and flags
            out.writeInt(0);  // created
            out.writeInt(0);  // modified
            out.writeInt(1000);  // time scale: milliseconds
            out.writeInt((int) millis);
            out.writeInt(0x00010000);  // rate 1.0
            out.writeShort(0x0100);  // volume 1.0
            out.write(new byte[10]);
            int[] identity = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
            for (int v : identity) out.writeInt(v);
            out.write(new byte[24]);
            out.writeInt(1);  // next track id
        } catch (IOException e) {
            to.execute(() -> done.onError(ERROR_FILE_IO, "Could not write " + target + ": " + e.getMessage(), e));
            return;
        }
        to.execute(() -> done.onVideoSaved(new OutputFileResults()));
    }

    public interface OnVideoSavedCallback {
        void onVideoSaved(OutputFileResults outputFileResults);

        void onError(int videoCaptureError, String message, Throwable cause);
    }

    public static final class OutputFileResults {
        OutputFileResults() {
        }
    }

    public static final class OutputFileOptions {
        final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    /** Rotation, aspect ratio and largest size go to the config; there is no encoder to take a bit rate. */
    public static final class Builder {
        private final Preview.Builder config = new Preview.Builder();

        public Builder setTargetRotation(int rotation) {
            config.setTargetRotation(rotation);
            return this;
        }

        /** The lens is the one the selector given to bindToLifecycle picks. */
        public Builder setCameraSelector(CameraSelector selector) {
            return this;
        }

        public Builder setTargetAspectRatio(int aspectRatio) {
            config.setTargetAspectRatio(aspectRatio);
            return this;
        }

        public Builder setBitRate(int bitRate) {
            return this;
        }

        public Builder setMaxResolution(Size size) {
            config.setMaxResolution(size);
            return this;
        }

        public VideoCapture build() {
            return new VideoCapture(config.getUseCaseConfig());
        }
    }
}
