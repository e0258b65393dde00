package kr.co.ralnodor.template;

import kr.co.ralnodor.devil.core.DevilUnspecifiedActivity;

/**
 * The tablet screen class for "ap_live_detail": it forces no orientation.
 */
public class APLiveViewActivityUnspecified extends DevilUnspecifiedActivity {
}
