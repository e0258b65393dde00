/*
 * Drives the gallery, the in-app camera, the system gallery and camera pickers, and saving a view,
 * each through a scripted layer of the media project, and checks the JSON each one hands back.
 * start() seeds a fake media store whose rows get ids 1, 2 and 3 in the order they are added, with
 * dates that make the clip newest, so later checks can name rows by id and cells by position.
 * cell() forces a layout so view holders exist before a click. shoot() makes one round trip from
 * the gallery's camera cell back to the same gallery. Answers are read from the toast the layer's
 * script shows, so toasts are reset between flows.
 */
package kr.co.ralnodor.devil.camera;

import static kr.co.ralnodor.devil.camera.DevilCameraActivityTest.alert;
import static kr.co.ralnodor.devil.camera.DevilCameraActivityTest.assertUpright;
import static kr.co.ralnodor.devil.camera.DevilCameraActivityTest.frame;
import static kr.co.ralnodor.devil.camera.DevilCameraActivityTest.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import kr.co.ralnodor.devil.R;

/**
 * Native graphics mode really encodes and decodes bitmaps, so widths and pixels of written files
 * can be asserted; the two extra shadows back image capture and the images table of the media
 * store.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowImageCapture.class, MediaStoreProvider.ShadowImagesMedia.class})
public class DevilCameraTest {
    // Set by start(); tests read rows the app saved back from it.
    MediaStoreProvider store;
    // The clip start() adds, kept so results can be compared with its path and byte length.
    File clip;

    /** Two photos and, newest, a clip of 3 s. */
    MediaHost start() throws Exception {
        MediaHost host = MediaHost.start();
        store = MediaStoreProvider.install();
        // a: upright, date 100, the oldest; it becomes row 1.
        store.add("images", jpeg("a.jpg", ExifInterface.ORIENTATION_NORMAL), "image/jpeg", 100, 0);
        // b: tagged ROTATE_90, date 200; it becomes row 2, which the system-pick test answers
        // with.
        store.add("images", jpeg("b.jpg", ExifInterface.ORIENTATION_ROTATE_90), "image/jpeg", 200, 0);
        clip = DevilCameraActivityTest.clip();
        // The clip gets date 300, so it sorts newest, and 3000 as its duration; it becomes row 3.
        store.add("video", clip, "video/mp4", 300, 3000);
        // Gives the metadata retriever a frame for the clip's path, from which a video preview can
        // be drawn.
        ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), Uri.parse(clip.getPath()), 200, frame());
        return host;
    }

    // Position 0 is the camera cell and media rows follow from position 1.
    static View cell(DevilGalleryActivity gallery, int position) {
        RecyclerView list = gallery.findViewById(R.id.list);
        // Without a measure and layout pass the RecyclerView binds no holders and
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    // The gallery shows its count of chosen items in this title.
    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void picksWithinMinAndMaxTakesAPhotoInTheCameraCellAndReencodes() throws Exception {
        MediaHost host = start();
        DevilGalleryActivity gallery = host.open("gallery", DevilGalleryActivity.class);
        // data holds only the three media rows and the camera cell is extra, so the cell at
        // position p shows data entry p-1.
        host.idleUntil(() -> gallery.data.length() == 3);
        // newest first after the camera cell: the clip, then b, then a
        assertEquals(View.VISIBLE, cell(gallery, 1).findViewById(R.id.play).getVisibility());
        // Ticks the clip, b and a, one more than completion accepts.
        for (int position = 1; position <= 3; position++) {
            cell(gallery, position).findViewById(R.id.img).performClick();
        }
        assertEquals("3\uac1c \uc120\ud0dd", title(gallery));
        // Completing with three chosen shows an alert instead of giving a result.
        gallery.findViewById(R.id.complete).performClick();
        assertEquals("2\uac1c \uc774\ud558\ub97c \uc120\ud0dd\ud574\uc8fc\uc138\uc694", alert());
        // Tapping a chosen cell again unticks it: after a at position 3 and b at position 2 only
        // the clip is left, as the count of 1 in the title shows.
        cell(gallery, 3).findViewById(R.id.img).performClick();
        assertEquals(View.VISIBLE, cell(gallery, 3).findViewById(R.id.check).getVisibility());
        cell(gallery, 2).findViewById(R.id.img).performClick();
        assertEquals("1\uac1c \uc120\ud0dd", title(gallery));

        // The new shot goes in at position 1, pushing the rest down, and is ticked at once, so two
        // are chosen with the clip.
        shoot(host, gallery);
        assertEquals(4, gallery.data.length());
        assertEquals(View.VISIBLE, cell(gallery, 1).findViewById(R.id.check_on).getVisibility());
        // a second shot unticked: the first shot stays chosen
        shoot(host, gallery);
        // With two chosen, tapping the new unticked shot at position 1 changes nothing: data entry
        // 1 is now the first shot, and it is still the second entry of selected.
        cell(gallery, 1).findViewById(R.id.img).performClick();
        assertSame(gallery.data.optJSONObject(1), gallery.selected.optJSONObject(1));

        // The result keeps the order of choosing: the clip first, then the first shot.
        gallery.findViewById(R.id.complete).performClick();
        JSONArray list = host.result().getJSONArray("list");
        assertEquals(2, list.length());
        JSONObject video = list.getJSONObject(0), photo = list.getJSONObject(1);
        // The clip is handed back as a copy: same byte length, different path.
        assertEquals(clip.length(), new File(video.getString("video")).length());
        assertNotEquals(clip.getPath(), video.getString("video"));
        assertEquals(400, BitmapFactory.decodeFile(video.getString("preview")).getWidth());
        // Keys the gallery uses for its own rows are left out of the result.
        assertFalse(video.has("url") || video.has("selected") || video.has("id"));
        assertEquals("image", photo.getString("type"));
        // The shot comes back re-encoded at 300 px wide.
        assertEquals(300, BitmapFactory.decodeFile(photo.getString("image")).getWidth());
    }

    /** Takes a photo through the gallery's camera cell and comes back to the gallery. */
    static void shoot(MediaHost host, DevilGalleryActivity gallery) {
        cell(gallery, 0).performClick();
        host.idleUntil(() -> host.current() instanceof DevilCameraActivity);
        DevilCameraActivity camera = (DevilCameraActivity) host.current();
        // Opened from the gallery, the camera hides its own gallery button.
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.gallery).getVisibility());
        // The camera is bound asynchronously, so the shutter is pressed only once the field is
        // set.
        host.idleUntil(() -> camera.camera != null);
        camera.findViewById(R.id.take).performClick();
        host.idleUntil(() -> camera.ui == DevilCameraActivity.UI_MODE.TAKEN);
        camera.findViewById(R.id.complete).performClick();
        // Comes back to the very same gallery instance, so its data and selection carry over into
        // the next step.
        host.idleUntil(() -> host.current() == gallery);
    }

    @Test
    public void completesWithNothingChosenAndCancelsOnBack() throws Exception {
        MediaHost host = start();
        DevilGalleryActivity gallery = host.open("gallery_none", DevilGalleryActivity.class);
        // With nothing chosen, completing still succeeds and gives an empty list.
        gallery.findViewById(R.id.complete).performClick();
        JSONObject result = host.result();
        assertTrue(result.getBoolean("r"));
        assertEquals(0, result.getJSONArray("list").length());

        // result() accepts any non-null latest toast, so without this reset it would read the
        // first flow's answer again.
        ShadowToast.reset();
        // Back answers with r false.
        host.open("gallery_none", DevilGalleryActivity.class).findViewById(R.id.back).performClick();
        assertFalse(host.result().getBoolean("r"));
    }

    @Test
    public void listsTheGalleryAndPicksFromTheSystemGallery() throws Exception {
        MediaHost host = start();
        host.layer("gallery_list").performClick();
        JSONArray list = host.result().getJSONArray("list");
        // limit 1: the newest photo and the newest clip
        assertEquals(2, list.length());
        JSONObject video = list.getJSONObject(0);
        assertEquals("video", video.getString("type"));
        assertEquals("gallery://" + clip.getPath(), video.getString("url"));
        assertEquals(300, video.getLong("reg_date"));
        assertEquals("content://media/external/video/media/3", video.getString("preview"));
        assertEquals("image", list.getJSONObject(1).getString("type"));
        // id 2 is b, the newer of the two photos.
        assertEquals(2, list.getJSONObject(1).getInt("id"));

        // Reset so result() waits for the pick's own toast.
        ShadowToast.reset();
        Activity screen = host.current();
        // The pick is started for result from the screen that was current before the tap.
        host.layer("gallery_system").performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the picker with row 2, which is b and is tagged ROTATE_90, so the copy must come
        // back 300 wide and turned upright.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/2")));
        JSONObject picked = host.result();
        assertEquals("image", picked.getString("type"));
        Bitmap image = BitmapFactory.decodeFile(picked.getString("image"));
        assertEquals(300, image.getWidth());
        assertUpright(image, false);
    }

    @Test
    public void systemCameraSavesOneShotOrListsTheNewOnes() throws Exception {
        MediaHost host = start();
        Activity screen = host.current();
        host.layer("camera_system").performClick();
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // the camera app writes its shot where it was told
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            // The shot is tagged ROTATE_90, so an upright result shows the app turned it.
            Files.copy(jpeg("shot.jpg", ExifInterface.ORIENTATION_ROTATE_90).toPath(), out);
        }
        // RESULT_OK with no data intent: the app has to read the shot from its own output URI.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        JSONObject shot = host.result();
        Bitmap image = BitmapFactory.decodeFile(shot.getString("image"));
        assertEquals(300, image.getWidth());
        assertUpright(image, false);
        // Row 4 comes after start()'s three rows: the shot saved into the store, published with
        // IS_PENDING 0 and re-encoded at 300 wide.
        ContentValues saved = store.row(Uri.parse("content://media/external/images/media/4"));
        assertEquals(0, (int) saved.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertEquals(300, BitmapFactory.decodeFile(saved.getAsString(MediaStore.MediaColumns.DATA)).getWidth());

        ShadowToast.reset();
        host.layer("camera_system_multi").performClick();
        capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, capture.getAction());
        // Dated 5 s past now, in seconds like the other dates, so it counts as taken after the
        // camera opened, while start()'s rows at 100 to 300 do not.
        store.add("images", jpeg("new.jpg", ExifInterface.ORIENTATION_ROTATE_90), "image/jpeg", System.currentTimeMillis() / 1000 + 5, 0);
        // Even a cancel gets back the list of new photos.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_CANCELED, null);
        JSONArray shots = host.result().getJSONArray("list");
        assertEquals(1, shots.length());
        assertUpright(BitmapFactory.decodeFile(shots.getJSONObject(0).getString("image")), false);
    }

    @Test
    public void savesAViewToTheAlbum() throws Exception {
        MediaHost host = MediaHost.start();
        // A fresh store without start()'s rows, so the saved picture becomes row 1.
        MediaStoreProvider store = MediaStoreProvider.install();
        // The poster view is kept so its size can be compared with the written image.
        View poster = host.layer("poster");
        host.layer("to_jpg").performClick();
        assertTrue(host.result().getBoolean("r"));
        ContentValues saved = store.row(Uri.parse("content://media/external/images/media/1"));
        assertEquals("Pictures/temp", saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/png", saved.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertFalse(saved.getAsBoolean(MediaStore.MediaColumns.IS_PENDING));
        Bitmap image = BitmapFactory.decodeFile(saved.getAsString(MediaStore.MediaColumns.DATA));
        // The PNG is the view drawn at its own width and height.
        assertEquals(poster.getWidth(), image.getWidth());
        assertEquals(poster.getHeight(), image.getHeight());
        assertEquals(Color.parseColor("#D32F2F"), image.getPixel(image.getWidth() / 2, image.getHeight() / 2));
    }
}
