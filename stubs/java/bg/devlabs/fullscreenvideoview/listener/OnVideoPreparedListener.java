// Stand-in for fullscreen-video-view's OnVideoPreparedListener (library not served here): told when the video is ready to play.
package bg.devlabs.fullscreenvideoview.listener;

public interface OnVideoPreparedListener {
    void onPrepared();
}
