/*
 * Turns a project's JSON layout descriptions into Android view trees, then binds data to them. One
 * of the init methods loads a project, from an asset, the console API or a deployed file with a
 * cached fallback, into the per-project instance kept in instanceMap. getBlockJson then picks a
 * block's layout variant by theme, tablet and orientation. constructLayer builds the tree in two
 * passes: constructLayer1 makes one WildCardFrameLayout per layer and records replace rules and
 * triggers in a shared WildCardMeta, and constructLayer2 then links views by name once every view
 * exists. Later, applyRule runs each recorded rule against a data object. Static fields hold the
 * sketch width, the callbacks and the mode flags for every instance.
 */
package kr.co.ralnodor.devil;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.extension.ExtensionConstructor;
import kr.co.ralnodor.devil.extra.FlexScreen;
import kr.co.ralnodor.devil.extra.WildCardTrace;
import kr.co.ralnodor.devil.trigger.Trigger;
import kr.co.ralnodor.devil.view.WildCardEditText;
import kr.co.ralnodor.devil.view.WildCardStrip;
import kr.co.ralnodor.devil.view.WildCardTimer;
import kr.co.ralnodor.lang.Lang;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class WildCardConstructor {
    public static boolean HARDWARE_ACCELERATION=true;


    /**
     * Chooses the tablet layout variants in getBlockJson and supportedOrientationIsLandscape, and
     * is stored as "Y" or "N" in the preferences written by initWithProject.
     */
    public static boolean IS_TABLET=false;

    /**
     * Width of the design canvas in sketch units. updateSketchWidth sets it to the block frame
     * width when that is above 360, and to 360 otherwise. The pixel/sketch conversion and the
     * next-to margin scaling divide by it.
     */
    protected static int SKETCH_WIDTH=360;
    protected final static String STUMP="stump";

    private final static String TAG="WildCardConstructor";

    /**
     * Used for every text layer. When it is null, non-bold text keeps its default typeface, while
     * bold text still goes through setTypeface(null, Typeface.BOLD).
     */
    public static Typeface textFont;
    /**
     * Key into instanceMap for the no-argument getInstance(). Every getInstance(String) call and
     * every init method overwrites it.
     */
    public static String defaultProjectId;
    public static String consoleHost="https://console-api.studio.example";
    public static String deployHost="https://img.studio.example";

    /**
     * Must have a public constructor taking a Context, because constructLayer1 instantiates it by
     * reflection for local images in online mode.
     */
    public static Class imageViewClass;
    /**
     * Loads images and also acts as the HTTP client for both initWithOnLine methods. It must be
     * set before either of those is called or any online local image is built.
     */
    public static ImageLoader networkImageLoader;
    public static CustomActionCallback customActionCallback;
    public static CustomExtension customExtension;


    /**
     * Overwritten from the project's "use_theme" flag by initWithProject. getBlockJson looks at
     * themeCloudJsonMap only while this is true.
     */
    public static boolean useTheme=false;

    /**
     * When true, localImageContent layers decode from the app's assets even in online mode,
     * instead of going through networkImageLoader.
     */
    public static boolean localImageMode=false;

    /**
     * Replaced only when the loaded project JSON has a "default_word_wrap" key, so otherwise the
     * value from an earlier project, or false, persists.
     */
    public static boolean defaultWordWrap=false;

    /**
     * Only stores the id. The instance for it is created lazily by the next getInstance call.
     */
    public static void setDefaultProjectId(String id){
        defaultProjectId=id;
    }
    /**
     * Both values are kept statically and shared by every project instance.
     */
    public static void setOnNetworkImageCall(Class<? extends ImageView> ivClass, ImageLoader imageLoader){
        imageViewClass=ivClass;
        networkImageLoader=imageLoader;
    }

    public static void setOnCustomAction(CustomActionCallback callback){
        customActionCallback=callback;
    }


    public static void setOnCustomExtension(CustomExtension callback){
        customExtension=callback;
    }


    /**
     * constructLayer1 calls getTopmarginPx for every text layer and getTextSizeDip for every text
     * layer that has a textSpec, with no null check. It must be set before any text layer is
     * built.
     */
    public interface TextProcessCallback{
        int getTopmarginPx(Context context, int textSize, boolean isBold);
        float getTextSizeDip(int textSize);
    }
    /**
     * Invoked right after the text view is created and before the textSpec styling is applied, so
     * gravity, color, size and typeface set here are replaced whenever a textSpec exists.
     */
    public interface TextViewCreatedCallback{
        void textCreated(TextView textView, String textName, WildCardMeta meta);
    }

    /**
     * Only the one-argument trans is called in this class, for static text and for the layer name
     * shown when a text layer has no textSpec. When null, text is shown untranslated.
     */
    public interface TextTranslater{
        String trans(String text);
        String trans(String text, String nodeName);
    }

    public interface WildCardAnalytics{
        void onEvent(String ecategory, String action, String opt_label, JSONObject opt_value);
    }



    protected static TextProcessCallback textProcessCallback;
    protected static TextViewCreatedCallback textViewCreatedCallback;
    public static TextTranslater textTranslater;

    public static void setTextProcessCallback(TextProcessCallback callback){
        textProcessCallback=callback;
    }

    public static TextProcessCallback getTextProcessCallback() {
        return textProcessCallback;
    }

    public static void setTextViewCreatedCallback(TextViewCreatedCallback callback){
        textViewCreatedCallback=callback;
    }

    public static void setTextTranslater(TextTranslater callback){
        textTranslater=callback;
    }



    /**
     * Stored per instance, not statically. This class only keeps it and hands it out again.
     */
    public interface TextEditChangeLinstener{
        void textChanged(WildCardMeta meta, EditText editText);
    }

    TextEditChangeLinstener textEditChangeLinstener =null;

    public void setTextEditChangeLinstener(TextEditChangeLinstener textEditChangeLinstener){
        this.textEditChangeLinstener=textEditChangeLinstener;
    }

    public TextEditChangeLinstener getTextEditChangeLinstener(){
        return textEditChangeLinstener;
    }


    WildCardAnalytics wildCardAnalytics;

    public void setWildCardAnalytics(WildCardAnalytics wildCardAnalytics){
        this.wildCardAnalytics=wildCardAnalytics;
    }

    /**
     * One implementation serves both image loading and HTTP. Here onLoad is always called with
     * isLocal true, for local images in online mode and for RULE_TYPE_LOCAL_IMAGE rules, and
     * onHttp(url, response) fetches the project JSON.
     */
    public interface ImageLoader{
        void onLoadWithSize(WildCardMeta meta, ImageView imageView, String urlOrName, boolean isLocal, ReplaceRuleImage.ReplaceRuleImageCallback replaceRuleImageCallback);

        void onLoad(WildCardMeta meta, ImageView imageView, String urlOrName, boolean isLocal);

        void onHttpGet(String url, Map<String, String> header, WildCardHttpResponse httpResponse);
        void onHttpPost(String url, Map<String, String> header, JSONObject jsonObject, WildCardHttpResponse httpResponse);
        void onHttpPost(String url, Map<String, String> header, byte[] jsonString, WildCardHttpResponse httpResponse);
        void onHttpPut(String url, Map<String, String> header, JSONObject jsonObject, WildCardHttpResponse httpResponse);
        void onHttp(String url, String method, Map<String, String> headers, JSONObject jsonObject, WildCardHttpResponse httpResponse);
        void onHttp(String url, WildCardHttpResponse httpResponse);
    }

    /**
     * Set to false by initWithLocal and to true by both initWithOnLine methods. It decides,
     * together with localImageMode, where localImageContent images come from.
     */
    public static boolean onLineMode=false;

    public interface CustomActionCallback{
        void onAction(Context context, WildCardMeta meta, String identifier, List<String> params, View view);
    }



    public interface CustomExtension{
        View onCreate(Context context, WildCardMeta meta, JSONObject jsonObject);
        void onUpdate(Context context, View view, WildCardMeta meta, JSONObject jsonObject, NativeObject correspondData);
    }

    /**
     * One constructor instance per project name. Because HashMap accepts a null key, calling
     * getInstance() before any project id is set registers an instance under null.
     */
    private static Map<String, WildCardConstructor> instanceMap=new HashMap<String, WildCardConstructor>();
    public static WildCardConstructor getInstance(){
        return getInstance(defaultProjectId);
    }
    /**
     * Creates the instance on first use and also makes projectName the default. For example,
     * getInstance("a") followed by getInstance() returns the same "a" instance.
     */
    public static WildCardConstructor getInstance(String projectName){
        if(instanceMap.get(projectName)==null){
            instanceMap.put(projectName, new WildCardConstructor());
        }
        defaultProjectId=projectName;
        return instanceMap.get(projectName);
    }

    //RootCloud
    private JSONObject cloudJsonMap=null;
    /**
     * Keyed by block id, then by theme name. Each theme entry holds the per-device layouts under
     * "tablet_landscape_cloud_json", "tablet_cloud_json", "landscape_cloud_json" and "cloud_json".
     */
    private JSONObject themeCloudJsonMap=null;
    //RootCloudTablet
    private JSONObject tabletCloudJsonMap=null;
    //RootCloudLandscape
    private JSONObject landscapeCloudJsonMap=null;
    private JSONObject tabletLandscapeCloudJsonMap=null;
    //RootScreen
    private JSONObject screenMap=null;

    /**
     * Block metadata keyed by block id, read for "name" and "fit_to_screen". The layouts
     * themselves live in the cloud maps.
     */
    private JSONObject blockMap=null;
    /**
     * Project-level data. getDeclaredCode reads its "declared" object.
     */
    private JSONObject project=null;

    public JSONObject getBlockJson(String id){
        return getBlockJson(id, false);
    }
    /**
     * Tries a theme layout first, then the tablet-landscape, tablet, landscape and base maps, and
     * returns null if none has the id. For example, on a tablet in landscape with the block
     * present only in tabletCloudJsonMap and cloudJsonMap, the tablet layout is returned. The
     * theme is consulted only when useTheme is on and the Jevil variable THEME is set. A theme
     * entry with none of the four layout keys falls through to the non-theme maps.
     */
    public JSONObject getBlockJson(String id, boolean landscape){

        JSONObject themeMap=null;
        if(useTheme){
            String themeName=Jevil.get("THEME");
            if(themeName!=null && themeCloudJsonMap!=null && themeCloudJsonMap.optJSONObject(id)!=null){
                themeMap=themeCloudJsonMap.optJSONObject(id).optJSONObject(themeName);
                if(themeMap!=null){
                    if(IS_TABLET && landscape && themeMap.optJSONObject("tablet_landscape_cloud_json")!=null){
                        themeMap=themeMap.optJSONObject("tablet_landscape_cloud_json");
                    }else if(IS_TABLET && themeMap.optJSONObject("tablet_cloud_json")!=null){
                        themeMap=themeMap.optJSONObject("tablet_cloud_json");
                    }else if(landscape && themeMap.optJSONObject("landscape_cloud_json")!=null){
                        themeMap=themeMap.optJSONObject("landscape_cloud_json");
                    }else if(themeMap.optJSONObject("cloud_json")!=null){
                        themeMap=themeMap.optJSONObject("cloud_json");
                    }else{
                        themeMap=null;
                    }
                }
            }
        }
        if (themeMap != null) {
            return themeMap;
        }
        // The tablet checks come before the plain landscape check, so a tablet gets its portrait
        // tablet layout rather than the phone landscape one. Each map reached here must be
        // non-null, since it is read without a guard.
        if(IS_TABLET && landscape && tabletLandscapeCloudJsonMap.optJSONObject(id)!=null){
            return tabletLandscapeCloudJsonMap.optJSONObject(id);
        }

        if(IS_TABLET && tabletCloudJsonMap.optJSONObject(id)!=null){
            return tabletCloudJsonMap.optJSONObject(id);
        }
        if(landscape && landscapeCloudJsonMap.optJSONObject(id)!=null){
            return landscapeCloudJsonMap.optJSONObject(id);
        }

        if(cloudJsonMap.optJSONObject(id)!=null) {
            return cloudJsonMap.optJSONObject(id);
        }
        return null;
    }

    /**
     * Returns the live base map only. Theme, tablet and landscape variants are not included.
     */
    public JSONObject getAllBlockJson(){
        return cloudJsonMap;
    }

    /**
     * Linear scan in the JSONObject's key order. It returns the first block whose "name" matches,
     * or null when none does.
     */
    public String getBlockIdByName(String name){
        Iterator<String> itr=blockMap.keys();
        while(itr.hasNext()){
            String blockId=itr.next();
            if(blockMap.optJSONObject(blockId).optString("name").equals(name)){
                return blockId;
            }
        }
        return null;
    }

    public String getScreenIdByName(String name){
        Iterator<String> itr=screenMap.keys();
        while(itr.hasNext()){
            String screenId=itr.next();
            if(screenMap.optJSONObject(screenId).optString("name").equals(name)){
                return screenId;
            }
        }
        return null;
    }


    /**
     * The screen must exist in screenMap and have a "list" array, or the chained calls throw
     * NullPointerException.
     */
    public int getBlockLength(String screenId) throws Exception {
        return screenMap.optJSONObject(screenId).optJSONArray("list").length();
    }

    /**
     * Returns the "block_id" of the first list entry, or null for an empty list.
     */
    public String getFirstBlockId(String screenId) throws Exception {
        JSONArray jsonArray=screenMap.optJSONObject(screenId).optJSONArray("list");
        if(jsonArray.length()>0){
            return jsonArray.optJSONObject(0).optString("block_id");
        }else{
            return null;
        }
    }

    public boolean firstBlockFitScreenIfTrue(Context context, String screenId, float factor) throws Exception {
        return firstBlockFitScreenIfTrue(context, screenId, factor, false);
    }

    /**
     * Only the screen's first block is checked. When its metadata has fit_to_screen set, the
     * layout chosen for the given orientation sets SKETCH_WIDTH through updateSketchWidth and is
     * then passed, as the cached object itself, to WildCardUtil.fitToScreen with factor. It
     * returns false for an empty list or a non-fitting first block.
     */
    public boolean firstBlockFitScreenIfTrue(Context context, String screenId, float factor, boolean isorientationlanscape) throws Exception {
        JSONArray jsonArray=screenMap.optJSONObject(screenId).optJSONArray("list");
        if(jsonArray.length()>0){
            String blockId=jsonArray.optJSONObject(0).optString("block_id");
            JSONObject jsonObject = blockMap.optJSONObject(blockId);
            if(jsonObject!=null && jsonObject.optBoolean("fit_to_screen")){
                JSONObject cloudjson=getBlockJson(blockId,isorientationlanscape);
                updateSketchWidth(context, cloudjson);
                WildCardUtil.fitToScreen(cloudjson, factor);
                return true;
            }
        }
        return false;
    }




    /**
     * Returns the same array as getScreenIfList.
     */
    public JSONArray getIfList(String screenId){
        return screenMap.optJSONObject(screenId).optJSONArray("list");
    }

    public JSONObject getHeaderBlock(String screenId, boolean isOrientationLandscape){
        // The null default makes a screen without a header return null instead of looking up a
        // block.
        String headerBlockId = screenMap.optJSONObject(screenId).optString("header_block_id", null);
        return headerBlockId==null?null:getBlockJson(headerBlockId, isOrientationLandscape);
    }

    public JSONObject getFooterBlock(String screenId, boolean isOrientationLandscape){
        String footerBlockId = screenMap.optJSONObject(screenId).optString("footer_block_id", null);
        return footerBlockId==null?null:getBlockJson(footerBlockId, isOrientationLandscape);
    }

    public JSONObject getInsideFooterBlock(String screenId, boolean isOrientationLandscape){
        String insideFooterBlockId = screenMap.optJSONObject(screenId).optString("inside_footer_block_id");
        return insideFooterBlockId==null?null:getBlockJson(insideFooterBlockId, isOrientationLandscape);
    }

    public JSONObject getBlock(String blockId){
        return blockMap.optJSONObject(blockId);
    }

    /**
     * Unlike the other screen accessors, this one tolerates a project that has not been loaded yet
     * and returns null.
     */
    public JSONObject getScreen(String screenId){
        if(screenMap==null){
            return null;
        }
        return screenMap.optJSONObject(screenId);
    }
    /**
     * Returns the first screen, in key order, whose "splash" flag is true, or null when no screen
     * is marked.
     */
    public String getFirstScreenId(){
        String firstId=null;
        Iterator<String> itr=screenMap.keys();
        while(itr.hasNext()){
            String screenId=itr.next();
            if(screenMap.optJSONObject(screenId).optBoolean("splash")){
                firstId=screenId;
                break;
            }
        }
        return firstId;
    }

    /**
     * Searches only the base map's "cloudJson" tree for the block, ignoring theme, tablet and
     * landscape variants. It returns null for an unknown block id.
     */
    public JSONObject getBlockJson(String id, String name) {
        if(cloudJsonMap.optJSONObject(id)!=null){
            JSONObject layerList = cloudJsonMap.optJSONObject(id).optJSONObject("cloudJson");
            return findJsonRoot(layerList, name);
        }else{
            return null;
        }
    }

    /**
     * Joins every declared snippet with a trailing newline, in key order. A project without
     * "declared" makes the key lookup throw.
     */
    public String getDeclaredCode(){
        String code="";
        JSONObject declaredJson=project.optJSONObject("declared");
        Iterator<String> itr = declaredJson.keys();
        while(itr.hasNext()){
            String blockId = itr.next();
            code+=declaredJson.optString(blockId)+"\n";
        }
        return code;
    }

    /**
     * Depth-first pre-order search through nested "layers". The first node whose name matches
     * wins. For example, in a root "A" with layers [B[C], C], the C inside B is returned before
     * the later sibling C.
     */
    public JSONObject findJsonRoot(JSONObject clist, String name) {
        if(clist==null) return null;
        if(clist.optString("name").equals(name)){
            return clist;
        }
        JSONArray nlist=clist.optJSONArray("layers");
        if(nlist!=null){
            for (int i = 0; i < nlist.length(); i++) {
                JSONObject found=findJsonRoot(nlist.optJSONObject(i), name);
                if(found!=null){
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Kept per project instance. It is only stored and returned here.
     */
    private Activity currentActivity;

    public void setCurrentActivity(Activity activity){
        currentActivity=activity;
    }

    public Activity getCurrentActivity(){
        return currentActivity;
    }

    /**
     * Reads assets/json/<projectId>.json and joins its lines without separators before parsing.
     * Any failure is only logged through WildCardTrace, so the caller cannot tell whether the
     * project loaded.
     */
    public void initWithLocal(Context context, String projectId){
        try{
            setDefaultProjectId(projectId);
            WildCardConstructor.onLineMode=false;
            InputStream is=context.getAssets().open("json/"+projectId+".json");
            BufferedReader br=new BufferedReader(new InputStreamReader(is));
            StringBuilder sb=new StringBuilder();
            String line;
            while((line=br.readLine())!=null){
                sb.append(line);
            }
            is.close();
            JSONObject initJsonObject=new JSONObject(sb.toString());
            initWithProject(context, projectId, initJsonObject);
        }catch (Exception e){
            WildCardTrace.e(e);
        }
    }

    /**
     * Writes into getInstance(), which is the instance for projectId only because every caller has
     * just called setDefaultProjectId(projectId). Absent keys leave the matching map null.
     */
    private void initWithProject(Context context, String projectId, JSONObject initJsonObject) throws Exception {
        WildCardConstructor.getInstance().cloudJsonMap=initJsonObject.optJSONObject("cloudJsonMap");
        WildCardConstructor.getInstance().tabletCloudJsonMap=initJsonObject.optJSONObject("tabletCloudJsonMap");
        WildCardConstructor.getInstance().landscapeCloudJsonMap=initJsonObject.optJSONObject("landscapeCloudJsonMap");
        WildCardConstructor.getInstance().tabletLandscapeCloudJsonMap=initJsonObject.optJSONObject("tabletLandscapeCloudJsonMap");
        WildCardConstructor.getInstance().themeCloudJsonMap=initJsonObject.optJSONObject("themeCloudJsonMap");
        WildCardConstructor.getInstance().useTheme=initJsonObject.optBoolean("use_theme");
        WildCardConstructor.getInstance().screenMap=initJsonObject.optJSONObject("screenMap");
        WildCardConstructor.getInstance().blockMap=initJsonObject.optJSONObject("block");
        WildCardConstructor.getInstance().project=initJsonObject.optJSONObject("project");
        // Device and app details are stored under keys suffixed with the project id. The FCM token
        // and access token are copied from other keys of the same "pref" file, defaulting to
        // empty. commit() writes synchronously.
        SharedPreferences pref = context.getSharedPreferences("pref",Context.MODE_PRIVATE);
        String token=pref.getString("FCM", "");

        pref.edit().putString("UDID_"+projectId, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
                .putString("MODEL_"+projectId, Build.MODEL)
                .putString("OS_"+projectId, "Android")
                .putString("OS_VERSION_"+projectId, ""+Build.VERSION.SDK_INT)
                .putString("APP_VERSION_"+projectId, context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName)
                .putString("IS_TABLET_"+projectId, WildCardConstructor.IS_TABLET?"Y":"N")
                .putString("PACKAGE_"+projectId, context.getPackageName())
                .putString("PROJECT_ID_"+projectId, ""+projectId)
                .putString("FCM_"+projectId, token)
                .putString("DEVIL_X_ACCESS_TOKEN_"+projectId, pref.getString("x-access-token_1605234988599",""))
                .putString("MANUFACTURER_"+projectId, Build.MANUFACTURER).commit();
        // Language data is parsed when present. Otherwise Lang.release() runs, so nothing from an
        // earlier project stays loaded.
        if(initJsonObject.has("language")) {
            Lang.parseLanguage(initJsonObject.optJSONObject("language"), initJsonObject.optBoolean("language_collect_prod"));
        }else{
            Lang.release();
        }

        if(initJsonObject.has("default_word_wrap")){
            defaultWordWrap=initJsonObject.optBoolean("default_word_wrap");
        }
    }

    /**
     * Loads from the assets "images/" folder. It returns null when the file is missing or cannot
     * be decoded, after logging through WildCardTrace.
     */
    public static Bitmap getBitmapFromAsset(Context context, String strName)
    {
        AssetManager assetManager = context.getAssets();

        InputStream istr = null;
        Bitmap bitmap = null;
        try {
            istr = assetManager.open("images/"+strName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (Exception e) {
            WildCardTrace.e(e);
        }

        return bitmap;
    }

    public interface InitComplete{
        void onComplete(boolean result);
    }

    /**
     * Asynchronous: the project JSON is fetched through networkImageLoader, which must already be
     * set. A null response reports false. If initWithProject throws, the exception is only printed
     * and onComplete is not called at all.
     */
    public void initWithOnLine(Context context, String projectId, final InitComplete initComplete){
        setDefaultProjectId(projectId);
        WildCardConstructor.onLineMode=true;
        String url = consoleHost+"/api/project/"+projectId;
        networkImageLoader.onHttp(url, new WildCardHttpResponse() {
            @Override
            public void onResponse(JSONObject initJsonObject) {
                try {
                    if(initJsonObject!=null){
                        initWithProject(context, projectId, initJsonObject);
                        initComplete.onComplete(true);
                    }else{
                        initComplete.onComplete(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Writes one file, last.json, in the app's data directory. The name is not keyed by project
     * id, so it holds whichever project was saved last. Context.getDataDir needs API level 24.
     */
    public void saveProject(Context context, JSONObject jsonObject){
        String dataPath=context.getDataDir().getAbsolutePath();
        File f = new File(dataPath+"/last.json");
        FileOutputStream fos = null;
        try {
            if (!f.exists()) {
                f.createNewFile();
            }
            fos = new FileOutputStream(f);
            fos.write(jsonObject.toString().getBytes());
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole file in one read call into a buffer sized by its length and parses it as
     * UTF-8. It returns null when the file is absent or cannot be read or parsed.
     */
    public JSONObject loadProject(Context context) {
        String dataPath=context.getDataDir().getAbsolutePath();
        File f = new File(dataPath+"/last.json");
        try {
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                byte[] buffer = new byte[(int) f.length()];
                fis.read(buffer);
                fis.close();
                return new JSONObject(new String(buffer, "utf-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A successful fetch is written to last.json before it is applied, so a later failed fetch can
     * start from it. If there is neither a response nor a saved copy, the callback gets false.
     */
    public void initWithOnLine(Context context, String projectId, String deployId, final InitComplete initComplete){
        setDefaultProjectId(projectId);
        WildCardConstructor.onLineMode=true;
        String url = deployHost+"/dist/"+projectId+"/"+deployId+"/json/"+projectId+".json";
        networkImageLoader.onHttp(url, new WildCardHttpResponse() {
            @Override
            public void onResponse(JSONObject initJsonObject) {
                try {
                    if(initJsonObject!=null){
                        saveProject(context, initJsonObject);
                        initWithProject(context, projectId, initJsonObject);
                        initComplete.onComplete(true);
                    }else{
                        // fall back to the last saved project
                        JSONObject lastSavedInitJson=loadProject(context);
                        if(lastSavedInitJson!=null){
                            initWithProject(context, projectId, lastSavedInitJson);
                            initComplete.onComplete(true);
                        }else{
                            initComplete.onComplete(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }



    public interface WildCardHttpResponse{
        void onResponse(JSONObject response);
    }

    public JSONObject getProject() {
        return project;
    }

    public static String getDefaultProjectId() {
        return defaultProjectId;
    }

    public JSONArray getScreenIfList(String screenId) {
        return this.screenMap.optJSONObject(screenId).optJSONArray("list");
    }

    public static int convertSketchToPixel(Context context,float size){
        return WildCardUtil.convertSketchToPixel(context, size);
    }

    /**
     * Scales pixels back to sketch units against the screen width, and context is not used. For
     * example, with SKETCH_WIDTH 360 and a 1080 px screen, 540 px becomes 180.
     */
    public static float convertPixcelToSketch(Context context,float size){
        return WildCardConstructor.SKETCH_WIDTH*size/FlexScreen.getInstance().getScreenWidth();
    }

    /**
     * Second pass, run after constructLayer1 has registered every named view in
     * meta.generatedViews, so a rule can point at a node built later in the tree. It resolves
     * hNextTo, hPrevTo and vNextTo chains and attaches strips to their pagers. A rule naming a
     * node that was never built throws RuntimeException. The recursion always passes a null parent
     * view.
     */
    private static void constructLayer2(Context context, ViewGroup parentView, JSONObject clayer, JSONObject parentLayer, WildCardMeta meta, int step, int l) {
        JSONObject extension = clayer.optJSONObject("extension");
        if(clayer.has("hNextTo")) {
            String targetName = clayer.optString("hNextTo");
            String beTargetName = clayer.optString("name");
            View targetView = meta.generatedViews.get(targetName);
            if (targetView == null) {
                throw new RuntimeException(String.format("(Layout Rule)Node name '%s' is not exists.", targetName));
            }
            if (beTargetName == null) {
                throw new RuntimeException(String.format("(Layout Rule)Node name '%s' is not exists.", beTargetName));
            }
            View beTargetView = meta.generatedViews.get(beTargetName);
            int marginSketch = clayer.optInt("hNextToMargin", 0);
            // The margin is converted from dp to px and then scaled by screen width over the
            // sketch width in px. For example, at density 3 with SKETCH_WIDTH 360 the sketch spans
            // 1080 px, so on a 1440 px screen a margin of 10 becomes 30 px × 1.333 = 40. The
            // compound assignment truncates the result back to int.
            int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginSketch, context.getResources().getDisplayMetrics());

            float pixelOfSketch= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WildCardConstructor.SKETCH_WIDTH, context.getResources().getDisplayMetrics());
            float magnification = FlexScreen.getInstance().getScreenWidth() / pixelOfSketch;
            marginPx *= magnification;

            // The target's parent is cast to WildCardFrameLayout. That holds for any non-root
            // layer, because constructLayer1 adds each child wrapper to its parent's wrapper.
            meta.addNextChain(targetView, beTargetView, marginPx, WildCardMeta.NEXT_TYPE_HORIZONTAL);
            WildCardFrameLayout targetWildCardFrameLayout = ((WildCardFrameLayout) targetView.getParent());
            targetWildCardFrameLayout.setMeta(meta);
        }

        if(clayer.has("hPrevTo")) {
            String targetName = clayer.optString("hPrevTo");
            String beTargetName = clayer.optString("name");
            View targetView = meta.generatedViews.get(targetName);
            View beTargetView = meta.generatedViews.get(beTargetName);
            if (targetView == null) {
                throw new RuntimeException(String.format("(Layout Rule)Node name '%s' is not exists.", targetName));
            }
            if (beTargetName == null) {
                throw new RuntimeException(String.format("(Layout Rule)Node name '%s' is not exists.", beTargetName));
            }
            int marginSketch = clayer.optInt("hPrevToMargin", 0);
            int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginSketch, context.getResources().getDisplayMetrics());

            float pixelOfSketch= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WildCardConstructor.SKETCH_WIDTH, context.getResources().getDisplayMetrics());
            float magnification = FlexScreen.getInstance().getScreenWidth() / pixelOfSketch;
            marginPx *= magnification;

            meta.addNextChain(targetView, beTargetView, marginPx, WildCardMeta.NEXT_TYPE_HORIZONTAL_PREV);
            ((WildCardFrameLayout) targetView.getParent()).setMeta(meta);
        }

        if(clayer.has("vNextTo")) {
            String targetName = clayer.optString("vNextTo");
            String beTargetName = clayer.optString("name");
            View targetView = meta.generatedViews.get(targetName);
            View beTargetView = meta.generatedViews.get(beTargetName);
            if (targetView == null) {
                throw new RuntimeException(String.format("(Layout Rule)Node name '%s' is not exists.", targetName));
            }
            if (beTargetName == null) {
                throw new RuntimeException(String.format("(Layout Rule)Node name '%s' is not exists.", beTargetName));
            }
            int marginSketch = clayer.optInt("vNextToMargin", 0);
            int marginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginSketch, context.getResources().getDisplayMetrics());
            float pixelOfSketch= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, WildCardConstructor.SKETCH_WIDTH, context.getResources().getDisplayMetrics());
            float magnification = FlexScreen.getInstance().getScreenWidth() / pixelOfSketch;
            marginPx *= magnification;


            meta.addNextChain(targetView, beTargetView, marginPx, WildCardMeta.NEXT_TYPE_VERTICAL);
            ((WildCardFrameLayout) targetView.getParent()).setMeta(meta);
        }

        String name = clayer.optString("name");
        // The strip layer's wrapper is expected to hold the strip as its first child. The pager is
        // linked only when the first child of the wrapper named by "vp" really is a ViewPager.
        if(clayer.has("strip")){
            JSONObject stripJson=clayer.optJSONObject("strip");
            ViewGroup wrapViewPagerIndicator=(ViewGroup) meta.generatedViews.get(name);
            WildCardStrip wildCardStrip=(WildCardStrip) wrapViewPagerIndicator.getChildAt(0);

            String targetViewPagerName=stripJson.optString("vp");
            ViewGroup targetWrap=((ViewGroup)meta.generatedViews.get(targetViewPagerName));
            View targetViewPager=targetWrap.getChildAt(0);
            if(targetViewPager instanceof ViewPager){
                wildCardStrip.setViewPager((ViewPager) targetViewPager);
            }
        }

        String exceptCondition = null;
        String exceptConditionSurfix=null;
        String exceptConditionPrefix=null;

        String exceptConditionSelected = null;

        // The array template nodes named here are left out of this pass. optString turns a missing
        // name into an empty string, not null.
        if(clayer.has("arrayContent")) {
            JSONObject arrayMap=clayer.optJSONObject("arrayContent");
            exceptCondition = arrayMap.optString("targetNode");
            exceptConditionPrefix = arrayMap.optString("targetNodePrefix");
            exceptConditionSurfix = arrayMap.optString("targetNodeSurfix");
            exceptConditionSelected = arrayMap.optString("targetNodeSelected");
        }

        JSONArray clayers = clayer.optJSONArray("layers");
        for (int i = 0; clayers!=null && i < clayers.length(); i++) {
            JSONObject child = clayers.optJSONObject(i);

            String childName=child.optString("name");
            if(exceptCondition!=null && (childName.equals(exceptCondition) || childName.equals(exceptConditionSurfix) || childName.equals(exceptConditionPrefix) || childName.equals(exceptConditionSelected))){
                continue;
            }

            // Children are walked only when the layer has no extension or its extension is a
            // checkbox or a progress bar. Any other extension owns its subtree. This test must match
            // the one in constructLayer1.
            if(extension==null || ExtensionConstructor.getExtensionType(extension)==ExtensionConstructor.CHECKBOX || ExtensionConstructor.getExtensionType(extension)==ExtensionConstructor.PROGRESS_BAR){
                if(child.optBoolean("ignore", false)){
                    continue;
                }

                // Fixed children are not walked in this pass.
                if(child.has("fix")){
                    // fixed layers are attached by constructLayer1
                    "fadein".equals(child.optJSONObject("fix").optString("showType"));
                }else{
                    constructLayer2(context, null, clayers.optJSONObject(i), clayer, meta, step + 1, i);
                }
            }
        }
    }

    /**
     * Uses the default project's layout for the block, always in its non-landscape variant.
     */
    public static View constructLayer(Context context, ViewGroup rootView, String blockId) {
        return constructLayer(context, rootView, WildCardConstructor.getInstance().getBlockJson(blockId));
    }

    /**
     * For example, a frame width of 414 gives SKETCH_WIDTH 414, while 320 or a missing width gives
     * 360. The sketch status bar height is recomputed on every call.
     */
    public static void updateSketchWidth(Context context, JSONObject blockLayer){
        JSONObject frameBlockLayer = blockLayer.optJSONObject("frame");
        int screenIfSize = frameBlockLayer.optInt("w");
        if(screenIfSize>360) {
            WildCardConstructor.SKETCH_WIDTH = frameBlockLayer.optInt("w");
        }else{
            WildCardConstructor.SKETCH_WIDTH = 360;
        }
        WildCardUtil.SKETCH_STATUS_BAR_HEIGHT=WildCardUtil.convertPixelToSketch(context, FlexScreen.getInstance().getStatusBarHeight());
    }

    public static View constructLayer(Context context, ViewGroup rootView, JSONObject blockLayer){
        return constructLayer(context, rootView, blockLayer, null);
    }

    public static View constructLayer(Context context, ViewGroup parentView, String blockId , WildCardMeta.WildCardConstructorInstanceCallback wildCardConstructorInstanceCallback) {
        return constructLayer(context, parentView, WildCardConstructor.getInstance().getBlockJson(blockId), wildCardConstructorInstanceCallback);
    }

    public static View constructLayer(Context context, ViewGroup parentView, JSONObject blockLayer, WildCardMeta.WildCardConstructorInstanceCallback wildCardConstructorInstanceCallback){
        return constructLayer(context, parentView, blockLayer, null, null, wildCardConstructorInstanceCallback);
    }



    /**
     * Computes the 1-sketch-unit pixel size once, and creates a fresh meta linked into the parent
     * meta's childMetas. It then runs pass one and, if the root built, pass two. The root view is
     * tagged with the meta so that applyRule(Context, View, …) can find the rules later.
     */
    protected static View constructLayer(Context context, ViewGroup parentView, JSONObject rootJson, WildCardMeta parentMeta, String instanceName, WildCardMeta.WildCardConstructorInstanceCallback wildCardConstructorInstanceCallback) {
        if(WildCardStatic.dp1==-1){
            WildCardStatic.dp1=convertSketchToPixel(context, 1);
        }
        View v = null;
        WildCardMeta meta = new WildCardMeta();
        meta.wildCardConstructorInstanceCallback=wildCardConstructorInstanceCallback;
        meta.cloudJson=rootJson;
        meta.parentMeta=parentMeta;
        if(parentMeta!=null){
            if(parentMeta.childMetas==null){
                parentMeta.childMetas=new ArrayList<WildCardMeta>();
            }
            parentMeta.childMetas.add(meta);
        }


        v = constructLayer1(context, parentView, rootJson, null, meta, 0, 0, wildCardConstructorInstanceCallback);
        // A root layer that fails to build is kept as its empty wrapper, so the block still opens;
        // with no children built there is nothing to link.
        boolean built = v != null;
        if (!built) v = meta.generatedViews.get(rootJson.optString("name"));
        meta.rootView=v;
        if (built) constructLayer2(context, parentView, rootJson, null, meta, 0, 0);

        v.setTag(StaticConfig.RidwcMeta, meta);
        return v;
    }

    /**
     * Converts the frame's x, y, w and h from sketch units to pixels. Negative sizes such as
     * WRAP_CONTENT (-2) pass through unchanged.
     */
    public static FrameLayout.LayoutParams getLayoutParam(Context context, JSONObject clayer){
        FrameLayout.LayoutParams cFrameLayout = null;
        JSONObject frameData = clayer.optJSONObject("frame");
        float width = (float)frameData.optDouble("w");
        float height = (float)frameData.optDouble("h");
        float left = (float)frameData.optDouble("x");
        float top = (float)frameData.optDouble("y");
        String name = clayer.optString("name");
        // For text layers without an explicit alignment, the height becomes WRAP_CONTENT
        // either when the text is bottom aligned or when there is no textSpec at all.
        if(clayer.optString("_class").equals("text")){
            if (!frameData.has("alignment") && clayer.optJSONObject("textSpec") != null) {
                JSONObject textSpec=clayer.optJSONObject("textSpec");
                // Both codes default to 1. Alignment 3, 17 and 5 map to LEFT, CENTER_HORIZONTAL
                // and RIGHT, and valignment 0, 1 and 2 map to TOP, CENTER_VERTICAL and BOTTOM. For
                // example, alignment 3 with valignment 2 gives LEFT|BOTTOM, so the height becomes
                // WRAP_CONTENT.
                int valign = textSpec.optInt("valignment",1);
                int align = textSpec.optInt("alignment",1);
                if(align==3){
                    align=Gravity.LEFT;
                }else if(align==17){
                    align=Gravity.CENTER_HORIZONTAL;
                }else if(align==5){
                    align=Gravity.RIGHT;
                }
                if(valign==0){
                    valign=Gravity.TOP;
                }else if(valign==1){
                    valign=Gravity.CENTER_VERTICAL;
                }else if(valign==2){
                    valign=Gravity.BOTTOM;
                }

                int gravity = align|valign;
                if(WildCardMeta.hasGravityBottom(gravity)){
                    height=FrameLayout.LayoutParams.WRAP_CONTENT;
                }
            }else if(!frameData.has("alignment")){
                height=FrameLayout.LayoutParams.WRAP_CONTENT;
            }
            if (frameData.has("alignment")) {
                WildCardMeta.hasGravityBottom(frameData.optInt("alignment"));
            }

        }
        if(width>=0){
            width=WildCardUtil.convertSketchToPixel(context, width);
        }
        if(height>=0){
            height=WildCardUtil.convertSketchToPixel(context, height);
        }
        if(left>=0){
            left=WildCardUtil.convertSketchToPixel(context, left);
        }
        if(top>=0){
            top=WildCardUtil.convertSketchToPixel(context, top);
        }

        // Without an explicit alignment, the view is anchored top-left and placed purely by its
        // left and top margins.
        cFrameLayout = new FrameLayout.LayoutParams((int) width, (int) height, Gravity.TOP|Gravity.LEFT);

        // With an explicit alignment, gravity places the view. The left margin is dropped for
        // right and horizontally centered combinations, and the top margin for vertically centered
        // and bottom ones. For example, BOTTOM|RIGHT gets neither margin and TOP|LEFT gets both.
        // Any value not in the lists keeps both margins.
        if (frameData.has("alignment")) {
            int a = frameData.optInt("alignment");
            cFrameLayout.gravity = a;
            if (a == (Gravity.TOP|Gravity.RIGHT)
                    || a == (Gravity.CENTER_VERTICAL|Gravity.RIGHT)
                    || a == (Gravity.BOTTOM|Gravity.RIGHT)
                    || a == (Gravity.TOP|Gravity.CENTER_HORIZONTAL)
                    || a == Gravity.CENTER
                    || a == (Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL)
                    || a == Gravity.RIGHT
                    || a == Gravity.CENTER_HORIZONTAL) {
            } else {
                cFrameLayout.leftMargin = (int) left;
            }
            if (a == (Gravity.CENTER_VERTICAL|Gravity.LEFT)
                    || a == Gravity.CENTER
                    || a == (Gravity.CENTER_VERTICAL|Gravity.RIGHT)
                    || a == (Gravity.BOTTOM|Gravity.LEFT)
                    || a == (Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL)
                    || a == (Gravity.BOTTOM|Gravity.RIGHT)
                    || a == Gravity.CENTER_VERTICAL
                    || a == Gravity.BOTTOM) {
            } else {
                cFrameLayout.topMargin = (int) top;
            }
        } else {
            cFrameLayout.leftMargin = (int) left;
            cFrameLayout.topMargin = (int) top;
        }
        return cFrameLayout;
    }

    /**
     * First pass. It builds one WildCardFrameLayout for the layer, registers it by name before any
     * step that can fail, records its replace rules and triggers in meta, and recurses into the
     * children. A layer with a duplicate name replaces the earlier entry in generatedViews. Any
     * exception goes to DevilExceptionHandler and returns null for this layer only, while the
     * parent keeps building.
     */
    private static View constructLayer1(Context context, ViewGroup parentView, JSONObject clayer, JSONObject parentLayer, WildCardMeta meta, int step, int l, WildCardMeta.WildCardConstructorInstanceCallback wildCardConstructorInstanceCallback) {
        List<ReplaceRule> replaceRules = meta.replaceRules;
        String type = clayer.optString("_class");
        String name = clayer.optString("name");

        JSONObject trigger = clayer.optJSONObject("trigger");
        JSONObject extension = clayer.optJSONObject("extension");
        JSONObject frameData = clayer.optJSONObject("frame");
        try {
            WildCardFrameLayout w = new WildCardFrameLayout(context);
            meta.generatedViews.put(name, w);
            w.setTag(StaticConfig.RidwcName, clayer.optString("name"));
            FrameLayout.LayoutParams cFrameLayout = getLayoutParam(context, clayer);

            // Only the right and bottom margins come from "margin". Left and top are already set
            // from the frame.
            if(clayer.has("margin")){
                int marginRightPx = 0;
                int marginBottomPx = 0;
                JSONObject margin=clayer.optJSONObject("margin");
                int marginRight = margin.optInt("marginRight", 0);
                marginRightPx = convertSketchToPixel(context, marginRight);
                int marginBottom = margin.optInt("marginBottom", 0);
                marginBottomPx = convertSketchToPixel(context, marginBottom);

                cFrameLayout.rightMargin = marginRightPx;
                cFrameLayout.bottomMargin = marginBottomPx;
            }

            // A fixed-height text layer keeps at least its design height as its minimum.
            if ("text".equals(type)) {
                if (cFrameLayout.height != FrameLayout.LayoutParams.WRAP_CONTENT) {
                    w.setMinimumHeight(cFrameLayout.height);
                }

            }
            if (clayer.optBoolean("match_h")) {
                w.match_parent = true;
            }
            int clWidth = cFrameLayout.width;
            int clHeight = cFrameLayout.height;
            w.setLayoutParams(cFrameLayout);
            // The extension view is placed at the wrapper's origin with the layer's size. A
            // variable-height input also switches the wrapper's own layout params, the same object
            // already set on w, to WRAP_CONTENT. A checkbox is not added here. Renaming the type
            // to "extension" keeps the text branch below from running for this layer.
            if (extension != null) {
                View view = ExtensionConstructor.construct(context, w, clayer, meta);
                if (view != null) {
                    FrameLayout.LayoutParams cFrameLayout2 = getLayoutParam(context, clayer);
                    cFrameLayout2.leftMargin = 0;
                    cFrameLayout2.topMargin = 0;
                    if ("input".equals(extension.optString("type"))
                            && ((WildCardEditText) view).isVariableHeight()) {
                        cFrameLayout2.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                        cFrameLayout.height = FrameLayout.LayoutParams.WRAP_CONTENT;
                    }
                    if(!"checkbox".equals(extension.optString("type"))){
                        w.addView(view, cFrameLayout2);
                        w.setFocusable(true);
                        w.setFocusableInTouchMode(true);
                    }
                    replaceRules.add(new ReplaceRuleExtention(name, w, clayer, null));
                }
                type = "extension";
            }
            if (clayer.has("market")) {
                ReplaceRuleMarket market = new ReplaceRuleMarket();
                market.construct(context, meta, parentView, w, clayer, step, null);
                replaceRules.add(market);
            }

            if (trigger != null) {
                if (trigger.has("nodeImpressed")) {
                    Trigger nodeImpressed = new Trigger(context, meta, "nodeImpressed", name, w, trigger.optJSONArray("nodeImpressed"));
                    meta.addTriggerAction(nodeImpressed);
                    replaceRules.add(new ReplaceRuleImpression(name, w, clayer, null));
                }
                if (trigger.has("nodeClicked")) {
                    Trigger nodeClicked = new Trigger(context, meta, "nodeClicked", name, w, trigger.optJSONArray("nodeClicked"));
                    meta.addTriggerAction(nodeClicked);
                }
            }

            // Accessibility is set up only on clickable layers. Non-clickable wrappers have their
            // touch effect turned off.
            if (clayer.has("clickContent") || clayer.has("clickJavascript")) {
                ReplaceRuleClick replaceRuleClick = new ReplaceRuleClick();
                replaceRuleClick.construct(context, meta, parentView, w, clayer, step, null);
                replaceRules.add(replaceRuleClick);
                if (clayer.has("accessibility")) {
                    ReplaceRuleAccessibility replaceRuleAccessibility = new ReplaceRuleAccessibility();
                    replaceRuleAccessibility.construct(context, meta, parentView, w, clayer, step, null);
                    replaceRules.add(replaceRuleAccessibility);
                }
            } else {
                w.setEffect(false);
            }

            // hiddenCondition wins when both are present. applyRuleCore tells the two apart by
            // checking the layer for hiddenCondition again.
            if (clayer.has("hiddenCondition")) {
                replaceRules.add(new ReplaceRuleHidden(name, w, clayer, clayer.optString("hiddenCondition")));
            } else if (clayer.has("showCondition")) {
                replaceRules.add(new ReplaceRuleHidden(name, w, clayer, clayer.optString("showCondition")));
            }

            if (clayer.has("padding")) {
                JSONObject padding=clayer.optJSONObject("padding");
                int paddingLeft = padding.optInt("paddingLeft", 0);
                int paddingTop = padding.optInt("paddingTop", 0);
                int paddingRight = padding.optInt("paddingRight", 0);
                int paddingBottom = padding.optInt("paddingBottom", 0);
                w.setPadding(convertSketchToPixel(context, paddingLeft), convertSketchToPixel(context, paddingTop), convertSketchToPixel(context, paddingRight), convertSketchToPixel(context, paddingBottom));
            }

            // The root wrapper is added only when a parent view was supplied, and children are
            // added to their parent wrapper here. The shadow below is drawn by the parent, so it
            // applies only when that parent is a WildCardFrameLayout.
            if (parentView != null) {
                parentView.addView(w);
            }
            if (clayer.has("backgroundGradient")) {
                JSONObject backgroundGradient=clayer.optJSONObject("backgroundGradient");
                double fromX = backgroundGradient.optDouble("fromX");
                double fromY = backgroundGradient.optDouble("fromY");
                double toX = backgroundGradient.optDouble("toX");
                double toY = backgroundGradient.optDouble("toY");
                String fromColor = backgroundGradient.optString("fromColor");
                String toColor = backgroundGradient.optString("toColor");
                // Color.parseColor throws on a malformed color string, and that abandons the whole
                // layer through the outer catch.
                w.setGradientColor((float) fromX, (float) fromY, (float) toX, (float) toY, Color.parseColor(fromColor), Color.parseColor(toColor));
            } else if (clayer.has("backgroundColor")) {
                w.setBackgroundColor(Color.parseColor(clayer.optString("backgroundColor")));
            }

            if (clayer.has("shadow") && parentView != null) {
                JSONObject shadow=clayer.optJSONObject("shadow");
                float shadowOffsetX = convertSketchToPixel(context, shadow.optInt("offsetX"));
                float shadowOffsetY = convertSketchToPixel(context, shadow.optInt("offsetY"));
                float shadowBlurRadius = convertSketchToPixel(context, shadow.optInt("blurRadius"));
                int shadowColor = Color.parseColor(shadow.optString("color", "#00000000"));
                if (parentView instanceof WildCardFrameLayout) {
                    int shadowCornerRound = WildCardUtil.convertSketchToPixel(context, clayer.optInt("borderRoundCorner"));
                    ((WildCardFrameLayout) parentView).addShadow(w, shadowBlurRadius, shadowOffsetX, shadowOffsetY, shadowColor, shadowCornerRound);
                }
            }

            if (clayer.has("alpha")) {
                w.setAlpha((float) clayer.optDouble("alpha"));
            }

            // A border needs both keys. The literal string "null" as a color skips the stroke but
            // still allows rounding. With rounding and a background color, the color becomes the
            // rounded fill and the plain background is cleared, so the corners stay visible.
            if (clayer.has("borderColor") && clayer.has("borderWidth")) {
                float borderWidthPixel = convertSketchToPixel(context, clayer.optInt("borderWidth", 1));
                if (!clayer.optString("borderColor").equals("null")) {
                    w.setBorderColor(Color.parseColor(clayer.optString("borderColor")), borderWidthPixel);
                }
                boolean borderRound = clayer.optBoolean("borderRound");
                if (borderRound) {
                    if (clayer.has("borderRoundCorner")) {
                        w.setBorderRoundCorner(convertSketchToPixel(context, clayer.optInt("borderRoundCorner", 1)));
                        if (clayer.has("borderRoundCorners")) {
                            JSONArray borderRoundCorners=clayer.optJSONArray("borderRoundCorners");
                            w.setBorderRoundCorners(
                                    convertSketchToPixel(context, borderRoundCorners.optInt(0, 0)),
                                    convertSketchToPixel(context, borderRoundCorners.optInt(1, 0)),
                                    convertSketchToPixel(context, borderRoundCorners.optInt(2, 0)),
                                    convertSketchToPixel(context, borderRoundCorners.optInt(3, 0)));
                        }
                    }
                    w.setBorderRound(true);
                    if (clayer.has("backgroundColor")) {
                        w.setFillColor(Color.parseColor(clayer.optString("backgroundColor")));
                        w.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }

            if (clayer.has("colorMapping")) {
                ReplaceRuleColor replaceRuleColor = new ReplaceRuleColor();
                replaceRuleColor.construct(context, meta, parentView, w, clayer, step, null);
                replaceRules.add(replaceRuleColor);
            }
            // Rules' construct methods may fill childExcepts. Only its "shouldContinueChild" list
            // is read here, to skip children that the repeat rule handles.
            Map<String, Object> childExcepts = new HashMap<String, Object>();
            List<String> shouldContinueChild = new ArrayList<String>();
            // At most one content kind is built per layer, and the first key found in this order
            // wins: qrcode, imageContent, imageContentResource, video, localImageContent, web,
            // icon, lottie, strip.
            if (clayer.has("qrcode")) {
                ReplaceRuleQrcode replaceRuleQrcode = new ReplaceRuleQrcode();
                replaceRuleQrcode.construct(context, meta, parentView, w, clayer, step, childExcepts);
                replaceRules.add(replaceRuleQrcode);
            } else if (clayer.has("imageContent")) {
                ReplaceRuleImage replaceRuleImage = new ReplaceRuleImage();
                replaceRuleImage.construct(context, meta, parentView, w, clayer, step, childExcepts);
                replaceRules.add(replaceRuleImage);
            } else if (clayer.has("imageContentResource")) {
                ImageView iv=new ImageView(context);
                iv.setAdjustViewBounds(true);
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                replaceRules.add(new ReplaceRuleImageResource(name,iv,clayer, clayer.optString("imageContentResource")));
                iv.setLayoutParams(new FrameLayout.LayoutParams(clWidth, clHeight, Gravity.TOP|Gravity.LEFT));
                w.addView(iv);
            } else if (clayer.has("video")) {
                ReplaceRuleVideo replaceRuleVideo = new ReplaceRuleVideo();
                replaceRuleVideo.construct(context, meta, parentView, w, clayer, step, childExcepts);
                replaceRules.add(replaceRuleVideo);
            } else if (clayer.has("localImageContent")) {
                // Offline, or with localImageMode on, only the file name after the last '/' is
                // looked up under assets/images, so "a/b/logo.png" loads "logo.png". If decoding
                // fails, no image view is added. Online, a reflectively created imageViewClass is
                // filled by networkImageLoader.
                if(WildCardConstructor.onLineMode==false || localImageMode){
                    ImageView iv = new ImageView(context);
                    iv.setAdjustViewBounds(true);
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    String imageNameExt = clayer.optString("localImageContent");
                    Bitmap bitmap=getBitmapFromAsset(context, imageNameExt.substring(imageNameExt.lastIndexOf('/')+1));
                    if(bitmap!=null) {
                        iv.setImageBitmap(bitmap);
                        iv.setLayoutParams(new FrameLayout.LayoutParams(clWidth, clHeight, Gravity.TOP|Gravity.LEFT));
                        w.addView(iv);
                    }
                }else{
                    ImageView iv = (ImageView) WildCardConstructor.imageViewClass.getDeclaredConstructor(Context.class).newInstance(context);
                    iv.setAdjustViewBounds(true);
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    networkImageLoader.onLoad(meta, iv, clayer.optString("localImageContent"), true);
                    iv.setLayoutParams(new FrameLayout.LayoutParams(clWidth, clHeight, Gravity.TOP|Gravity.LEFT));
                    w.addView(iv);
                }
            } else if (clayer.has("web")) {
                ReplaceRuleWeb replaceRuleWeb = new ReplaceRuleWeb();
                replaceRuleWeb.construct(context, meta, parentView, w, clayer, step, null);
                replaceRules.add(replaceRuleWeb);

            } else if (clayer.has("icon")) {
                replaceRules.add(new ReplaceRuleIcon(name, w, clayer, clayer.optString("icon")));
            } else if(clayer.has("lottie")){
                ReplaceRuleLottie replaceRuleLottie = new ReplaceRuleLottie();
                replaceRuleLottie.construct(context, meta, parentView, w, clayer, step, null);
                replaceRules.add(replaceRuleLottie);
            } else if (clayer.has("strip")) {
                WildCardStrip wcs=WildCardConstructorStripMaker.construct(context, clayer, w);
                replaceRules.add(new ReplaceRuleStrip(name, wcs, clayer));
            }
            int textspacerHeight = 0;
            boolean isBold=false;
            int alignment = 1;
            int valignment = 1;
            // Runs only for "text" layers, since an extension has already changed type.
            if ("text".equals(type)) {

                WildCardTextView textView = new WildCardTextView(context);
                if ("Y".equals(clayer.optString("textSelection"))) {
                    textView.setTextIsSelectable(true);
                }
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                    textView.setMinimumHeight(w.getMinimumHeight());
                }
                JSONObject textSpecJson = clayer.optJSONObject("textSpec");

                if(textViewCreatedCallback!=null){
                    textViewCreatedCallback.textCreated(textView, name, meta);
                }
                if (textSpecJson == null) {
                    textView.setGravity(android.view.Gravity.CENTER);
                    textView.setTextColor(Color.BLACK);
                    textView.setTextSize(12);
                    textView.setPadding(0, 0, 0, 0);
                    textView.setText(textTranslater!=null?textTranslater.trans(name):name);
                } else {
                    // The text defaults to the layer name, and U+2028 line separators become
                    // newlines. When textContent is present, the text is left for ReplaceRuleText
                    // to set.
                    String text = textSpecJson.optString("text", name).replaceAll("\u2028", "\n");
                    if (!clayer.has("textContent")) {
                        textView.setText(textTranslater!=null?textTranslater.trans(text):text);
                    }
                    if (textSpecJson.optBoolean("bold")) {
                        textView.setTypeface(WildCardConstructor.textFont, Typeface.BOLD);
                        isBold = true;
                    } else if(WildCardConstructor.textFont!=null){
                        textView.setTypeface(WildCardConstructor.textFont);
                    }
                    if (textSpecJson.optBoolean("stroke")) {
                        textView.setStroke(true);
                    }

                    valignment = textSpecJson.optInt("valignment",1);
                    alignment = textSpecJson.optInt("alignment",1);

                    if(alignment==3){
                        alignment=Gravity.LEFT;
                    }else if(alignment==17){
                        alignment=Gravity.CENTER_HORIZONTAL;
                    }else if(alignment==5){
                        alignment=Gravity.RIGHT;
                    }

                    if(valignment==0){
                        valignment=Gravity.TOP;
                    }else if(valignment==1){
                        valignment=Gravity.CENTER_VERTICAL;
                    }else if(valignment==2){
                        valignment=Gravity.BOTTOM;
                    }

                    textView.setGravity(alignment|valignment);
                    // A textSpec must carry a parsable textColor. An empty or malformed value
                    // makes Color.parseColor throw, and the layer is dropped.
                    textView.setTextColor(Color.parseColor(textSpecJson.optString("textColor")));
                    int textSize=textSpecJson.optInt("textSize");
                    // The value is the name of a Jevil variable. If that variable holds a
                    // non-numeric string, Integer.parseInt throws and the layer is dropped through
                    // the outer catch.
                    if(clayer.has("dynamicTextSize")){
                        String dynamicTextSize = Jevil.get(clayer.getString("dynamicTextSize"));
                        if (dynamicTextSize != null) {
                            textSize = Integer.parseInt(dynamicTextSize);
                        }
                    }
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textProcessCallback.getTextSizeDip(textSize));
                }
                // Read again so that a layer without a textSpec still gets a spacer computed, with
                // textSize 0.
                textSpecJson = clayer.has("textSpec") ? clayer.optJSONObject("textSpec") : new JSONObject();
                int textSize = textSpecJson.optInt("textSize");

                textspacerHeight = textProcessCallback.getTopmarginPx(context, textSize, isBold);
                // vertically centered or bottom aligned text needs no top spacing
                if (WildCardMeta.hasGravityCenterVertical(cFrameLayout.gravity)
                        || WildCardMeta.hasGravityBottom(cFrameLayout.gravity)
                        || WildCardMeta.hasGravityCenterVertical(valignment)
                        || WildCardMeta.hasGravityBottom(valignment)) {
                    textspacerHeight = 0;
                }
                FrameLayout.LayoutParams textviewCFrameLayout;
                // A fixed height loses the spacer above and below. For example, 60 px with a 4 px
                // spacer becomes 52 px. Negative sizes such as WRAP_CONTENT are kept.
                if (clHeight > 0) {
                    textviewCFrameLayout = new FrameLayout.LayoutParams(clWidth, clHeight + -2 * textspacerHeight, Gravity.TOP|Gravity.LEFT);
                } else {
                    textviewCFrameLayout = new FrameLayout.LayoutParams(clWidth, clHeight, Gravity.TOP|Gravity.LEFT);
                }

                if (clWidth > 0) {
                    // Left-aligned static text in a fixed width is given 5 extra pixels of width.
                    if (alignment == Gravity.LEFT) {
                        if(!clayer.has("textContent")){
                            textviewCFrameLayout.width += 5;
                        }
                    }
                }

                // With a zero spacer this is -2, nudging the text up by two pixels.
                textviewCFrameLayout.topMargin = textspacerHeight - 2;

                // The wrapper's horizontal padding moves onto the text view as margins, and the
                // wrapper keeps only its vertical padding. For example, 8 px left padding becomes
                // an 8 px left margin on the text.
                textviewCFrameLayout.leftMargin = w.getPaddingLeft();
                textviewCFrameLayout.rightMargin = w.getPaddingRight();
                w.setPadding(0, w.getPaddingTop(), 0, w.getPaddingBottom());

                if (clWidth > 0) {
                    // Applies only to fixed-width text: a missing, zero or negative "lines" means
                    // 100 lines, with an ellipsis at the end.
                    int lines = textSpecJson.optInt("lines", 100);
                    textView.setMaxLines(lines > 0 ? lines : 100);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                }

                textView.setLayoutParams(textviewCFrameLayout);
                w.addView(textView);

                // max_width is in sketch units with the horizontal padding taken off. For example,
                // 200 with 10 on each side gives 180 sketch units, converted to pixels.
                if(frameData.has("max_width")){
                    int maxWidth = frameData.optInt("max_width");
                    int paddingL = 0;
                    int paddingR = 0;
                    if (clayer.has("padding")) {
                        JSONObject padding=clayer.optJSONObject("padding");
                        paddingL = padding.has("paddingLeft")?padding.optInt("paddingLeft"):0;
                        paddingR = padding.has("paddingRight")?padding.optInt("paddingRight"):0;
                    }
                    textView.setMaxWidth(WildCardUtil.convertSketchToPixel(context, maxWidth-paddingL-paddingR));
                }

                if (clayer.has("textContent")) {
                    ReplaceRuleText replaceRuleText = new ReplaceRuleText();

                    replaceRuleText.construct(context, meta, parentView, w, clayer, step, childExcepts);
                    replaceRules.add(replaceRuleText);
                }
                // The timer starts from the text set above, because the textContent rule has only
                // been registered and not yet applied.
                if (clayer.has("timer")) {
                    WildCardTimer timer = new WildCardTimer(context, meta, textView, clayer, name, w);
                    timer.startTimeFrom(textView.getText().toString());
                }
            }


            w.setFlip(clayer.optBoolean("isFlippedVertical", false), clayer.optBoolean("isFlippedHorizontal", false));


            JSONArray clayers = clayer.optJSONArray("layers");


            // The repeat rule decides which child names it handles itself, and they are skipped in
            // the loop below.
            if (clayer.has("arrayContent")) {
                ReplaceRuleRepeat repeat = new ReplaceRuleRepeat();
                repeat.construct(context, meta, parentView, w, clayer, step, childExcepts);

                if (childExcepts.get("shouldContinueChild") != null) {
                    shouldContinueChild = (List<String>) childExcepts.get("shouldContinueChild");
                }

                replaceRules.add(repeat);
            }

            // Children are built only when the layer has no extension, or has a checkbox or
            // progress bar extension. This must match the test in constructLayer2.
            for (int i = 0; clayers!=null && i < clayers.length(); i++) {
                JSONObject child = clayers.optJSONObject(i);
                if (shouldContinueChild.indexOf(child.optString("name")) >= 0) {
                    continue;
                }

                if(extension==null || ExtensionConstructor.getExtensionType(extension)==ExtensionConstructor.CHECKBOX || ExtensionConstructor.getExtensionType(extension)==ExtensionConstructor.PROGRESS_BAR){
                    if(child.optBoolean("ignore", false)){
                        continue;
                    }
                    if(child.has("fix")){
                        // A fixed child is attached to the current Jevil activity at 0,0 when that
                        // activity is a DevilActivity. Otherwise it is not built at all.
                        Activity activity = JevilInstance.getCurrentInstance().getActivity();
                        if(activity instanceof DevilActivity){
                            ((DevilActivity) activity).addFixedView(child, 0, 0);
                        }
                    }else{
                        constructLayer1(context, w, child, clayer, meta, step + 1, i, wildCardConstructorInstanceCallback);
                    }
                }
            }
            return w;
        }catch (Exception e){
            DevilExceptionHandler.handle(e);
            return null;
        }
    }

    /**
     * Runs the rule's own applyRule, logs it when it takes more than 10 ms, then does the extra
     * work for its type. Rule types not handled below get only the rule's own update.
     */
    public static void applyRuleCore(Context context, WildCardMeta meta, ReplaceRule replaceRule, NativeObject correspondData){
        long start = System.currentTimeMillis();
        String key=replaceRule.replaceJsonKey;
        replaceRule.applyRule(context, meta, correspondData);

        long elapsed = System.currentTimeMillis()-start;
        if(elapsed > 10) {
            Log.i("WildCardConstructor", "replaceRule.applyRule " + replaceRule.getClass() + " - " + elapsed + "ms");
        }

        if(replaceRule.replaceType == ReplaceRule.RULE_TYPE_RESOURCE_IMAGE){
            key = MappingSyntaxInterpreter.interpret(replaceRule.replaceJsonKey, correspondData);
            if(key!=null){
                // For a resource image, the mapped value must be a decimal resource id. A
                // non-numeric value throws NumberFormatException out of this method.
                int resourceId = Integer.parseInt(key);
                ((ImageView)replaceRule.replaceView).setImageResource(resourceId);
            }
        }else  if(replaceRule.replaceType == ReplaceRule.RULE_TYPE_LOCAL_IMAGE){
            key = replaceRule.replaceJsonKey;
            // A local image is reloaded through networkImageLoader, flagged as local.
            networkImageLoader.onLoad(meta, (ImageView)replaceRule.replaceView, key, true);
        }else  if(replaceRule.replaceType == ReplaceRule.RULE_TYPE_ICON){
            ReplaceRuleIcon.update((ReplaceRuleIcon)replaceRule, correspondData);
        }else  if(replaceRule.replaceType == ReplaceRule.RULE_TYPE_HIDDEN){
            // The default passed to ifexpression differs by condition kind: true for
            // hiddenCondition and false for showCondition. The result sets the wrapper to GONE or
            // VISIBLE and propagates that flag to every descendant wrapper.
            if (replaceRule.replaceJsonLayer.has("hiddenCondition")) {
                if (MappingSyntaxInterpreter.ifexpression(replaceRule.replaceJsonKey, correspondData, true)) {
                    replaceRule.replaceView.setVisibility(View.GONE);
                    parentVisible(replaceRule.replaceView, false);

                } else {
                    replaceRule.replaceView.setVisibility(View.VISIBLE);
                    parentVisible(replaceRule.replaceView, true);
                }
            } else {
                if (MappingSyntaxInterpreter.ifexpression(replaceRule.replaceJsonKey, correspondData, false)) {
                    replaceRule.replaceView.setVisibility(View.VISIBLE);
                    parentVisible(replaceRule.replaceView, true);
                } else {
                    replaceRule.replaceView.setVisibility(View.GONE);
                    parentVisible(replaceRule.replaceView, false);
                }
            }
        }else  if(replaceRule.replaceType == ReplaceRule.RULE_TYPE_EXTENSION){
            ExtensionConstructor.update(context, meta, (ReplaceRuleExtention)replaceRule, correspondData);

        }else  if(replaceRule.replaceType == ReplaceRule.RULE_TYPE_STRIP){
            WildCardConstructorStripMaker.update(context, (ReplaceRuleStrip) replaceRule, correspondData);

        }
    }

    /**
     * Stores the data on the meta, runs every rule in registration order, and then fires the
     * root's "applyRuleAll" trigger.
     */
    private static void applyRule(Context context, WildCardMeta meta, NativeObject correspondData) {
        meta.correspondData = correspondData;
        for(ReplaceRule replaceRule:meta.replaceRules){
            applyRuleCore(context, meta, replaceRule, correspondData);
        }
        meta.doAllActionOfTrigger("NODE_NAME_ROOT", "applyRuleAll");
    }

    /**
     * The view must be one returned by constructLayer, because only that root carries the meta tag
     * that holds the rules.
     */
    public static void applyRule(Context context, View v, NativeObject correspondData){
        WildCardMeta meta = (WildCardMeta) v.getTag(StaticConfig.RidwcMeta);
        meta.correspondData = correspondData;
        for(ReplaceRule replaceRule:meta.replaceRules){
            applyRuleCore(context, meta, replaceRule, correspondData);
        }
        meta.doAllActionOfTrigger("NODE_NAME_ROOT", "applyRuleAll");
    }

    /**
     * Recurses only through WildCardFrameLayout children. The children of any other view type are
     * not visited.
     */
    public static void parentVisible(View resultView, boolean visible) {
        if (resultView instanceof WildCardFrameLayout) {
            WildCardFrameLayout w = (WildCardFrameLayout) resultView;
            w.parentVisible = visible;
            for (int i = 0; i < w.getChildCount(); i++) {
                View child = w.getChildAt(i);
                parentVisible(child, visible);
            }
        }
    }

    /**
     * Returns true only for "landscape" when the screen's first block has a variant in the
     * tablet-landscape map on a tablet, or in the landscape map otherwise. Theme layouts are not
     * considered, and an empty list gives false.
     */
    public boolean supportedOrientationIsLandscape(String screenId, String orientation) {
        JSONArray jsonArray=screenMap.optJSONObject(screenId).optJSONArray("list");
        if(jsonArray.length()>0){
            String blockId=jsonArray.optJSONObject(0).optString("block_id");
            if("landscape".equals(orientation)){
                if(IS_TABLET){
                    if(tabletLandscapeCloudJsonMap.has(blockId)){
                        return true;
                    }
                }else{
                    if(landscapeCloudJsonMap.has(blockId)){
                        return true;
                    }
                }
            }else{
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the live map, so changes made by a caller affect later lookups.
     */
    public JSONObject getScreenMap() {
        return screenMap;
    }

}
