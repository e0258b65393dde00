/*
 * Checks the photo viewer with a served network picture and with a gallery row tagged ROTATE_90.
 * shown() waits on the image view's drawable, and picture() looks through the image loader's cross
 * fade. Both loads are read only once a real bitmap is set.
 */
package kr.co.ralnodor.devil.camera;

import static kr.co.ralnodor.devil.camera.DevilCameraActivityTest.assertUpright;
import static kr.co.ralnodor.devil.camera.DevilCameraActivityTest.dominant;
import static kr.co.ralnodor.devil.camera.DevilCameraActivityTest.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import kr.co.ralnodor.devil.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DevilPhotoActivityTest {

    /** The picture the viewer shows, also once the image loader's cross fade has set it. */
    static Bitmap shown(MediaHost host, DevilPhotoActivity photo) {
        host.idleUntil(() -> picture(photo.imageView.getDrawable()) != null);
        return picture(photo.imageView.getDrawable());
    }

    static Bitmap picture(Drawable drawable) {
        // Layer 1 of the transition is the picture being faded in; any other kind of drawable
        // gives null, so shown() keeps waiting.
        if (drawable instanceof TransitionDrawable) drawable = ((TransitionDrawable) drawable).getDrawable(1);
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    @Test
    public void showsANetworkPictureAndAGalleryOneUpright() throws Exception {
        MediaHost host = MediaHost.start();
        MediaHost.servePhoto();
        DevilPhotoActivity photo = host.open("photo", DevilPhotoActivity.class);
        Bitmap picture = shown(host, photo);
        // Red near the top and blue near the bottom show the served photo was neither turned nor
        // flipped.
        assertEquals(Color.RED, dominant(picture.getPixel(picture.getWidth() / 2, 5)));
        assertEquals(Color.BLUE, dominant(picture.getPixel(picture.getWidth() / 2, picture.getHeight() - 5)));
        photo.findViewById(R.id.close).performClick();
        // Waits for the viewer to leave before the next one opens.
        host.idleUntil(() -> !(host.current() instanceof DevilPhotoActivity));

        // Tagged ROTATE_90, so the viewer has to turn it to portrait.
        MediaStoreProvider.install().add("images", jpeg("a.jpg", ExifInterface.ORIENTATION_ROTATE_90), "image/jpeg", 1, 0);
        DevilPhotoActivity galleryPhoto = host.open("photo_gallery", DevilPhotoActivity.class);
        Bitmap upright = shown(host, galleryPhoto);
        // read at a quarter of 400x300, turned upright
        assertEquals(75, upright.getWidth());
        assertEquals(100, upright.getHeight());
        assertUpright(upright, false);
        // Showing a gallery picture leaves the viewer open.
        assertFalse(galleryPhoto.isFinishing());
    }
}
