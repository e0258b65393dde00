package kr.co.ralnodor.template;

import android.content.Context;
import android.net.Uri;
import android.widget.VideoView;

/**
 * The live view of the custom extension: plays a stream URL with the platform's player.
 */
public class DevilVLCViewer extends VideoView {
    String url;

    public DevilVLCViewer(Context context) {
        super(context);
    }

    /**
     * Each data update passes the URL again; only a different URL restarts playback, and a null
     * one stops it.
     */
    public void start(String url) {
        if (url == null) {
            stopPlayback();
        } else if (!url.equals(this.url)) {
            setVideoURI(Uri.parse(url));
            start();
        }
        this.url = url;
    }
}
