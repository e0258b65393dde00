package kr.co.ralnodor.devil.camera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Size;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kr.co.ralnodor.start.Host;

/** The started media project for the tests, with the phone's cameras and the app's permissions granted. */
public class MediaHost extends Host {
    static final File PROJECTS = new File("target/media-projects");

    public static MediaHost start() throws Exception {
        PROJECTS.mkdirs();
        Files.copy(new File("src/test/resources/projects/m_media.json").toPath(), new File(PROJECTS, "m_media.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_MEDIA_LOCATION);
        // the phone's player plays any sound it is given, a second long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        camera("0", CameraMetadata.LENS_FACING_BACK);
        camera("1", CameraMetadata.LENS_FACING_FRONT);
        MediaHost host = new MediaHost();
        host.launch(PROJECTS, "m_media");
        return host;
    }

    /** A portrait picture the console serves as m_photo.png: red top half, blue bottom half. */
    static void servePhoto() throws Exception {
        Bitmap photo = Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.BLUE);
        Canvas top = new Canvas(photo);
        top.clipRect(0, 0, 300, 300);
        top.drawColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(PROJECTS, "m_photo.png"))) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void camera(String id, int facing) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf(c).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(c).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(c).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
        // formats as the HAL names them: BLOB (JPEG), IMPLEMENTATION_DEFINED (PRIVATE), YUV_420_888
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (int format : new int[]{0x21, 0x22, 0x23}) {
            for (Size size : new Size[]{new Size(640, 480), new Size(320, 240), new Size(176, 144)}) {
                map.addOutputSize(format, size);
            }
        }
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera(id, c);
    }

    /** Taps the layer and waits until the app has opened an activity of that class. */
    public <T extends Activity> T open(String layer, Class<T> type) {
        layer(layer).performClick();
        idleUntil(() -> type.isInstance(current()));
        return type.cast(current());
    }

    /** The latest toast once what is due has run. */
    public String toast() {
        pump();
        return ShadowToast.getTextOfLatestToast();
    }

    /** The callback's JSON that the layer's script shows as a toast. */
    public JSONObject result() throws Exception {
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return new JSONObject(ShadowToast.getTextOfLatestToast());
    }
}
