/*
 * Plays one video full screen from the "url" in the intent's "param" JSON, and closes on the close
 * button. The player starts as soon as the video is prepared. A "fullScreen" value of false hides
 * the player's own full-screen toggle, and the value defaults to true when absent. Without a
 * "param" extra, the screen opens with nothing loaded.
 */
package kr.co.ralnodor.devil.camera;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import bg.devlabs.fullscreenvideoview.FullscreenVideoView;
import bg.devlabs.fullscreenvideoview.listener.OnVideoCompletedListener;
import bg.devlabs.fullscreenvideoview.listener.OnVideoPreparedListener;

import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilBaseActivity;

import org.json.JSONObject;

public class DevilPlayerActivity extends DevilBaseActivity implements WildCardMeta.WildCardConstructorInstanceCallback {

    FullscreenVideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.devil_player_activity);

        videoView = findViewById(R.id.video);

        // The flag belongs to this window, so the display stays on only while the player is
        // showing and nothing needs to clear it on exit.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            String param = getIntent().getStringExtra("param");

            if(param != null) {
                JSONObject payload = new JSONObject(param);
                boolean fullScreen = payload.optBoolean("fullScreen", true);

                if(!fullScreen) {
                    videoView.findViewById(R.id.fullscreen_media_button).setVisibility(View.GONE);
                }

                videoView.videoUrl(payload.optString("url"))
                        .addOnVideoPreparedListener(new OnVideoPreparedListener() {
                            @Override
                            public void onPrepared() {
                                videoView.play();
                            }
                        }).addOnVideoCompletedListener(new OnVideoCompletedListener() {
                            // Nothing happens at the end of playback, and the activity stays open
                            // until closed.
                            @Override
                            public void onFinished() {
                            }
                        });
            }
        } catch (Exception e) {
            // Malformed "param" JSON is only logged, and the close button set above still works.
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onInstanceCustomAction(Context context, WildCardMeta meta, String action, List<String> payload, View v) {
        // Returns false for every custom action.
        return false;
    }
}
