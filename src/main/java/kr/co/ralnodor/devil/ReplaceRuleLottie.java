/*
 * Builds a Lottie animation layer once, in construct, and leaves applyRule empty, so bound data
 * never changes it. The animation JSON is read from the app assets when local image mode is on and
 * from the lottie url otherwise. Repeat and autoplay follow Y flags in the layer JSON.
 */
package kr.co.ralnodor.devil;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleLottie extends ReplaceRule{

    @Override
    public void construct(Context context, WildCardMeta wildCardMeta, View parentView, WildCardFrameLayout wildCardFrameLayout, JSONObject replaceJsonLayer, int layerIndex, Map<String, Object> layerAnimProperties) {
        super.construct(context, wildCardMeta,parentView, wildCardFrameLayout, replaceJsonLayer, layerIndex,layerAnimProperties);
        try{
            JSONObject frameObject = replaceJsonLayer.optJSONObject("frame");
            float w = (float)frameObject.optDouble("w");
            float h = (float)frameObject.optDouble("h");
            // Only non-negative frame sizes are converted from sketch units to pixels. Negative
            // values pass through as raw layout values, so -1 becomes MATCH_PARENT and -2 becomes
            // WRAP_CONTENT.
            if(w >= 0){
                w = WildCardUtil.convertSketchToPixel(context,w);
            }

            if(h >= 0){
                h = WildCardUtil.convertSketchToPixel(context,h);
            }
            JSONObject lottieJson = replaceJsonLayer.optJSONObject("lottie");
            String lottieUrl = lottieJson.optString("url");
            LottieAnimationView animationView = new LottieAnimationView(context);

            FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams((int) w, (int) h, Gravity.TOP | Gravity.LEFT);

                if(WildCardConstructor.localImageMode){
                    String path = lottieUrl;
                    // Only the file name after the last slash is kept, so a url ending in
                    // a/b/anim.json reads images/anim.json from the assets.
                    String imgName = path.substring(path.lastIndexOf('/') + 1);
                    InputStream is = context.getAssets().open("images/"+imgName);
                    int size = 1024;
                    int ret = 0;
                    byte[] buffer =  new byte[size];
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Copies the asset in 1024-byte chunks until read returns -1 at the end of the
                    // stream, then decodes the bytes as UTF-8.
                    while((ret = is.read(buffer)) > 0){
                        bos.write(buffer,0,ret);
                    }
                    is.close();
                    String str = new String(bos.toByteArray(),"utf-8");
                    animationView.setAnimationFromJson(str);
                }
                else{
                    animationView.setAnimationFromUrl(lottieUrl);
                }

            animationView.setLayoutParams(lparams);
            // Only the exact string Y turns on endless repeat or autoplay; a missing flag leaves
            // them off.
            if("Y".equals(lottieJson.optString("infinite"))){
                animationView.setRepeatCount(ValueAnimator.INFINITE);
            }

            if("Y".equals(lottieJson.optString("autoStart"))){
                //lottie autoStart
                animationView.playAnimation();
            }

            // The view is added last, so an exception above, such as a missing asset, leaves the
            // layer without it.
            wildCardFrameLayout.addView(animationView);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void applyRule(Context context, WildCardMeta wildCardMeta, NativeObject mainNativeObject) {
    }


}
