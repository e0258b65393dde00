package kr.co.ralnodor.template;

import kr.co.ralnodor.devil.core.DevilActivity;

/**
 * The phone screen class for "ap_live_detail"; all behaviour comes from DevilActivity.
 */
public class APLiveViewActivity extends DevilActivity {
}
