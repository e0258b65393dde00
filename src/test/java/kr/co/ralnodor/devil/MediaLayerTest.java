/*
 * Exercises the media layers of e10_media on a 360 by 640 dp screen. It covers the video player's
 * start, seeking, full screen, duration label, autoplay, pausing and fitted sizing, then a web
 * layer's URL with its token, a Lottie animation, and generated QR and barcode images. Time moves
 * by idling Robolectric's main looper, and playback state is read from Robolectric shadows of the
 * video view and media player. WildCardConstructor.localImageMode is static, so the second test
 * resets it in finally.
 */
package kr.co.ralnodor.devil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.view.WildCardVideoView;
import kr.co.ralnodor.start.Host;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MediaLayerTest {

    /**
     * Runs every main-looper task due within ms milliseconds of simulated time, so delayed posts
     * fire without real waiting.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void videoPlaysSeeksAndGoesFullScreen() {
        Host host = Screens.launch("e10_media");
        DevilActivity screen = (DevilActivity) host.current();
        // The movie layer wraps a player view whose second child is the VideoView; later lookups
        // of the progress bar and buttons go through this player view.
        ViewGroup movie = (ViewGroup) ((ViewGroup) host.layer("movie")).getChildAt(0);
        VideoView video = (VideoView) movie.getChildAt(1);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals(screen.data.get("movie").toString(), shadow.getVideoURIString());
        shadow.setDuration(120_000);
        // START is checked only after 800 ms of idling, so playback begins from a delayed post
        // rather than at once.
        idle(800);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        idle(600);
        View bar = movie.findViewById(R.id.devil_progress_bar_area);
        long t = SystemClock.uptimeMillis();
        // A touch at half the progress background's width, with a 120 000 ms duration, must seek
        // to 0.5 × 120 000 = 60 000 ms.
        float half = movie.findViewById(R.id.devil_progress_bg).getWidth() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, half, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, half, 5, 0));
        idle(1100);
        assertEquals(60_000, video.getCurrentPosition());
        // Full screen makes the movie layer match its parent's height and requests landscape. Back
        // then restores the 200 px height instead of finishing the activity.
        movie.findViewById(R.id.devil_video_full).performClick();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, host.layer("movie").getLayoutParams().height);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        screen.onBackPressed();
        assertEquals(200, host.layer("movie").getLayoutParams().height);
        assertFalse(screen.isFinishing());
        // With 3 725 000 ms the label reads 62:05: 3725 s is 62 minutes and 5 seconds, so minutes
        // are not folded into hours.
        shadow.setDuration(3_725_000);
        idle(600);
        assertEquals(" / 62:05", ((TextView) movie.findViewById(R.id.devil_duration)).getText().toString());
        // A phone restarts a moved video view at 0; the rebuild on rotation keeps the view and seeks it back.
        video.seekTo(0);
        screen.changeScreenOrientation();
        assertEquals(60_000, video.getCurrentPosition());
        // A video without autoPlay waits for play() once prepared.
        WildCardVideoView still = (WildCardVideoView) ((ViewGroup) host.layer("movie")).getChildAt(0);
        still.setAutoPlay(false);
        still.setVideo(screen.data.get("movie") + "?still");
        // The prepared listener registered on the inner VideoView is called directly with a player
        // set to PREPARED, and that player must not start.
        MediaPlayer player = new MediaPlayer();
        shadowOf(player).setState(ShadowMediaPlayer.State.PREPARED);
        shadowOf((VideoView) still.getChildAt(1)).getOnPreparedListener().onPrepared(player);
        assertFalse(player.isPlaying());
        // A tap that pauses the video keeps it paused when its buffering completes.
        WildCardVideoView tapped = new WildCardVideoView(screen);
        tapped.setVideo(screen.data.get("movie") + "?tap");
        MediaPlayer buffered = new MediaPlayer();
        shadowOf(buffered).setState(ShadowMediaPlayer.State.PREPARED);
        shadowOf((VideoView) tapped.getChildAt(1)).getOnPreparedListener().onPrepared(buffered);
        // The buffering listener is read by reflection from the player after the prepared
        // callback. It fires once before play and once after the tap, and the view must end
        // paused.
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(buffered, "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(buffered, 100);
        tapped.play();
        tapped.click();
        buffering.onBufferingUpdate(buffered, 100);
        assertEquals(ShadowVideoView.PAUSE, shadowOf((VideoView) tapped.getChildAt(1)).getCurrentVideoState());
        // Fitted inside, a wide video in a wider view keeps the view's height.
        still.setCenterInside(true);
        // Worked case: the view is 400 × 100 and the video 16:9. Fitting inside keeps the height
        // of 100 and gives a width of 100 × 16/9 ≈ 177.8, stored as 177.
        still.layout(0, 0, 400, 100);
        still.updateVideoViewSize(160, 90, 16 / 9f);
        assertEquals(100, still.getChildAt(1).getLayoutParams().height);
        assertEquals(177, still.getChildAt(1).getLayoutParams().width);
    }

    @Test
    public void webLottieAndCodeLayers() throws Exception {
        Screens.addAssets();
        // Assets are added first so the project's local images can be read; the static flag is
        // cleared in finally so it does not reach later tests in the same JVM.
        WildCardConstructor.localImageMode = true;
        try {
            Host host = Screens.launch("e10_media");
            WebView web = (WebView) ((ViewGroup) host.layer("page")).getChildAt(0);
            // token=tok is appended to the page URL, and the existing query x=1 is kept and joined
            // with &.
            assertEquals("https://web.example/docs?x=1&token=tok", shadowOf(web).getLastLoadedUrl());
            // The token goes in the query, before a page's fragment.
            DevilActivity screen = (DevilActivity) host.current();
            screen.data.put("page", screen.data, "/app#/home");
            // updateMeta re-applies the changed data, so the web view loads the new path on the
            // same host.
            screen.updateMeta();
            assertEquals("https://web.example/app?token=tok#/home", shadowOf(web).getLastLoadedUrl());
            LottieAnimationView anim = (LottieAnimationView) ((ViewGroup) host.layer("anim")).getChildAt(0);
            // The composition arrives later, so the looper is idled until it is set before the
            // start button is clicked.
            host.idleUntil(() -> anim.getComposition() != null);
            // Robolectric never marks the drawable of an on-screen image visible; a phone does.
            anim.getDrawable().setVisible(true, false);
            host.layer("start_anim").performClick();
            assertTrue(anim.isAnimating());
            ImageView qr = (ImageView) ((ViewGroup) host.layer("qr")).getChildAt(0);
            ImageView bar = (ImageView) ((ViewGroup) host.layer("bar")).getChildAt(0);
            host.idleUntil(() -> qr.getDrawable() != null && bar.getDrawable() != null);
            // The QR bitmap's pixels are decoded back with ZXing, so the check covers the encoded
            // content, not only that an image exists.
            Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();
            int[] pixels = new int[code.getWidth() * code.getHeight()];
            code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
            assertEquals("hello-qr", new QRCodeReader().decode(binary).getText());
            assertNotNull(((BitmapDrawable) bar.getDrawable()).getBitmap());
            assertEquals(50, ((BitmapDrawable) bar.getDrawable()).getBitmap().getHeight());
        } finally {
            WildCardConstructor.localImageMode = false;
        }
    }
}
