package kr.co.ralnodor.devil.core;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * A screen activity that forces no orientation: it follows the device, and DevilActivity reads
 * landscape from the display size instead of from the screen's blocks.
 */
public class DevilUnspecifiedActivity extends DevilActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onCreate(savedInstanceState);
    }
}
