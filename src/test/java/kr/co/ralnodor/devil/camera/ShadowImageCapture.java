package kr.co.ralnodor.devil.camera;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executor;

/**
 * The camera's sensor for tests: Robolectric's camera device opens a capture session but never delivers a frame, so a
 * bound ImageCapture's takePicture writes the test frame, held upright (landscape, EXIF turned a quarter), and calls back.
 */
@Implements(ImageCapture.class)
public class ShadowImageCapture {
    @RealObject
    ImageCapture real;

    @Implementation
    protected void takePicture(ImageCapture.OutputFileOptions options, Executor executor, ImageCapture.OnImageSavedCallback callback) {
        if (real.getCamera() == null) {
            executor.execute(() -> callback.onError(new ImageCaptureException(ImageCapture.ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null)));
            return;
        }
        File file = options.getFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            DevilCameraActivityTest.frame().compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        try {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
            exif.saveAttributes();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        executor.execute(() -> callback.onImageSaved(new ImageCapture.OutputFileResults(Uri.fromFile(file))));
    }
}
