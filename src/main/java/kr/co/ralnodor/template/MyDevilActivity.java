/*
 * Subclasses the SDK's DevilActivity without adding or overriding any behavior.
 */
package kr.co.ralnodor.template;

import kr.co.ralnodor.devil.core.DevilActivity;

public class MyDevilActivity extends DevilActivity {
}
