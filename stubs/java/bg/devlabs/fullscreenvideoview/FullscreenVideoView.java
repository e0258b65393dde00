// Stand-in for fullscreen-video-view's FullscreenVideoView (library not served here): Android's VideoView with a button that turns the screen to landscape and back.
package bg.devlabs.fullscreenvideoview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import bg.devlabs.fullscreenvideoview.listener.OnVideoCompletedListener;
import bg.devlabs.fullscreenvideoview.listener.OnVideoPreparedListener;

import kr.co.ralnodor.devil.R;

public class FullscreenVideoView extends FrameLayout {
    private final VideoView video;
    private final Button fullscreenButton;
    private OnVideoPreparedListener preparedListener;
    private OnVideoCompletedListener completedListener;

    public FullscreenVideoView(Context context) {
        this(context, null);
    }

    public FullscreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        video = new VideoView(context);
        addView(video, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // This stub adds only a full-screen button, and it reports only prepared and finished
        // playback; the library's view also has its own play, pause and seek controls.
        fullscreenButton = new Button(context);
        fullscreenButton.setId(R.id.fullscreen_media_button);
        fullscreenButton.setText("Full screen");
        fullscreenButton.setOnClickListener(v -> toggleFullscreen());
        addView(fullscreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        video.setOnPreparedListener(mp -> {
            if (preparedListener != null) preparedListener.onPrepared();
        });
        video.setOnCompletionListener(mp -> {
            if (completedListener != null) completedListener.onFinished();
        });
    }

    public FullscreenVideoView videoUrl(String url) {
        video.setVideoURI(Uri.parse(url));
        return this;
    }

    public FullscreenVideoView addOnVideoPreparedListener(OnVideoPreparedListener listener) {
        preparedListener = listener;
        return this;
    }

    public FullscreenVideoView addOnVideoCompletedListener(OnVideoCompletedListener listener) {
        completedListener = listener;
        return this;
    }

    public void play() {
        video.start();
    }

    /** Turns the hosting activity to landscape, or back to the orientation it had. */
    private void toggleFullscreen() {
        if (!(getContext() instanceof Activity)) return;
        Activity activity = (Activity) getContext();
        boolean full = activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        activity.setRequestedOrientation(full ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        fullscreenButton.setText(full ? "Full screen" : "Exit full screen");
    }
}
