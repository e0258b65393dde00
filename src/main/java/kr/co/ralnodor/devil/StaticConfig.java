package kr.co.ralnodor.devil;

/**
 * Tag keys of the views. Each equals its R id, so a tag set under one is read back through the
 * other.
 */
public class StaticConfig {
    public static final int RidwcMeta = R.id.wcMeta;
    public static final int RidwcName = R.id.wcName;
    public static final int RidwcVpPosition = R.id.wcVpPosition;
    public static final int RidwcCorrespondingData = R.id.wcCorrespondingData;
}
