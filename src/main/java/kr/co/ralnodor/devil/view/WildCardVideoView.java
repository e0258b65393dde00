/*
 * Wraps a VideoView in a frame that stacks a black letterbox, the video, a preview image, a thin
 * progress bar, a play/pause animation and a loading spinner, and sizes the video to crop or fit
 * the frame. setVideo gives the player a source and seeds shouldPlay from autoPlay. The player's
 * prepared, info and buffering callbacks then lead into afterPrepared, which records the video
 * size, lays the video out and starts it when shouldPlay holds. shouldPlay is the shared intent
 * that play, pause, click, completion and the static autoplay pass write and that the buffering
 * callback reads. Attached views are kept in a static map so autoplay can play those near the
 * screen center and pause the rest; once a controller is built, tick polls progress every 500 ms
 * while playing.
 */
package kr.co.ralnodor.devil.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.airbnb.lottie.LottieAnimationView;

import java.util.HashMap;
import java.util.Map;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.extra.FlexScreen;

import org.json.JSONObject;

public class WildCardVideoView extends FrameLayout {
    public interface WildCardVideoCallback {
        void callback(JSONObject out);
    }

    /**
     * Holds the views currently attached to a window, with each view as both key and value; it is
     * filled by onAttachedToWindow, emptied by onDetachedFromWindow and walked by autoplay.
     */
    private static Map<WildCardVideoView, WildCardVideoView> instance = new HashMap<>();

    VideoView vv;
    ImageView pv;
    WildCardProgressBar bar;
    LottieAnimationView playPause;
    boolean autoPlay;
    MediaPlayer mediaPlayer;
    /**
     * Playback intent: true means the video should run as soon as the player can. play, click and
     * setVideo (from autoPlay) set it; pause, click and completion clear it.
     */
    boolean shouldPlay = false;
    ProgressBar loading;
    /**
     * Set by afterPrepared and reset whenever a new source is set; it stops the buffering path
     * from re-running afterPrepared and lets onSizeChanged re-fit only a sized video.
     */
    boolean prepared = false;
    boolean show_controller = false;
    boolean center_inside = false;
    /**
     * Width divided by height of the current video, for example 1920/1080 ≈ 1.78; it stays 1 until
     * a video reports its size.
     */
    float videoRatio = 1f;
    int videoWidth, videoHeight;
    int duration;
    View letterBox;
    String currentUrl;
    String currentPreviewUrl;
    DevilVideoPlayerController controller;
    /**
     * Last position in ms that updateProgress saw while playing.
     */
    int lastPosition = 0;
    /**
     * One-shot listener: afterPrepared calls it and then clears it, so setCallback must be called
     * again for the next video.
     */
    WildCardVideoCallback readyCallback = null;

    public WildCardVideoView(Context context) {
        super(context);
        init(context);
    }

    public WildCardVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Recording the intent first matters when the player is not ready yet: afterPrepared or the
     * buffering callback starts playback later.
     */
    public void play() {
        shouldPlay = true;
        if(vv != null) {
            vv.start();
            hidePreview();
            if(show_controller) {
                tick();
            }
        }
    }

    /**
     * Clearing the intent keeps the buffering callback from restarting a paused video once it
     * reaches 100%.
     */
    public void pause() {
        shouldPlay = false;
        if(vv != null) {
            vv.pause();
        }
    }

    /**
     * Children are added back to front, so the letterbox is drawn lowest and the spinner on top; a
     * controller added later by constructController covers them all.
     */
    public void init(Context context) {

        letterBox = new View(context);
        letterBox.setBackgroundColor(Color.BLACK);
        this.addView(letterBox, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));


        vv = new VideoView(context);
        this.addView(vv, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
        pv = new ImageView(context);
        this.addView(pv, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
        bar = new WildCardProgressBar(context);
        // A 3 dp strip pinned to the bottom edge.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getContext().getResources().getDisplayMetrics());
        this.addView(bar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));

        playPause = new LottieAnimationView(context);
        playPause.setAnimation(R.raw.play_pause);
        playPause.setAlpha(0.5f);
        // The play/pause animation is a centred 200 x 170 dp overlay, hidden until a tap shows it.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getContext().getResources().getDisplayMetrics());
        height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getContext().getResources().getDisplayMetrics());
        this.addView(playPause, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        playPause.setVisibility(GONE);

        loading = new ProgressBar(context);
        loading.setVisibility(GONE);
        this.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // onClick delegate
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click();
            }
        });
        // MediaPlayer Listener
        vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                Log.i("WildCardVideView", "onPrepared");
                mediaPlayer = mp;
                // Plays only a video that should play: autoPlay, or play() since, and no pause.
                if (shouldPlay) mediaPlayer.start();
                mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                    @Override
                    public void onBufferingUpdate(MediaPlayer player, int percent) {
                        try {
                            Log.i("WildCardVideView", "onBufferingUpdate " + percent);
                            // The first buffering report above 50% counts as ready. afterPrepared
                            // sets prepared, so this path fires only once per source.
                            if (percent > 50 && prepared == false) {
                                afterPrepared(mp);
                            }
                            else {
                                // After full buffering, a video that should play but is not
                                // playing is started.
                                if(percent == 100 && vv.isPlaying() == false && shouldPlay) {
                                    play();
                                }
                            }
                        }
                        catch (Exception e) {
                            DevilExceptionHandler.handle(e);
                        }
                    }
                });
            }
        });
        vv.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                Log.i("WildCardVideView", "onInfo");
                // The first rendered frame also counts as ready. This path does not check
                // prepared, so afterPrepared can run again here; the ready callback still fires
                // only once because afterPrepared clears it.
                if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    mediaPlayer = mp;
                    afterPrepared(mp);
                }
                // Returning false reports the info as not handled.
                return false;
            }
        });
        vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Clearing the intent stops the buffering callback from restarting the finished
                // video. The bar is filled and the controller shows duration over duration in
                // whole seconds.
                shouldPlay = false;
                bar.progress(1);
                if(controller != null) {
                    controller.setTime(vv.getDuration() / 1000, vv.getDuration() / 1000);
                }
                showPreview();
            }
        });
    }

    /**
     * Records the video size and fits the view to it. Starts playback if it should play (autoPlay
     * with no pause since, or play()), hides the spinner and fires the ready callback once.
     */
    public void afterPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        duration = mediaPlayer.getDuration();
        // With looping off, the completion listener runs at the end of the video.
        mediaPlayer.setLooping(false);
        videoRatio = (float) mediaPlayer.getVideoWidth() / (float) mediaPlayer.getVideoHeight();
        // A zero video width gives a ratio of 0, which falls back to square.
        if (videoRatio == 0f) {
            videoRatio = 1f;
        }
        videoHeight = mediaPlayer.getVideoHeight();
        videoWidth = mediaPlayer.getVideoWidth();
        updateVideoViewSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), videoRatio);
        // Layout params were changed in place, so a layout pass is needed before they take effect.
        vv.requestLayout();
        if (shouldPlay) {
            vv.start();
            hidePreview();
            if(show_controller) {
                tick();
            }
        }
        loading.setVisibility(GONE);

        if(readyCallback != null) {
            readyCallback.callback(new JSONObject());
            readyCallback = null;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Before a video is prepared there is no size to fit. After it, every resize of the frame
        // re-fits the video.
        if (prepared) {
            updateVideoViewSize(videoWidth, videoHeight, videoRatio);
        }
    }

    /**
     * The branch is chosen by comparing the video's aspect with the view's. With a 1080x1080
     * view and a 1920x1080 video, center_inside gives 1080x607 with topMargin 236. Otherwise it
     * gives 1920x1080 with leftMargin -420, which crops the sides. Gaps show the black letterbox.
     */
    public void updateVideoViewSize(int videoWidth, int videoHeight, float videoRatio) {
        if(center_inside) {
            // A video wider than the view fits the view's width and is centred vertically with a
            // positive top margin.
            if(videoRatio > (float) getWidth() / getHeight()) {
                ((LayoutParams) vv.getLayoutParams()).leftMargin = 0;
                ((LayoutParams) vv.getLayoutParams()).topMargin = (int)((getHeight() - ((float)getWidth() / videoRatio)) / 2f);;
                vv.getLayoutParams().width = getWidth();
                vv.getLayoutParams().height = (int)((float)getWidth() / videoRatio);
            }
            else {
                ((LayoutParams) vv.getLayoutParams()).leftMargin = (int)((getWidth() - ((float)getHeight() * videoRatio)) / 2f);
                ((LayoutParams) vv.getLayoutParams()).topMargin = 0;
                vv.getLayoutParams().width = (int)((float)getHeight() * videoRatio);
                vv.getLayoutParams().height = getHeight();
            }
        }
        else {
            // Crop mode: the video fills the view on the other axis, and the overflow is centred
            // by a negative margin.
            if (videoRatio > (float) getWidth() / getHeight()) {
                ((LayoutParams) vv.getLayoutParams()).leftMargin = (int) ((getWidth() - ((float) getHeight() * videoRatio)) / 2f);
                ((LayoutParams) vv.getLayoutParams()).topMargin = 0;
                vv.getLayoutParams().width = (int) ((float) getHeight() * videoRatio);
                vv.getLayoutParams().height = getHeight();
            } else {
                ((LayoutParams) vv.getLayoutParams()).leftMargin = 0;
                ((LayoutParams) vv.getLayoutParams()).topMargin = (int)((getHeight() - ((float)getWidth() / videoRatio)) / 2f);;
                vv.getLayoutParams().width = getWidth();
                vv.getLayoutParams().height = (int)((float)getWidth() / videoRatio);
            }
        }
    }

    /**
     * Plays frames 30–60 of the play_pause animation as a brief overlay, then hides it after 500
     * ms.
     */
    public void blackPlay() {
        playPause.setVisibility(VISIBLE);
        playPause.setMinAndMaxFrame(30, 60);
        playPause.setFrame(30);
        playPause.playAnimation();
        playPause.postDelayed(new Runnable() {
            @Override
            public void run() {
                playPause.setVisibility(GONE);
            }
        }, 500);
    }

    /**
     * Plays frames 0–30, the reverse half of the same overlay, with the same 500 ms hide.
     */
    public void blackPause() {
        playPause.setVisibility(VISIBLE);
        playPause.setMinAndMaxFrame(0, 30);
        playPause.setFrame(0);
        playPause.playAnimation();
        playPause.postDelayed(new Runnable() {
            @Override
            public void run() {
                playPause.setVisibility(GONE);
            }
        }, 500);
    }

    // Plays attached videos whose center lies in the middle half horizontally and in the upper screen area; pauses the rest
    public static void autoplay() {
        // The keys are copied to an array before the loop, so the pass works on a snapshot of the
        // attached views.
        Object[] keys = instance.keySet().toArray();
        int screenWidth = FlexScreen.getInstance().getScreenWidth();
        int screenHeight = FlexScreen.getInstance().getScreenHeight();
        // On a 1080x1920 screen: gapH 270, rightBound 810, containerSize 540+960=1500. A view
        // plays only if its center has 270 < x < 810 and 0 < y < 1500.
        int containerSize = screenWidth / 2 + screenHeight / 2;
        int gapH = screenWidth / 4;
        int rightBound = gapH * 3;
        for(Object key : keys) {
            WildCardVideoView v = (WildCardVideoView) key;
            Rect r = WildCardUtil.locateView(v);
            int centerX = (r.left + r.right) / 2;
            int centerY = (r.top + r.bottom) / 2;
            // A view that is not autoplayable is paused even inside the region.
            if(v.checkAutoPlayable() == false || (gapH < centerX && centerX < rightBound && centerY > 0 && centerY < containerSize) == false) {
                v.pause();
            }
            else {
                v.play();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is what lets autoplay reach this view; removing it on detach keeps detached
        // views out of the pass.
        instance.put(this, this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        instance.remove(this);
    }

    /**
     * Polls every 500 ms and reschedules only while the video is playing, so a pause ends the
     * chain; play, afterPrepared and click start a new one.
     */
    public void tick() {
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateProgress();
                if(vv.isPlaying()) {
                    tick();
                }
            }
        }, 500);
    }

    /**
     * The controller gets whole seconds through integer division, for example 61500 ms shown as
     * 61.
     */
    public void updateProgress() {
        if(vv.isPlaying()) {
            Log.i("WildCardVideView", "updateProgress");
            controller.setTime(vv.getCurrentPosition() / 1000, vv.getDuration() / 1000);
            lastPosition = vv.getCurrentPosition();
        }
    }

    public int getCurrentPosition() {
        return vv.getCurrentPosition();
    }

    public int getLastPosition() {
        return lastPosition;
    }

    public void seekTo(int ms) {
        vv.seekTo(ms);
    }

    /**
     * Passing the same URL again skips reloading. An http URL goes to the shared network image
     * loader, and a path starting with "/" is decoded from file. The URL is remembered even when
     * it is null.
     */
    public void setPreview(String url) {
        if(url != null && url.equals(this.currentPreviewUrl) == false) {
            if (url.startsWith("http")) {
                WildCardConstructor.networkImageLoader.onLoad(null, pv, url, false);
            } else if (url.startsWith("/")) {
                Bitmap bitmap = BitmapFactory.decodeFile(url);
                pv.setImageBitmap(bitmap);
            }
            showPreview();
        }
        currentPreviewUrl = url;
    }

    /**
     * Both showPreview and hidePreview hide the progress bar.
     */
    public void showPreview() {
        bar.setVisibility(GONE);
        pv.setVisibility(VISIBLE);
    }

    public void hidePreview() {
        bar.setVisibility(GONE);
        pv.setVisibility(GONE);
    }

    public void setVideo(String url) {
        // Null or empty clears the source and resets state, so the next non-empty URL loads again
        // even if it is unchanged.
        if(url == null || "".equals(url)) {
            vv.setVideoURI(null);
            prepared = false;
            currentUrl = null;
            return;
        }

        // Re-binding the same URL is ignored, so loading and the playback intent are not reset.
        if(currentUrl == null || currentUrl.equals(url) == false) {
            currentUrl = url;
            // A new video plays by itself only with autoPlay.
            shouldPlay = autoPlay;
            pv.setVisibility(VISIBLE);
            loading.setVisibility(VISIBLE);
            if (url.startsWith("http")) {
                vv.setVideoURI(Uri.parse(url));
            }
            else if (url.startsWith("/")) {
                vv.setVideoPath(url);
            }
            prepared = false;
        }
    }

    /**
     * Loads even when the URL is unchanged, also accepts content URIs, and leaves shouldPlay and
     * prepared as they are.
     */
    public void setVideoForce(String url) {
        currentUrl = url;
        showPreview();
        if (url.startsWith("http") || url.startsWith("content")) {
            vv.setVideoURI(Uri.parse(url));
        }
        else {
            vv.setVideoPath(url);
        }
    }

    /**
     * autoplay reads this to decide whether a view may play at all.
     */
    public boolean checkAutoPlayable() {
        return currentUrl != null && currentUrl.isEmpty() == false && autoPlay == true;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void blockClick(boolean block) {
        if(block) {
            this.setClickable(false);
        }
        else {
            this.setClickable(true);
        }
    }

    /**
     * The preview's scale type follows the video's layout mode, fit for center_inside and crop
     * otherwise. The video itself is re-fitted only on the next prepare or resize.
     */
    public void setCenterInside(boolean center_inside) {
        this.center_inside = center_inside;
        if(center_inside) {
            pv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        else {
            pv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * Setting show_controller makes play and afterPrepared start tick. The controller is added
     * over all other children.
     */
    public void constructController() {
        final WildCardVideoView self = this;
        controller = new DevilVideoPlayerController(getContext());
        show_controller = true;
        this.addView(controller, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controller.setFullScreenView(this);
        controller.setDevilVideoPlayerControllerListener(new DevilVideoPlayerController.DevilVideoPlayerControllerListener() {
            @Override
            public void onSeek(int sec) {
                // The controller works in seconds and the player in ms.
                vv.seekTo(sec * 1000);
            }
            @Override
            public void onScale(float scale, float sx, float sy) {
                // The zoom multiplies the current scale and is clamped to 1–3. For example, 2.5 ×
                // 1.5 = 3.75 becomes 3, and the pivot moves to the gesture focus.
                float nextScale = vv.getScaleX() * scale;
                if(nextScale < 1f) {
                    nextScale = 1f;
                }
                if(nextScale > 3f) {
                    nextScale = 3f;
                }
                vv.setScaleX(nextScale);
                vv.setScaleY(nextScale);
                vv.setPivotX(sx);
                vv.setPivotY(sy);
            }
            @Override
            public void onFullScreen(boolean fullscreen) {
            }
            @Override
            public void onClick() {
                // A tap on the controller goes through the same toggle as a tap on the frame.
                self.click();
            }
        });
    }

    /**
     * Does nothing until a URL is set. With a controller, a tap toggles only when isShowComplete()
     * is true. Without one, it toggles directly and starts no progress polling. Either way the tap
     * sets whether the video should play, so buffering does not undo it.
     */
    public void click() {
        if(currentUrl != null) {
            if(show_controller) {
                if(controller.isShowComplete()) {
                    if(vv.isPlaying()) {
                        shouldPlay = false;
                        vv.pause();
                        blackPause();
                    }
                    else {
                        shouldPlay = true;
                        vv.start();
                        hidePreview();
                        blackPlay();
                        tick();
                    }
                }
            }
            else if(vv.isPlaying()) {
                shouldPlay = false;
                vv.pause();
                blackPause();
            }
            else {
                shouldPlay = true;
                vv.start();
                hidePreview();
                blackPlay();
            }
        }
    }

    public void setCallback(String name, WildCardVideoCallback callback) {
        // Only the "ready" name is recognized; any other name is ignored. A new callback replaces
        // one that is still pending.
        if("ready".equals(name)) {
            readyCallback = callback;
        }
    }
}
