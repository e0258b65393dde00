package kr.co.ralnodor.devil.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevilCameraTest {

    @Test
    public void savesAViewToTheAlbum() throws Exception {
        MediaHost host = MediaHost.start();
        MediaStoreProvider store = MediaStoreProvider.install();
        View poster = host.layer("poster");
        host.layer("to_jpg").performClick();
        assertTrue(host.result().getBoolean("r"));
        ContentValues saved = store.row(Uri.parse("content://media/external/images/media/1"));
        assertEquals("Pictures/temp", saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/png", saved.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertFalse(saved.getAsBoolean(MediaStore.MediaColumns.IS_PENDING));
        Bitmap image = BitmapFactory.decodeFile(saved.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(poster.getWidth(), image.getWidth());
        assertEquals(poster.getHeight(), image.getHeight());
        assertEquals(Color.parseColor("#D32F2F"), image.getPixel(image.getWidth() / 2, image.getHeight() / 2));
    }
}
