/*
 * Robolectric tests of the e5_images test screen on a 360x640dp configuration. The first test
 * prepares a file photo, preference entries and assets, turns on local image mode, and waits for
 * the asynchronous loads before checking sizes, sources and visibility. The second checks the
 * corner radii, the flipped layer and the zoomable image.
 */
package kr.co.ralnodor.devil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.jsibbold.zoomage.ZoomageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ImageTest {

    static ImageView image(Host host, String layer) {
        // Each image layer is a wrapper whose first child is the ImageView.
        return (ImageView) ((ViewGroup) host.layer(layer)).getChildAt(0);
    }

    @Test
    public void imagesComeFromTheConsoleFilesGalleryAssetsResourcesAndIcons() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getFilesDir(), "photo.png");
        // Copies the project picture into app storage so the screen can load it from a file path.
        Files.copy(new File(Screens.PROJECTS, "images/e5.png").toPath(), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Both entries are written before launch for the screen to read, and commit writes them at
        // once.
        app.getSharedPreferences("pref", 0).edit().putString("photo_e5_images", photo.getAbsolutePath())
                .putString("resid_e5_images", "" + R.drawable.devil_debug_icon).commit();
        Screens.addAssets();
        // The flag is static, so the finally block resets it and later tests are not affected.
        WildCardConstructor.localImageMode = true;
        try {
            Host host = Screens.launch("e5_images");
            // The images load asynchronously, so the test idles until every checked view has a
            // drawable, including the flipped layer's second child.
            host.idleUntil(() -> image(host, "net").getDrawable() != null && image(host, "wrap").getDrawable() != null
                    && image(host, "file").getDrawable() != null && image(host, "gallery").getDrawable() != null
                    // a flip side from a file of its own shows it
                    && ((ImageView) ((ViewGroup) host.layer("flipped")).getChildAt(1)).getDrawable() != null);
            // Expects a height of 100 pixels, written as the calculation it comes from.
            assertEquals(20 * 200 / 40, image(host, "wrap").getLayoutParams().height);
            // The file image must be the copied picture at its full 40 pixel width.
            assertEquals(40, ((BitmapDrawable) image(host, "file").getDrawable()).getBitmap().getWidth());
            assertEquals(30, ((BitmapDrawable) image(host, "asset").getDrawable()).getBitmap().getWidth());
            assertEquals(R.drawable.devil_debug_icon, shadowOf(image(host, "res").getDrawable()).getCreatedFromResId());
            // The layers on and off must end up hidden and shown, the reverse of their names.
            assertEquals(View.GONE, host.layer("on").getVisibility());
            assertEquals(View.VISIBLE, host.layer("off").getVisibility());
        } finally {
            WildCardConstructor.localImageMode = false;
        }
    }

    @Test
    public void roundedCornersFlipAndZoom() {
        Host host = Screens.launch("e5_images");
        ShapeAppearanceModel shape = ((ShapeableImageView) image(host, "corners")).getShapeAppearanceModel();
        // Absolute corner sizes give the same value for any bounds, so these bounds are arbitrary.
        RectF bounds = new RectF(0, 0, 100, 50);
        assertEquals(1f, shape.getTopLeftCornerSize().getCornerSize(bounds), 0.01f);
        assertEquals(2f, shape.getTopRightCornerSize().getCornerSize(bounds), 0.01f);
        assertEquals(3f, shape.getBottomRightCornerSize().getCornerSize(bounds), 0.01f);
        assertEquals(4f, shape.getBottomLeftCornerSize().getCornerSize(bounds), 0.01f);
        WildCardFrameLayout flipped = (WildCardFrameLayout) host.layer("flipped");
        assertTrue(flipped.isReverseHorizontal);
        // The flipped layer must have its back side added as a second child and that side must
        // carry an animation.
        assertNotNull(flipped.getChildAt(1).getAnimation());
        assertTrue(image(host, "zoom") instanceof ZoomageView);
    }
}
