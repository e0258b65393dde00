package kr.co.ralnodor.devil.webrtc;

import android.app.Application;

/**
 * Start-up hook of the WebRTC part. Its credentials are built per call (MyCredential), so nothing
 * needs setting up when the app starts.
 */
public class DevilWebRtcSdk {
    public static void init(Application application) {
    }
}
