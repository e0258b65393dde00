// Stand-in for the Kakao SDK's KakaoSdk (library not served here): keeps the app key; sign-in refuses to run before it is set.
package com.kakao.sdk.common;

import android.content.Context;

public class KakaoSdk {
    private static String appKey;

    public static void init(Context context, String appKey) {
        KakaoSdk.appKey = appKey;
    }

    /** Null until init has run. */
    public static String getAppKey() {
        return appKey;
    }
}
