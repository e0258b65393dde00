/*
 * Checks the crop editor on a served portrait photo, 300 by 600 with red over blue: the saved cut,
 * the rotation it reports, cancelling, and a photo that cannot be fetched. crop() opens the editor
 * and waits for the cropper to load the picture and place its window. It then rotates, completes
 * and reads the answer toast. Each later flow resets toasts so result() waits for a new answer.
 */
package kr.co.ralnodor.devil.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.canhub.cropper.BitmapUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import kr.co.ralnodor.devil.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevilImageEditActivityTest {

    static JSONObject crop(MediaHost host, int turns) throws Exception {
        DevilImageEditActivity edit = host.open("crop", DevilImageEditActivity.class);
        // A non-null image rect and a positive third crop-point value mean the picture is loaded
        // and the crop window placed.
        host.idleUntil(() -> edit.cropImageView.getWholeImageRect() != null && edit.cropImageView.getCropPoints()[2] > 0);
        for (int i = 0; i < turns; i++) {
            edit.findViewById(R.id.rotate).performClick();
        }
        // Runs what the rotate clicks queued before completing.
        host.pump();
        edit.findViewById(R.id.complete).performClick();
        return host.result();
    }

    @Test
    public void downloadsRotatesAndCropsThePicture() throws Exception {
        MediaHost host = MediaHost.start();
        MediaHost.servePhoto();
        // the GPU's largest texture, which the cropper asks of EGL (Robolectric has no EGL)
        Field maxTexture = BitmapUtils.class.getDeclaredField("mMaxTextureSize");
        maxTexture.setAccessible(true);
        maxTexture.setInt(null, 4096);
        JSONObject result = crop(host, 0);
        assertTrue(result.getBoolean("r"));
        assertEquals(0, result.getInt("degree"));
        Bitmap cropped = BitmapFactory.decodeFile(result.getString("path"));
        // the saved picture keeps the cut's own width and height
        assertEquals(result.getDouble("w"), cropped.getWidth(), 2);
        assertEquals(result.getDouble("h"), cropped.getHeight(), 2);
        // With no turn the cut stays portrait like the source.
        assertTrue(cropped.getHeight() > cropped.getWidth());

        ShadowToast.reset();
        result = crop(host, 1);
        assertEquals(90, result.getInt("degree"));
        cropped = BitmapFactory.decodeFile(result.getString("path"));
        // One turn of 90 degrees makes the portrait cut landscape.
        assertTrue(cropped.getWidth() > cropped.getHeight());

        ShadowToast.reset();
        host.open("crop", DevilImageEditActivity.class).findViewById(R.id.cancel).performClick();
        assertFalse(host.result().getBoolean("r"));

        // a picture that can't be fetched is answered as a cancel
        ShadowToast.reset();
        // Removing the served file makes the next fetch fail.
        new File(MediaHost.PROJECTS, "m_photo.png").delete();
        // Tapped directly, because open() would wait for an edit screen to become current.
        host.layer("crop").performClick();
        assertFalse(host.result().getBoolean("r"));
    }
}
