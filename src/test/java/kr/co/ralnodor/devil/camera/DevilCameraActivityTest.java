/*
 * Robolectric tests of DevilCameraActivity, opened from a MediaHost screen through layers whose
 * names select the camera options. Native graphics and shadowed image capture and media store let
 * real pixels flow through capture, gallery picks, rotation, mirroring and cropping. Each test
 * opens a camera, waits until it is bound, drives its buttons or layers, and reads the JSON result
 * back from the host. The helpers build a four-colour landscape frame, save it as a JPEG with an
 * EXIF orientation, and check which colour is strongest at a few points. That way a turned or
 * mirrored image can be checked without exact pixel values.
 */
package kr.co.ralnodor.devil.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

/**
 * Native graphics mode makes Bitmap drawing, JPEG encoding and decoding produce real pixels, which
 * the colour checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowImageCapture.class, MediaStoreProvider.ShadowImagesMedia.class})
public class DevilCameraActivityTest {

    /** A landscape frame: red top left, green top right, blue bottom half. */
    static Bitmap frame() {
        // The frame is 400x300, so an upright version of it is 300 wide and 400 high.
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLUE);
        Paint p = new Paint();
        p.setColor(Color.RED);
        c.drawRect(0, 0, 200, 150, p);
        p.setColor(Color.GREEN);
        c.drawRect(200, 0, 400, 150, p);
        return b;
    }

    /** The frame as a JPEG file with that EXIF orientation. */
    static File jpeg(String name, int orientation) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame().compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Only the EXIF tag is changed, so the pixels stay landscape and any turning is left to
        // the code that reads the orientation.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** A clip's first bytes, as a gallery app would have saved it. */
    static File clip() throws Exception {
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        java.nio.file.Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        return clip;
    }

    static int dominant(int pixel) {
        int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
        // Only the strongest channel is compared, so JPEG colour drift does not matter. For
        // example, (200, 30, 40) counts as RED.
        return r > g && r > b ? Color.RED : g > b ? Color.GREEN : Color.BLUE;
    }

    /** The photo turned upright (red top right, green bottom right, blue left), mirrored when mirror is set. */
    static void assertUpright(Bitmap image, boolean mirror) {
        // Samples are taken 20 px in from the edges, away from colour boundaries that compression
        // or scaling blurs.
        int left = 20, right = image.getWidth() - 20;
        // With mirror set, the left and right columns swap, so red and green are expected on the
        // left and blue on the right.
        assertEquals(Color.RED, dominant(image.getPixel(mirror ? left : right, 20)));
        assertEquals(Color.GREEN, dominant(image.getPixel(mirror ? left : right, image.getHeight() - 20)));
        assertEquals(Color.BLUE, dominant(image.getPixel(mirror ? right : left, image.getHeight() / 2)));
    }

    static String alert() {
        // The message is read from the latest dialog shown, so it reflects the most recent alert.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static DevilCameraActivity ready(MediaHost host, String layer) {
        DevilCameraActivity camera = host.open(layer, DevilCameraActivity.class);
        // The camera field is set only once the camera is bound, and the buttons do nothing useful
        // before that.
        host.idleUntil(() -> camera.camera != null);
        return camera;
    }

    @Test
    public void takesAFrontPhotoTurnedUprightMirroredAndCropped() throws Exception {
        MediaHost host = MediaHost.start();
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // An accelerometer is added so that the camera can register a listener, which the end of
        // the test checks is removed.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        DevilCameraActivity camera = ready(host, "camera");
        camera.findViewById(R.id.take).performClick();
        // Capture finishes asynchronously, so the test idles until the UI reaches TAKEN.
        host.idleUntil(() -> camera.ui == DevilCameraActivity.UI_MODE.TAKEN);
        camera.findViewById(R.id.complete).performClick();
        JSONObject result = host.result();
        assertTrue(result.getBoolean("r"));
        Bitmap image = BitmapFactory.decodeFile(result.getString("image"));
        // 300x400 upright, cut to the square that ratio 1 asks
        assertEquals(300, image.getWidth());
        assertEquals(300, image.getHeight());
        // This camera setup gives a mirrored result, so the colours are checked swapped left to
        // right.
        assertUpright(image, true);
        // the closed camera no longer follows the device's turns
        assertEquals(0, shadowOf(sensors).getListeners().size());
    }

    @Test
    public void recordsAVideoWithinTheSecondsAllowed() throws Exception {
        MediaHost host = MediaHost.start();
        DevilCameraActivity camera = ready(host, "camera_video");
        assertEquals(View.GONE, camera.findViewById(R.id.front).getVisibility());
        // The metadata is keyed by the path the activity records to, so the retriever reports a
        // 480x640, 1500 ms clip with a frame at time 200.
        String video = camera.targetVideoPath;
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "480");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "640");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        ShadowMediaMetadataRetriever.addFrame(video, 200, frame());

        camera.findViewById(R.id.record_start).performClick();
        assertEquals(DevilCameraActivity.UI_MODE.RECORDING, camera.ui);
        camera.findViewById(R.id.recording).performClick();
        host.pump();
        // A recording of 1500 ms is refused with this alert, and the UI goes back to RECORD.
        assertEquals("2\ucd08 \uc774\uc0c1\uc758 \ub3d9\uc601\uc0c1\uc744 \uc62c\ub824\uc8fc\uc138\uc694", alert());
        assertEquals(DevilCameraActivity.UI_MODE.RECORD, camera.ui);
        // hasFrontBack:false holds through the mode switches
        assertEquals(View.GONE, camera.findViewById(R.id.front).getVisibility());
        camera.findViewById(R.id.picture).performClick();
        assertEquals(View.GONE, camera.findViewById(R.id.front).getVisibility());
        camera.findViewById(R.id.video).performClick();
        // The switch to video rebinds the camera, so the test waits for the new videoCapture
        // before swiping.
        host.idleUntil(() -> camera.videoCapture != null);
        // a swipe on the preview flips the lens and stays in video mode
        View preview = camera.findViewById(R.id.previewView);
        long t = SystemClock.uptimeMillis();
        // The swipe moves 200 px to the right along the same row, within 20 ms.
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 300, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 300, 300, 0));
        assertTrue(camera.video);

        // The duration is raised to 3000 ms, so the next recording is accepted.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        camera.findViewById(R.id.record_start).performClick();
        camera.findViewById(R.id.recording).performClick();
        host.idleUntil(() -> camera.ui == DevilCameraActivity.UI_MODE.RECORDED);
        camera.findViewById(R.id.complete2).performClick();
        JSONObject result = host.result();
        assertTrue(result.getBoolean("r"));
        assertEquals(video, result.getString("video"));
        assertTrue(new File(video).length() > 0);
        // The preview is the frame stored at time 200, which is 400 wide.
        assertEquals(400, BitmapFactory.decodeFile(result.getString("preview")).getWidth());
    }

    @Test
    public void picksAPhotoAndAVideoFromTheGalleryInsideTheCamera() throws Exception {
        MediaHost host = MediaHost.start();
        MediaStoreProvider store = MediaStoreProvider.install();
        // The photo is stored with a 90-degree EXIF rotation, so turning it upright depends on the
        // picked image's orientation.
        Uri photo = store.add("images", jpeg("picked.jpg", ExifInterface.ORIENTATION_ROTATE_90), "image/jpeg", 1, 0);
        File clip = clip();
        Uri video = store.add("video", clip, "video/mp4", 2, 3000);
        // This gives the picked video a frame at time 200 for its preview.
        ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), video, 200, frame());

        DevilCameraActivity camera = ready(host, "camera_original");
        camera.findViewById(R.id.gallery).performClick();
        // The gallery button starts a pick activity for images in photo mode.
        Intent pick = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.getType());
        // The picked photo's URI is handed back as the activity result, and pumping lets the
        // activity process it.
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        host.pump();
        assertEquals(DevilCameraActivity.UI_MODE.TAKEN, camera.ui);
        camera.findViewById(R.id.complete).performClick();
        Bitmap image = BitmapFactory.decodeFile(host.result().getString("image"));
        // 300 wide shows the 400x300 JPEG was turned by its EXIF rotation. It is checked
        // unmirrored because it came from the gallery.
        assertEquals(300, image.getWidth());
        assertUpright(image, false);

        ShadowToast.reset();
        DevilCameraActivity videoCamera = ready(host, "camera_video");
        videoCamera.findViewById(R.id.gallery).performClick();
        pick = shadowOf(videoCamera).getNextStartedActivityForResult().intent;
        // In video mode the gallery asks for videos instead.
        assertEquals("video/*", pick.getType());
        shadowOf(videoCamera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));
        host.pump();
        assertEquals(DevilCameraActivity.UI_MODE.RECORDED, videoCamera.ui);
        videoCamera.findViewById(R.id.complete2).performClick();
        JSONObject result = host.result();
        // the compressed copy of the picked clip
        assertNotEquals(videoCamera.targetVideoPath, result.getString("video"));
        // The copy has the same length as the picked clip.
        assertEquals(clip.length(), new File(result.getString("video")).length());
        assertEquals(400, BitmapFactory.decodeFile(result.getString("preview")).getWidth());
    }

    @Test
    public void originalBlockOverlayBackAndRefusal() throws Exception {
        MediaHost host = MediaHost.start();
        // original: the saved file as it is, no crop screen, with the last place (gps) and the capture's own orientation
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // This stored GPS fix is what the original mode reports as the place.
        here.setLatitude(37.5);
        here.setLongitude(127.25);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        DevilCameraActivity camera = ready(host, "camera_original");
        camera.findViewById(R.id.take).performClick();
        JSONObject result = host.result();
        // Original mode returns the saved capture as it is: still 400 wide, not cropped or turned.
        assertEquals(400, BitmapFactory.decodeFile(result.getString("image")).getWidth());
        // The orientation stays only in EXIF, as a 90-degree rotation tag.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(result.getString("image")).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        assertEquals(37.5, result.getDouble("lat"), 0.001);

        // a block's layers take the picture and close the camera instead of the default buttons
        ShadowToast.reset();
        DevilCameraActivity blockCamera = ready(host, "camera_block");
        // The block layout hides the default controls, so the test uses the block's own layers.
        assertEquals(View.GONE, blockCamera.findViewById(R.id.defaultUi).getVisibility());
        find(blockCamera, "shoot").performClick();
        host.idleUntil(() -> blockCamera.ui == DevilCameraActivity.UI_MODE.TAKEN);
        // Back from a taken picture returns to live PICTURE mode instead of closing the camera.
        blockCamera.onBackPressed();
        assertEquals(DevilCameraActivity.UI_MODE.PICTURE, blockCamera.ui);
        find(blockCamera, "close").performClick();
        // Closing from the block answers r false.
        assertFalse(host.result().getBoolean("r"));

        // back from the live camera
        ShadowToast.reset();
        ready(host, "camera").onBackPressed();
        // Back from the live camera closes it and also answers r false.
        assertFalse(host.result().getBoolean("r"));

        // the camera permission refused
        ShadowToast.reset();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Activity screen = host.current();
        host.layer("camera").performClick();
        // Every permission the screen requested is refused, whatever the list holds.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        int[] refused = new int[asked.length];
        java.util.Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        screen.onRequestPermissionsResult(DevilPermission.DEVIL_REQUEST, asked, refused);
        // The refusal is reported through the result, and no camera activity opens.
        assertEquals("Permission is not accquired.", host.result().getString("msg"));
        // The calling screen stays current after the refusal.
        assertEquals(screen, host.current());
    }

    static View find(Activity activity, String name) {
        // Layers are looked up by name over the whole window, so block layers inside the camera
        // are found too.
        return MediaHost.find(activity.getWindow().getDecorView(), name);
    }
}
