/*
 * Hosts one screen of a JSON-described app. onCreate reads the screen id and data from the intent,
 * then picks orientation and text sizing. It runs the project's shared script and then the
 * screen's create script, and only after that builds the header, footer and body through
 * WildCardConstructor. Script hooks (onCreated, onResume, onPause, onFinish, onBackPress,
 * onResumeQr) run only when updateHasFunction found their declarations in the screen script. The
 * body, header and footer are torn down and rebuilt in place on tab switches and orientation
 * changes. The WildCardMeta objects kept in thisMetas are paused, resumed and destroyed in step
 * with the activity, and the shared JevilInstance and WildCardConstructor singletons are pointed
 * at this activity on create and resume.
 */
package kr.co.ralnodor.devil.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.DefaultTextSizeChange;
import kr.co.ralnodor.devil.DefaultTextSizeChangeForPhoneLandscape;
import kr.co.ralnodor.devil.DefaultTextSizeChangeForTablet;
import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.ReplaceRule;
import kr.co.ralnodor.devil.ReplaceRuleMarket;
import kr.co.ralnodor.devil.ReplaceRuleVideo;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardEventTracker;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.ble.DevilBle;
import kr.co.ralnodor.devil.camera.DevilRecord;
import kr.co.ralnodor.devil.core.debug.DebugView;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;
import kr.co.ralnodor.devil.core.view.DevilDrawer;
import kr.co.ralnodor.devil.extra.FlexScreen;
import kr.co.ralnodor.devil.gyroscope.DevilGyroscope;
import kr.co.ralnodor.devil.sound.DevilSound;
import kr.co.ralnodor.lang.Lang;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class DevilActivity extends DevilBaseActivity implements WildCardMeta.WildCardConstructorInstanceCallback{

    /**
     * Parent for the main block when it fits without scrolling; constructBlock builds into it, and
     * rebuilds clear it.
     */
    FrameLayout contentView;
    /**
     * Holds the main block, wrapped in a FrameLayout, when the first block is taller than the
     * space left; the fade-in fixed view also listens to its scroll position.
     */
    ScrollView scrollView;
    /**
     * Set only when the screen has a header block, so null means no header; updateMeta refreshes
     * it with the current data.
     */
    public DevilHeader devilHeader;
    DevilFooter devilFooter;
    /**
     * Script context shared by every hook and action of this screen; tab() releases and replaces
     * it, and onDestroy releases it.
     */
    JevilCtx jevil;
    /**
     * Root view of the current screen body; its R.id.wcMeta tag carries the WildCardMeta. Rebuilds
     * set it to null before clearing the containers.
     */
    public WildCardFrameLayout mainWc;
    /**
     * Overlay created by addFixedView; once set, later addFixedView calls do nothing.
     */
    public WildCardFrameLayout fixedView;
    /**
     * Screen data handed to scripts and rule application; replaced from the intent's "data" JSON,
     * and on an orientation change from the script context.
     */
    public NativeObject data = new NativeObject();
    /**
     * These flags are filled only by updateHasFunction and gate the matching call…IfHas methods,
     * so a hook is never called unless the screen script declares it.
     */
    boolean hasOnResume = false;
    boolean hasOnResumeQr = false;
    boolean hasOnPause = false;
    boolean hasOnFinish = false;
    boolean hasOnCreated = false;
    boolean hasOnBackPress = false;
    /**
     * Header height in sketch units including the status bar, or 0 when there is no header; read
     * by fitScreenIf and constructContent.
     */
    float header_sketch_height = 0;
    /**
     * Footer height in sketch units, 0 when there is no footer block.
     */
    float footer_sketch_height = 0;
    /**
     * Read from the screen's "fix_footer" only when a footer block exists; otherwise it keeps its
     * previous value.
     */
    boolean fix_footer = false;

    /**
     * Result of the fit test in fitScreenIf; when true, constructContent builds the body without a
     * scroll view.
     */
    boolean fit_screen;

    /**
     * Footer height in pixels, applied as the scroll view's bottom margin so the last content is
     * not hidden under the footer.
     */
    int footer_height = 0;

    WildCardFrameLayout insideFooter;

    boolean isLandscape = false;

    /**
     * With a fixed footer the window is not resized for the soft keyboard, so the footer stays in
     * place. Otherwise ADJUST_RESIZE shrinks the window and the footer moves up above the
     * keyboard.
     */
    public void updateFooterFix(){
        if(WildCardConstructor.getInstance().getFooterBlock(screenId, isLandscape) != null){
            fix_footer = WildCardConstructor.getInstance().getScreen(screenId).optBoolean("fix_footer", false);
        }

        if(fix_footer) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devil_sdk_activity);
        contentView = (FrameLayout)findViewById(R.id.contentView) ;
        scrollView = (ScrollView)findViewById(R.id.scrollView) ;

        // Registered first so any script or constructor call made during setup refers to this
        // activity.
        WildCardConstructor.getInstance().setCurrentActivity(this);
        JevilInstance.getCurrentInstance().setActivity(this);


        screenId = getIntent().getStringExtra("screen_id");
        DebugView.resetTimeStamp();
        DebugView.timeStamp("onCreate");
        try {
            // Without a "data" extra the empty NativeObject from the field initializer stays in
            // place.
            String dataJson = getIntent().getStringExtra("data");
            if(dataJson != null){
                data = RhinoUtil.toNativeObject(new JSONObject(dataJson));
            }

            // Without a screen id there is nothing to build, so only an alert is shown and no
            // views are created.
            if(screenId == null){
                showAlert("Screen Id is null");

                return;
            }

            // When no block definitions are loaded, or the screen id is unknown, the app restarts
            // from the SDK's first activity instead of building an empty screen.
            if(WildCardConstructor.getInstance().getAllBlockJson() == null){
                toFirstActivity();
                return;
            }

            JSONObject screen = WildCardConstructor.getInstance().getScreen(screenId);
            if(screen == null){
                toFirstActivity();
                return;
            }
            screenName = screen.optString("name");
            projectId = screen.optString("project_id");

            // This subclass does not force an orientation, so landscape is taken from the current
            // display size (for example 1920×1080 gives landscape), and phone-landscape text
            // sizing is used in both cases.
            if(this instanceof DevilUnspecifiedActivity){
                isLandscape = getWindowManager().getDefaultDisplay().getWidth() > getWindowManager().getDefaultDisplay().getHeight();
                updateFlexScreen();
                WildCardConstructor.setTextProcessCallback(new DefaultTextSizeChangeForPhoneLandscape());
            } else {
                // Other screens follow the orientation the screen supports. Landscape locks the
                // orientation and uses phone-landscape text sizing; tablets and phones each get
                // their own sizing.
                if(WildCardConstructor.getInstance().supportedOrientationIsLandscape(screenId, Jevil.get("ORIENTATION"))){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    isLandscape = true;
                    updateFlexScreen();
                    WildCardConstructor.setTextProcessCallback(new DefaultTextSizeChangeForPhoneLandscape());
                } else if(WildCardConstructor.IS_TABLET){
                    WildCardConstructor.setTextProcessCallback(new DefaultTextSizeChangeForTablet());
                } else {
                    WildCardConstructor.setTextProcessCallback(new DefaultTextSizeChange());
                }
            }

            debugViewIf();
            DebugView.timeStamp("debugViewIf");

            // A fresh script context per activity, seeded with the screen data before any script
            // runs.
            jevil = new JevilCtx(this);
            jevil.putData(data);

            // Shared script, embed code and declared code are joined with newlines and run in the
            // same context. The screen's create script runs only from this run's completion
            // callback, so it sees what they define.
            String javascript = WildCardConstructor.getInstance().getProject().optString("common_javascript");
            String declaredCode= WildCardConstructor.getInstance().getDeclaredCode();
            String embedCode = WildCardConstructor.getInstance().getProject().optString("embed_code", null);
            String code = javascript + "\n" + embedCode + "\n" + declaredCode;
            if(code.isEmpty()){
                step_screen_javascript();
            } else {
                // The completion callback continues to step_screen_javascript whether or not the
                // shared code succeeded.
                jevil.code(this, code, data, null, new JevilCtx.CodeComplete() {
                    @Override
                    public void complete(boolean success, String result) {
                        try {
                            DebugView.timeStamp("common_javascript End");
                            step_screen_javascript();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            DebugView.timeStamp("onCreate End");
            // Leftover global callback results are cleared so resume() on this new screen does not
            // treat them as replies meant for it.
            JevilInstance.getGlobalInstance().setCallbackData(null);
            JevilInstance.getGlobalInstance().setCallbackfunction(null);
        } catch (Exception e) {
            // Any setup failure is shown to the user as an alert with the exception message.
            showAlert(e.getMessage());
            e.printStackTrace();
        }
    }





    /**
     * FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing instance of the first activity
     * class, and this one finishes as well.
     */
    public void toFirstActivity(){
        Intent intent = new Intent(this, DevilSdk.get_class());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    /**
     * Resets every hook flag and then sets them by plain substring search of the create script. A
     * hook counts only when written exactly as, for example, "function onResume()"; "function
     * onResume ()" is not detected.
     */
    public void updateHasFunction(){
        JSONObject screen = WildCardConstructor.getInstance().getScreen(screenId);
        hasOnResume = false;
        hasOnFinish = false;
        hasOnCreated = false;
        hasOnResumeQr = false;
        hasOnBackPress = false;
        hasOnPause = false;

        if(!screen.optString("javascript_on_create").isEmpty()){
            String code = screen.optString("javascript_on_create");

            if(code.contains("function onCreated()")){
                hasOnCreated = true;
            }
            if(code.contains("function onResume()")){
                hasOnResume = true;
            }
            if(code.contains("function onPause()")){
                hasOnPause = true;
            }
            if(code.contains("function onResumeQr()")){
                hasOnResumeQr = true;
            }
            if(code.contains("function onFinish()")){
                hasOnFinish = true;
            }
            if(code.contains("function onBackPress()")){
                hasOnBackPress = true;
            }
        }
    }

    /**
     * The header and footer are built before the content because constructHeaderAndFooter ends in
     * fitScreenIf, which sets fit_screen and the heights that constructContent reads. With a
     * create script, both are built only after it completes, so the script can change data first.
     */
    public void step_screen_javascript() throws Exception {

        JSONObject screen = WildCardConstructor.getInstance().getScreen(screenId);
        if(!screen.optString("javascript_on_create").isEmpty()){
            String code = screen.optString("javascript_on_create");
            updateHasFunction();
            jevil.code(this, code, data, null, new JevilCtx.CodeComplete() {
                @Override
                public void complete(boolean success, String result) {
                    try {
                        DebugView.timeStamp("javascript_on_create End");
                        constructHeaderAndFooter();
                        constructContent();
                        DebugView.timeStamp("constructContent End");
                    } catch (Exception e) {
                        e.printStackTrace();
                        DevilExceptionHandler.handle(e);
                    }
                }
            });
        } else {
            constructHeaderAndFooter();
            constructContent();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Keys are copied to an array before the loop so callbacks that change thisMetas
            // cannot break the iteration.
            Object[] keys = thisMetas.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                WildCardMeta meta = (WildCardMeta) keys[i];
                meta.paused();
            }
            // Stops recording and non-music sound, and writes cookies to persistent storage before
            // the screen goes to the background.
            DevilRecord.getInstance().cancel();
            DevilSound.getInstance().stopIfNotMusic();
            CookieManager.getInstance().flush();
            callOnPauseIfHas();
            keys = thisMetas.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                WildCardMeta meta = (WildCardMeta) keys[i];
                meta.paused();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Delivers a pending result from another screen, then calls the script's onResume. Callback
     * data {"ok":true} runs callback({"ok":true}); a callback function name f runs "var a = f()";
     * with neither pending, onResume runs directly. Each meta is then told the screen resumed.
     */
    public void resume(){
        try {
            if (JevilInstance.getGlobalInstance().getCallbackData() != null) {
                jevil.code(this, "callback(" + JevilInstance.getGlobalInstance().getCallbackData().toString() + ")", data, null, new JevilCtx.CodeComplete() {
                    @Override
                    public void complete(boolean success, String result) {
                        try {
                            callOnResumeIfHas();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Cleared right after the call starts so a result is delivered only once.
                JevilInstance.getGlobalInstance().setCallbackData(null);
            } else if (JevilInstance.getGlobalInstance().getCallbackfunction() != null) {
                String func = "var a = " + JevilInstance.getGlobalInstance().getCallbackfunction() + "()";
                jevil.code(this, func, data, null, new JevilCtx.CodeComplete() {
                    @Override
                    public void complete(boolean success, String result) {
                        try {
                            callOnResumeIfHas();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                JevilInstance.getGlobalInstance().setCallbackfunction(null);
            } else {
                callOnResumeIfHas();
            }
            Object[] keys = thisMetas.keySet().toArray();


            for (int i = 0; i < keys.length; i++) {
                WildCardMeta meta = (WildCardMeta) keys[i];
                meta.resumed();
            }
        } catch (Exception e) {
            // The exception handler also receives this activity and its data.
            DevilExceptionHandler.handle(this, data, e);

            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


        try {
            DebugView.timeStamp("onResume Start");

            // A callback whose "to" names another screen makes each resuming activity with a
            // different screenName finish, so screens close one by one until the named one
            // resumes. That screen clears the data, so no callback() runs for it.
            if(JevilInstance.getGlobalInstance().getCallbackData() != null){
                if(JevilInstance.getGlobalInstance().getCallbackData().optString("to", null) != null){
                    if(!JevilInstance.getGlobalInstance().getCallbackData().optString("to").equals(screenName)){
                        finish();
                        return;
                    }
                    JevilInstance.getGlobalInstance().setCallbackData(null);
                }
            }
            // A finish mark closes each resuming activity other than the marked one. The marked
            // activity clears the mark and stays; with no marked activity nothing happens.
            if(JevilInstance.getCurrentInstance().isMarkFinish()){
                if(JevilInstance.getCurrentInstance().getMarkActivity() != null){
                    if(JevilInstance.getCurrentInstance().getMarkActivity() != this){
                        finish();
                        return;
                    } else {
                        JevilInstance.getCurrentInstance().setMarkFinish(false);
                        JevilInstance.getCurrentInstance().setMarkActivity(null);
                    }
                }
            }
            updateFlexScreen();

            // Called for its effect on the shared constructor with this screen's project id,
            // before this activity is registered again as current.
            if(projectId != null) WildCardConstructor.getInstance(projectId);
            WildCardConstructor.getInstance().setCurrentActivity(this);
            // Points the current script instance at this screen's data and context. Once the body
            // is built, the main meta's correspondData replaces the data.
            JevilInstance.getCurrentInstance().setData(data);
            JevilInstance.getCurrentInstance().setJevilCtx(jevil);
            JevilInstance.getCurrentInstance().setActivity(this);
            if(mainWc != null && mainWc.getTag(R.id.wcMeta) != null){
                JevilInstance.getCurrentInstance().setData(((WildCardMeta) mainWc.getTag(R.id.wcMeta)).correspondData);
            }
            resume();
            updateStatusBarAndNavigationBarColorAppearance();
            Lang.flush();
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Bar colors come from the project JSON as Color.parseColor strings, and a malformed value
     * throws here. Passing false to setAppearanceLightStatusBars gives light status-bar icons.
     */
    public void updateStatusBarAndNavigationBarColorAppearance(){
        JSONObject project = WildCardConstructor.getInstance().getProject();
        if(project.has("android_statusbar_color")) {
            getWindow().setStatusBarColor(Color.parseColor(project.optString("android_statusbar_color")));
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                    .setAppearanceLightStatusBars(false);
        }
        if(project.has("android_navigationbar_color")) {
            getWindow().setNavigationBarColor(Color.parseColor(project.optString("android_navigationbar_color")));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the script context, notifies every destroy listener registered with DevilSdk,
        // then stops BLE, gyroscope and drawer state tied to this activity.
        if(jevil != null) jevil.release();
        for (DevilSdk.OnActivityDestory destory : DevilSdk.getCustomActivityDestory()) {
            destory.onDestory(this);
        }

        DevilBle.getInstance().destroy();
        // The finish mark is dropped when it points at this activity so it does not outlive it.
        if(JevilInstance.getCurrentInstance().getMarkActivity() == this){
            JevilInstance.getCurrentInstance().setMarkActivity(null);
        }
        DevilGyroscope.getInstance().stopGyroscope();
        DevilDrawer.destroy(this);
    }

    /**
     * Every finish path (back press, onResume checks, toFirstActivity) passes through here. It
     * runs the script's onFinish, destroys every meta, and reaches super.finish even when those
     * steps throw.
     */
    public void finish(){
        try {
            if(hasOnFinish){
                jevil.code(this, "onFinish()", data, null, new JevilCtx.CodeComplete() {
                    @Override
                    public void complete(boolean success, String result) {

                    }
                });
            }
            Object[] keys = thisMetas.keySet().toArray();
            for (int i = 0; i < keys.length; i++) {
                WildCardMeta meta = (WildCardMeta) keys[i];
                meta.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.finish();
    }

    /**
     * Each call…IfHas method runs its hook only when its flag is set; the completion callbacks do
     * nothing beyond timing stamps.
     */
    public void callOnResumeIfHas() throws Exception{
        if(hasOnResume){
            DebugView.timeStamp("callOnResumeIfHas Start");
            jevil.code(this, "onResume()", data, null, new JevilCtx.CodeComplete() {
                @Override
                public void complete(boolean success, String result) {
                    DebugView.timeStamp("callOnResumeIfHas End");
                }
            });
        }
    }
    public void callOnResumeQrIfHas() throws Exception{
        if(hasOnResumeQr){
            jevil.code(this, "onResumeQr()", data, null, new JevilCtx.CodeComplete() {
                @Override
                public void complete(boolean success, String result) {

                }
            });
        }
    }
    public void callOnPauseIfHas() throws Exception{
        if(hasOnPause){
            jevil.code(this, "onPause()", data, null, new JevilCtx.CodeComplete() {
                @Override
                public void complete(boolean success, String result) {

                }
            });
        }
    }
    /**
     * Catches its own exceptions because it is called from constructBlock and constructScrollView,
     * which do not declare any.
     */
    public void callOnCreatedIfHas() {
        try {
            if(hasOnCreated){
                jevil.code(this, "onCreated()", data, null, new JevilCtx.CodeComplete() {
                    @Override
                    public void complete(boolean success, String result) {

                    }
                });
            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }
    public void constructHeaderAndFooter() throws Exception{
        constructHeaderAndFooter(isLandscape);
    }
    public void constructHeaderAndFooter(boolean isLandscape) throws Exception{

        // Reset first so a screen without a header contributes 0 to the fit calculation.
        header_sketch_height = 0;
        if(WildCardConstructor.getInstance().getHeaderBlock(screenId, isLandscape) != null){
            devilHeader = (DevilHeader) findViewById(R.id.header);
            JSONObject headeBlock = WildCardConstructor.getInstance().getHeaderBlock(screenId, isLandscape);
            WildCardConstructor.updateSketchWidth(getApplicationContext(), headeBlock);
            ((DevilHeader)findViewById(R.id.header)).setHeaderBlock(this, headeBlock, this, data);
            // The header's pixel height plus the status bar height is converted to sketch units.
            header_sketch_height = WildCardConstructor.convertPixcelToSketch(this, ((DevilHeader)findViewById(R.id.header)).getLayoutParams().height + FlexScreen.getInstance().getStatusBarHeight());
        } else {
            // With no header, the content's top margin takes the status-bar offset in portrait and
            // 0 in landscape.
            findViewById(R.id.header).setVisibility(View.GONE);

            LinearLayout.LayoutParams lp = ((LinearLayout.LayoutParams) findViewById(R.id.content).getLayoutParams());
            if(isLandscape){
                lp.topMargin = 0;
            } else {
                lp.topMargin = DevilUtil.getAndroidAdjustY(this);
            }
        }

        footer_sketch_height = 0;
        if(WildCardConstructor.getInstance().getFooterBlock(screenId, isLandscape) != null){
            JSONObject footerBlock = WildCardConstructor.getInstance().getFooterBlock(screenId, isLandscape);
            WildCardConstructor.updateSketchWidth(this.getApplicationContext(), footerBlock);
            updateFooterFix();
            // When the frame's h is -2 the block's "oh" value is used instead; either way 2 is
            // subtracted, so h 60 gives 58 sketch units.
            double f_h = footerBlock.optJSONObject("frame").optDouble("h");

            footer_sketch_height = (float)(f_h == -2 ? footerBlock.optJSONObject("frame").optDouble("oh") : f_h) - 2;

            // The footer height is kept in pixels for the scroll view's bottom margin in
            // constructScrollView.
            footer_height = WildCardUtil.convertSketchToPixel(getApplicationContext(), footer_sketch_height);
            devilFooter = (DevilFooter) findViewById(R.id.footer);
            devilFooter.setVisibility(View.VISIBLE);
            devilFooter.setFooterBlock(this, footerBlock, this, data);
        } else {
            findViewById(R.id.footer).setVisibility(View.GONE);
        }

        // The inside footer is built into its own container and gets rules applied from data. It
        // is not added to thisMetas, so it gets no pause or resume calls.
        if(WildCardConstructor.getInstance().getInsideFooterBlock(screenId, isLandscape) != null){
            JSONObject insideFooterBlock = WildCardConstructor.getInstance().getInsideFooterBlock(screenId, isLandscape);
            WildCardConstructor.updateSketchWidth(this.getApplicationContext(), insideFooterBlock);

            FrameLayout layout = findViewById(R.id.inside_footer);
            insideFooter = (WildCardFrameLayout)  WildCardConstructor.constructLayer(this.getApplicationContext()
                    , layout, insideFooterBlock, this);
            WildCardConstructor.applyRule(this.getApplicationContext(), insideFooter, data);
        }

        // The shadow is only ever turned on here, never hidden again.
        if(WildCardConstructor.getInstance().getScreen(screenId).optBoolean("footer_shadow", false)){
            findViewById(R.id.footer_shadow).setVisibility(View.VISIBLE);
        }
        // Runs last because it needs both heights computed above.
        fitScreenIf();
    }
    /**
     * Computes an offset, in sketch units, from the bare screen height and passes it to
     * firstBlockFitScreenIfTrue. It starts at minus the header and footer heights, so a 70 header
     * and a 58 footer give -128. Portrait adds the status-bar offset when there is no header, and
     * tablets also subtract the navigation bar. Landscape uses the starting value.
     */
    public void fitScreenIf() throws Exception{
        Log.i("DEVILFITSCREEN", "sh " + FlexScreen.getInstance().getScreenHeight());
        Log.i("DEVILFITSCREEN", "sw " + FlexScreen.getInstance().getScreenWidth());
        Log.i("DEVILFITSCREEN", "statusbarheight " + FlexScreen.getInstance().getStatusBarHeight());
        Log.i("DEVILFITSCREEN", "header_sketch_height " + header_sketch_height);
        Log.i("DEVILFITSCREEN", "footer_sketch_height " + footer_sketch_height);
        Log.i("DEVILFITSCREEN", "DevilUtil.getAndroidAdjustY(this) " + DevilUtil.getAndroidAdjustY(this));
        Log.i("DEVILFITSCREEN", "WildCardUtil.SKETCH_STATUS_BAR_HEIGHT " + WildCardUtil.SKETCH_STATUS_BAR_HEIGHT);
        float max_height = - header_sketch_height - footer_sketch_height;
        if(isLandscape == false){
            if (WildCardUtil.isTablet(this)) {
                if(header_sketch_height == 0) max_height += WildCardUtil.convertPixelToSketch(this.getApplicationContext(), -DevilUtil.getAndroidAdjustY(this));
                // Navigation bar height is read from the system dimen resource
                // "navigation_bar_height".
                int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
                int navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
                Log.i("DEVILFITSCREEN", "navigationBarHeight " + navigationBarHeight);
                max_height -= WildCardUtil.convertPixelToSketch(this.getApplicationContext(), navigationBarHeight);
                max_height += 10; // 살짝 여유두기
            } else {
                if(header_sketch_height == 0) {
                    max_height += WildCardUtil.convertPixelToSketch(this.getApplicationContext(), -DevilUtil.getAndroidAdjustY(this));
                    max_height -= WildCardUtil.SKETCH_STATUS_BAR_HEIGHT;
                }
            }
        }

        this.fit_screen = WildCardConstructor.getInstance().firstBlockFitScreenIfTrue(this.getApplicationContext(), screenId, max_height, isLandscape);
    }
    /**
     * Applies the first block's "backgroundColor" to the root view; a missing block or a bad color
     * is printed and ignored.
     */
    public void setRootBackgroundIfHas(String screenId){
        try {
            WildCardConstructor constructor = WildCardConstructor.getInstance();


            String firstBlockId = constructor.getFirstBlockId(screenId);

            JSONObject firstBlock = constructor.getBlockJson(firstBlockId);
            if(firstBlock.has("backgroundColor")){
                findViewById(R.id.root).setBackgroundColor(Color.parseColor(firstBlock.optString("backgroundColor")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void constructContent() throws Exception{
        constructContent(isLandscape);
    }

    public void constructContent(boolean isLandscape) throws Exception{
        // The first block for the current orientation decides the layout; when it is missing,
        // height stays 0 and the plain path is taken.
        JSONObject firstBlock = WildCardConstructor.getInstance().getBlockJson(WildCardConstructor.getInstance().getFirstBlockId(screenId), isLandscape);
        WildCardConstructor.updateSketchWidth(getApplicationContext(), firstBlock);
        int height = 0;
        if(firstBlock != null) {
             height = firstBlock.optJSONObject("frame").optInt("h");
        }
        // A fit screen is built without scrolling. Otherwise a block with h -2, or taller than the
        // sketch height minus the header, scrolls. With a sketch height of 640, a header of 70 and
        // h 700, the check is 700 > 570, so a scroll view is built.
        if(fit_screen){
            constructBlock(WildCardConstructor.getInstance().getFirstBlockId(screenId), isLandscape);
        } else if(height == -2 || height > WildCardUtil.getSketchHeight() - header_sketch_height){
            constructScrollView(WildCardConstructor.getInstance().getFirstBlockId(screenId), isLandscape);
        } else {
            constructBlock(WildCardConstructor.getInstance().getFirstBlockId(screenId), isLandscape);
        }
        setRootBackgroundIfHas(screenId);
    }
    /**
     * Builds the block into contentView and applies rules with data. It then registers the meta
     * with the script context, marks it created, and calls onCreated.
     */
    public void constructBlock(String currentBlockId, boolean isLandscape){
        JSONObject currentBlock = WildCardConstructor.getInstance().getBlockJson(currentBlockId, isLandscape);
        mainWc = (WildCardFrameLayout) WildCardConstructor.constructLayer(getApplicationContext(), contentView, currentBlock, this);
        WildCardConstructor.applyRule(this, mainWc, data);

        WildCardMeta meta = (WildCardMeta) mainWc.getTag(R.id.wcMeta);
        meta.jevil = jevil;
        thisMetas.put(meta, meta);
        meta.created();
        callOnCreatedIfHas();
    }
    /**
     * Builds the block without a parent and wraps it in a WRAP_CONTENT FrameLayout so the scroll
     * view gets a single child. Rules are applied after it joins the view tree, and the footer
     * height becomes the scroll view's bottom margin.
     */
    public void constructScrollView(String currentBlockId, boolean isLandscape){
        JSONObject currentBlock = WildCardConstructor.getInstance().getBlockJson(currentBlockId, isLandscape);
        mainWc = (WildCardFrameLayout) WildCardConstructor.constructLayer(getApplicationContext(), null, currentBlock, this);

        FrameLayout wrapper = new FrameLayout(this);
        wrapper.addView(mainWc);
        wrapper.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT
                , FrameLayout.LayoutParams.WRAP_CONTENT));
        scrollView.addView(wrapper);
        ((FrameLayout.LayoutParams) scrollView.getLayoutParams()).bottomMargin = footer_height;
        WildCardConstructor.applyRule(this, mainWc, data);

        WildCardMeta meta = (WildCardMeta) mainWc.getTag(R.id.wcMeta);
        meta.jevil = jevil;
        thisMetas.put(meta, meta);
        meta.created();
        callOnCreatedIfHas();
    }

    /**
     * Refreshes each built part from the current data: body, fixed overlay, header, footer, inside
     * footer, then the drawer. Parts that were never built are skipped.
     */
    public void updateMeta(){

        if(mainWc != null) ((WildCardMeta) mainWc.getTag(R.id.wcMeta)).update(this);
        if(fixedView != null) ((WildCardMeta) fixedView.getTag(R.id.wcMeta)).update(this);
        if(devilHeader != null) {
            devilHeader.setData(data);
            devilHeader.update();
        }
        if(devilFooter != null) {
            devilFooter.setData(data);
            devilFooter.update();
        }
        updateInsideFooterIf();
        
        DevilDrawer.getInstance();
        DevilDrawer.update(this);
    }

    /**
     * correspondData is swapped in before the rules run so they read the current data.
     */
    public void updateInsideFooterIf(){
        if(insideFooter != null){
            WildCardMeta meta = (WildCardMeta) insideFooter.getTag(R.id.wcMeta);
            meta.correspondData = data;
            WildCardConstructor.applyRule(this.getApplicationContext(), insideFooter, data);
        }
    }

    @Override
    public boolean onInstanceCustomAction(Context context, WildCardMeta meta, String action, List<String> data, View v) {
        try {
            if(action.startsWith("Jevil.script")) {
                String code = data.get(0).replaceAll("'", "");
                // lastClick records the tapped view on the meta before the script runs.
                meta.lastClick = v;
                jevil.code(this, code, this.data, meta, new JevilCtx.CodeComplete() {
                    @Override
                    public void complete(boolean success, String result) {

                    }
                });
                return false;
            } else if(action.startsWith("script")) {
                String code = data.get(0);
                meta.lastClick = v;
                jevil.code(this, code, this.data, meta, new JevilCtx.CodeComplete() {
                    @Override
                    public void complete(boolean success, String result) {

                    }
                });
                return false;
            } else if(action.startsWith("Jevil.")){
                meta.jevil = jevil;
                meta.lastClick = v;
                JevilAction.act(action, data, this, meta);

                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            showAlert(e.getLocalizedMessage());
        }
        return true;
    }

    /**
     * Time of the last back press in milliseconds, used by the double-back-to-finish rule.
     */
    long lastQuitPress = 0;
    @Override
    public void onBackPressed() {
        try {
            if(hasOnBackPress){
                Object data = jevil.code(this, "onBackPress()", this.data, null, new JevilCtx.CodeComplete() {
                    @Override
                    public void complete(boolean success, String result) {
                    }
                });
                boolean hookBackJs = ((Boolean) data).booleanValue();
                if(!hookBackJs) {
                    handleNativeBackPressed();
                }
            } else {
                handleNativeBackPressed();

            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Order of handling: a registered onBackPressCallback that returns true consumes the press;
     * otherwise an open drawer is closed; otherwise double-back screens need a second press within
     * 1000 ms; otherwise the activity finishes. Presses at 0 and 800 ms finish, while a press at
     * 1500 ms shows the prompt again.
     */
    public void handleNativeBackPressed(){
        if(onBackPressCallback == null || onBackPressCallback.onBackPress() == false){
            if(DevilDrawer.getInstance().isOpen()){
                DevilDrawer.menuClose();
            } else if(WildCardConstructor.getInstance().getScreen(screenId) != null
                    && WildCardConstructor.getInstance().getScreen(screenId).optBoolean("double_back_to_finish")){
                if(System.currentTimeMillis() - lastQuitPress > 1000){
                    Toast.makeText(this, Lang.trans("뒤로가기 버튼을 한번 더 누르시면 종료됩니다"), Toast.LENGTH_SHORT).show();
                    lastQuitPress  = System.currentTimeMillis();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    public void debugViewIf(){
        // accept becomes true when this device's UDID appears in the project's
        // "debug_view_udid_list".
        JSONArray array = WildCardConstructor.getInstance().getProject().optJSONArray("debug_view_udid_list");
        String udid = Jevil.get("UDID");
        boolean accept = false;
        for(int i = 0 ; array != null && i < array.length(); i++){
            JSONObject obj = array.optJSONObject(i);
            if(udid.equals(obj.optString("udid"))){
                accept = true;
            }
        }

        // The debug overlay is considered only in a debug build or when the default project id
        // differs from the fixed one. It is then built for one specific package, a listed UDID, a
        // set DEBUG value, or a debug build.
        if(DevilSdk.isDebug() || !WildCardConstructor.getDefaultProjectId().equals("1605234988599")){
            if(getApplicationContext().getPackageName().equals("kr.co.ralnodor.cloudjsonviewer")){
                DebugView.construct(this);
            } else if (accept) {
                DebugView.construct(this);
            } else if(Jevil.get("DEBUG") != null){
                DebugView.construct(this);
            } else if(DevilSdk.isDebug()){
                DebugView.construct(this);
            }
        }


    }

    /**
     * Switches this activity to another screen in place instead of starting a new one. It clears
     * metas, replaces the script context, re-reads data from the original intent extra and reruns
     * the shared scripts, then continues in step_screen_javascript_tab and reports the screen to
     * the event tracker.
     */
    public void tab(String screenId) throws Exception{
        this.screenId = screenId;
        thisMetas.clear();
        this.screenName = WildCardConstructor.getInstance().getScreen(screenId).optString("name");

        // The old context is released before it is replaced so its state is not carried into the
        // new screen.
        jevil.release();
        this.jevil = new JevilCtx(this);
        String dataJson = getIntent().getStringExtra("data");
        if(dataJson != null){
            this.data = RhinoUtil.toNativeObject(new JSONObject(dataJson));
        } else {
            data = new NativeObject();
        }

        String javascript = WildCardConstructor.getInstance().getProject().optString("common_javascript");
        String declaredCode= WildCardConstructor.getInstance().getDeclaredCode();
        String code = javascript + "\n" + (WildCardConstructor.getInstance().getProject().optString("embed_code", "")) + "\n" + declaredCode;
        if(code.isEmpty()){
            step_screen_javascript_tab();
        } else {
            jevil.code(this, code, data, null, new JevilCtx.CodeComplete() {
                @Override
                public void complete(boolean success, String result) {
                    try {
                        step_screen_javascript_tab();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        updateHasFunction();

        WildCardEventTracker.getInstance().onScreen(projectId, screenId, screenName);
    }

    /**
     * The header and footer are not rebuilt on a tab switch, so fitScreenIf runs with the existing
     * heights. The footer and inside footer get the new data, the old body is removed, and the new
     * content is built. resume() then delivers pending callbacks and onResume.
     */
    public void step_screen_javascript_tab() throws Exception{
        fitScreenIf();
        JSONObject screen = WildCardConstructor.getInstance().getScreen(screenId);

        updateFooterFix();

        if(!screen.optString("javascript_on_create").isEmpty()) {
                String code = screen.optString("javascript_on_create");
                updateHasFunction();
                jevil.code(this, code, data, null, new JevilCtx.CodeComplete() {
                    @Override
                    public void complete(boolean success, String result) {
                        try {
                            if(devilFooter != null) {
                                devilFooter.setData(data);
                                devilFooter.update();
                            }
                            updateInsideFooterIf();

                            if(mainWc != null){
                                // mainWc is cleared together with both containers, so the body is
                                // rebuilt from scratch rather than updated.
                                mainWc = null;
                                contentView.removeAllViews();
                                scrollView.removeAllViews();
                            }
                            constructContent();
                            resume();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        } else {
            if(mainWc != null){
                mainWc = null;
                contentView.removeAllViews();
                scrollView.removeAllViews();
            }
            constructContent();
            resume();
            if(devilFooter != null) {
                devilFooter.setData(data);
                devilFooter.update();
            }
            updateInsideFooterIf();
        }
    }


    public Map<WildCardMeta, WildCardMeta> getThisMetas() {
        return thisMetas;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getScreenId() {
        return screenId;
    }

    public String getProjectId() {
        return projectId;
    }

    public DevilFooter getDevilFooter() {
        return devilFooter;
    }

    public JevilCtx getJevil() {
        return jevil;
    }

    public WildCardFrameLayout getMainWc() {
        return mainWc;
    }

    /**
     * Used as a set keyed by the meta itself; cleared on tab switches and orientation rebuilds.
     */
    Map<WildCardMeta, WildCardMeta> thisMetas = new HashMap<>();

    /**
     * Tells FlexScreen the orientation, then updates the sketch width from the first block for
     * that orientation. Errors go to the exception handler.
     */
    public void updateFlexScreen(){
        try {
            if(isLandscape == true){
                FlexScreen.getInstance().setOrientationLandscape(this);
            } else {
                FlexScreen.getInstance().setOrientationPortrait(this);
            }
            JSONObject block = WildCardConstructor.getInstance().getBlockJson(WildCardConstructor.getInstance().getFirstBlockId(screenId), isLandscape);
            WildCardConstructor.updateSketchWidth(this.getApplicationContext(), block);
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }
    /**
     * When true, an orientation change still updates isLandscape but keeps the current views.
     */
    boolean preventReconstructWhenConfigurationChanged = false;
    public void setPreventReconstructWhenConfigurationChanged(boolean preventReconstructWhenConfigurationChanged) {
        this.preventReconstructWhenConfigurationChanged = preventReconstructWhenConfigurationChanged;
    }

    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(requestedOrientation);
        Log.i("DEVIL_setRequestedOrientation", requestedOrientation + " " + isLandscape);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Only an actual flip rebuilds. Data is taken back from the script context first so
            // changes made by scripts survive the rebuild.
            boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            if(isLandscape != this.isLandscape){
                this.isLandscape = isLandscape;

                if(!preventReconstructWhenConfigurationChanged){
                    data = jevil.getData();
                    reconstructOnOrientation(this.isLandscape);
                }
            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }
    /**
     * Toggles the requested orientation and rebuilds at once. isLandscape is set before the system
     * reports the change, so onConfigurationChanged sees no difference and does not rebuild a
     * second time.
     */
    public void changeScreenOrientation() {
        int currentOrientation = getResources().getConfiguration().orientation;
        boolean isLandscape = true;
        if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isLandscape = false;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            isLandscape = true;
        }
        this.isLandscape = isLandscape;
        reconstructOnOrientation(isLandscape);
    }
    public void reconstructOnOrientation(boolean isLandscape) {
        try {
            // The old meta is captured before teardown so its rules can hand state to the rebuilt
            // views below.
            WildCardMeta oldMeta = (WildCardMeta) mainWc.getTag(R.id.wcMeta);

            updateFlexScreen();

            if(devilFooter != null) {
                devilFooter.setData(data);
                devilFooter.update();
            }
            updateInsideFooterIf();

            if(mainWc != null){
                mainWc = null;
                if(devilHeader != null) devilHeader.removeAllViews();
                if(devilFooter != null) devilFooter.removeAllViews();
                if(insideFooter != null) ((FrameLayout)findViewById(R.id.inside_footer)).removeAllViews();
                contentView.removeAllViews();
                scrollView.removeAllViews();
            }

            // The metas of the old views are dropped before the new header, footer and content
            // register their own.
            thisMetas.clear();
            constructHeaderAndFooter(isLandscape);
            constructContent(isLandscape);
            resume();

            // carry market and video state over from the views built before the rotation
            for (ReplaceRule replaceRule : ((WildCardMeta) mainWc.getTag(R.id.wcMeta)).replaceRules) {
                if (replaceRule instanceof ReplaceRuleMarket || replaceRule instanceof ReplaceRuleVideo) {
                    for (ReplaceRule oldReplaceRule : oldMeta.replaceRules) {
                        // State moves only between rules of the same class with the same nodeName.
                        if (replaceRule.getClass().equals(oldReplaceRule.getClass())
                                && replaceRule.nodeName.equals(oldReplaceRule.nodeName)) {
                            replaceRule.migration(getApplicationContext(), oldReplaceRule);
                        }
                    }
                }
            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    public boolean isLandscape() {
        return isLandscape;
    }

    /**
     * Places one overlay, offset by fix_x and fix_y as margins. Its container's top margin follows
     * the same portrait/landscape rule as content without a header.
     */
    public void addFixedView(JSONObject fixBlock, int fix_x, int fix_y){
        if(fixedView != null) return;
        String showType = fixBlock.optJSONObject("fix").optString("showType");
        FrameLayout fixContainer = findViewById(R.id.devil_fix_layer);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)fixContainer.getLayoutParams();
        if(isLandscape){
            lp.topMargin = 0;
        } else {
            lp.topMargin = DevilUtil.getAndroidAdjustY(this);
        }

        fixedView = (WildCardFrameLayout)  WildCardConstructor.constructLayer(getApplicationContext(), fixContainer, fixBlock, this);
        WildCardConstructor.applyRule(this, fixedView, data);

        FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams)fixedView.getLayoutParams();
        lp2.leftMargin = fix_x;
        lp2.topMargin = fix_y;
        // For "fadein" the overlay starts invisible and its alpha follows the scroll position.
        if("fadein".equals(showType)){
            fixedView.setAlpha(0.0f);

            scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    try {
                        // Alpha reaches 1 after scrolling a quarter of the screen height. With a
                        // 2000 px screen, 250 px gives 0.5, and 500 px or more gives 1.
                        float progress = scrollView.getScrollY() / (FlexScreen.getInstance().getScreenHeight() / 4.0f);

                        if(progress > 1.0f) progress = 1.0f;
                        DevilActivity.this.fixedView.setAlpha(progress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
