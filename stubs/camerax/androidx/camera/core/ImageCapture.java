/* Stand-in for CameraX (not served by the registry; these machines have no camera): only the members the app calls. */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Size;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.Executor;

/**
 * The picture is the image file named by the system property nabu.camera.image, as though that
 * scene were in front of the lens; without it, a plain grey frame at the target resolution and
 * JPEG quality.
 */
public class ImageCapture extends UseCase {
    public static final String IMAGE_PROPERTY = "nabu.camera.image";
    private final Size mResolution;
    private final int mJpegQuality;

    ImageCapture(Size resolution, int jpegQuality) {
        mResolution = resolution;
        mJpegQuality = jpegQuality;
    }

    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        // Unlike CameraX, which captures in the background and returns at once, this stub writes
        // the whole file on the calling thread and only then hands the callback to executor.
        try (OutputStream out = new FileOutputStream(options.mFile)) {
            String scene = System.getProperty(IMAGE_PROPERTY);
            if (scene != null) {
                Files.copy(new File(scene).toPath(), out);
            } else {
                Bitmap frame = Bitmap.createBitmap(mResolution.getWidth(), mResolution.getHeight(), Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.GRAY);
                frame.compress(Bitmap.CompressFormat.JPEG, mJpegQuality, out);
            }
        } catch (IOException e) {
            executor.execute(() -> callback.onError(
                    new ImageCaptureException(ImageCaptureException.ERROR_FILE_IO, e.getMessage(), e)));
            return;
        }
        executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static class OutputFileResults {
    }

    public static class OutputFileOptions {
        final File mFile;

        OutputFileOptions(File file) {
            mFile = file;
        }

        public static class Builder {
            private final File mFile;

            public Builder(File file) {
                mFile = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(mFile);
            }
        }
    }

    public static class Builder {
        private Size mResolution = new Size(640, 480);
        private int mJpegQuality = 95;

        /**
         * The rotation is ignored in this stub, while CameraX uses it to set the orientation of
         * saved pictures.
         */
        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public Builder setTargetResolution(Size resolution) {
            mResolution = resolution;
            return this;
        }

        public Builder setJpegQuality(int jpegQuality) {
            mJpegQuality = jpegQuality;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(mResolution, mJpegQuality);
        }
    }
}
