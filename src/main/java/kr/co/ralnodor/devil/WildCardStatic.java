package kr.co.ralnodor.devil;

/**
 * Sizes computed once and shared by the views that WildCardConstructor builds.
 */
public class WildCardStatic {
    /**
     * Pixels of one sketch unit. It stays -1 until WildCardConstructor sets it on the first build.
     */
    public static int dp1 = -1;
}
