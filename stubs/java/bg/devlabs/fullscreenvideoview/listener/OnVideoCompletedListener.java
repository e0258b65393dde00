// Stand-in for fullscreen-video-view's OnVideoCompletedListener (library not served here): told when the video has played to its end.
package bg.devlabs.fullscreenvideoview.listener;

public interface OnVideoCompletedListener {
    void onFinished();
}
