/*
 * Keeps one shared record of the screen's width and height in pixels, plus the status and
 * navigation bar heights, filled from the activity's default display by init and then read through
 * getters. At init the current pair is copied into the original pair, and the portrait and
 * landscape setters rebuild the current pair from it. setScreenHeightView changes only the current
 * height. With isRotationDevice the shorter side is taken as the width, whatever the orientation
 * at init.
 */
package kr.co.ralnodor.devil.extra;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.app.AppCompatActivity;

import kr.co.ralnodor.devil.WildCardUtil;

public class FlexScreen {

    /**
     * Set only by initInstance; the orientation setters read them to rebuild screenWidth and
     * screenHeight.
     */
    int oScreenWidth; // Original screen Width
    int oScreenHeight; // Original screen Height
    int screenWidth; // This value will be swapped by Device Rotation.
    int screenHeight; // This value will be swapped by Device Rotation.
    int statusBarHeight;
    int bottomBarHeight;

    private static FlexScreen instance;
    public static FlexScreen getInstance() {
        if(instance == null)
            instance = new FlexScreen();
        return instance;
    }

    public static void init(AppCompatActivity activity) {
        getInstance().initInstance(activity, false);
    }

    public static void init(AppCompatActivity activity, boolean isRotationDevice) {
        getInstance().initInstance(activity, isRotationDevice);
    }

    /**
     * Must run before the getters are useful, since until then every field holds 0.
     */
    public void initInstance(AppCompatActivity activity, boolean isRotationDevice) {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // Example: a landscape size of 2400 x 1080 with isRotationDevice gives width 1080 and
            // height 2400; without the flag the sizes are kept as reported.
            if(isRotationDevice && (size.x > size.y)) {
                screenWidth = size.y;
                screenHeight = size.x;
            } else {
                screenWidth = size.x;
                screenHeight = size.y;
            }
            oScreenWidth = screenWidth;
            oScreenHeight = screenHeight;
        } else {
            // Following code is for SDK version under 13
            Display display = activity.getWindowManager().getDefaultDisplay();
            // Display.getSize is absent before API 13, so the older width and height getters are
            // used, and no swap for rotation is done in this branch.
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
            oScreenWidth = screenWidth;
            oScreenHeight = screenHeight;
        }

        // Get the height for StatusBar
        int statusBarId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the dimension is not found, in which case the bar height
        // stays 0.
        if( statusBarId > 0 ) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(statusBarId);
            // Add Status Bar height to the screen height if device is Not Tablet
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On API 29 and later, phones get the bar height added to both the current and the
                // original height, e.g. 2200 + 80 = 2280; tablets keep the display height.
                if(!WildCardUtil.isTablet(activity)) {
                    screenHeight += statusBarHeight;
                    oScreenHeight = screenHeight;
                }
            }
        }

        // Get the height for BottomBar
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if( resourceId > 0 ) {
            bottomBarHeight = resources.getDimensionPixelSize(resourceId);
        }
    }

    /**
     * oScreenHeight is left as it is, so setOrientationPortrait later restores the init value. The
     * view must already be laid out, or getHeight returns 0.
     */
    public void setScreenHeightView(View view) {
        screenHeight = view.getHeight();
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    // Get the height for StatusBar
    public int getStatusBarHeight(){
        return statusBarHeight;
    }

    // Get the height for BottomBar
    public int getBottomBarHeight() {
        return bottomBarHeight;
    }

    /**
     * Returns false at or below API 19 and on any exception, and true for fingerprints starting
     * with generic. Otherwise a bar is assumed when there is neither a permanent menu key nor a
     * back key, or when the system flag config_showNavigationBar is true.
     */
    public static boolean hasNavigationBar(Context context) {
        try {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                return false;
            } else {
                if (Build.FINGERPRINT.startsWith("generic")) {
                    return  true;
                }
                boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
                boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

                boolean hasNavigationBar = false;
                if (!hasMenuKey && !hasBackKey) {
                    hasNavigationBar = true;
                }

                Resources resources = context.getResources();
                int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
                if (id > 0 && resources.getBoolean(id)) {
                    hasNavigationBar = true;
                }
                return hasNavigationBar;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Only rotation device
     */
    public int getInstantScreenWidth(AppCompatActivity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Reads the display size at call time instead of the stored fields, and returns its y
        // component.
        return size.y;
    }

    /**
     * Only rotation device
     */
    public void setOrientationPortrait(AppCompatActivity activity) {
        // Restores the values stored at init; the activity argument is not used.
        screenWidth = oScreenWidth;
        screenHeight = oScreenHeight;
    }

    /**
     * Only rotation device
     */

    public void setOrientationLandscape(AppCompatActivity activity) {
        // The width is built from the stored height: tablets add the status and navigation bar
        // heights, and phones subtract the status bar height, e.g. 2280 - 80 = 2200.
        if(WildCardUtil.isTablet(activity)) {
            int id = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            int navH = activity.getResources().getDimensionPixelSize(id);
            // Tablet example: oScreenHeight 1600, a status bar of 50 and a navigation bar of 80
            // give a width of 1730.
            screenWidth = oScreenHeight + statusBarHeight + navH;
        } else
            screenWidth = oScreenHeight - statusBarHeight;
        // The height is the stored width less a fixed 72 pixels, e.g. 1080 - 72 = 1008.
        screenHeight = oScreenWidth - 72;
    }
}
