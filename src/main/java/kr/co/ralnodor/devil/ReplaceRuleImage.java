/*
 * Builds the image layer of a card and fills it from bound data. construct creates the main image
 * view, and a second flip view when the layer has flipImageContent, each through createImageView,
 * which also applies corner rounding and scale type from the layer JSON. applyRule resolves each
 * view's source through updateImageView, which takes a local file, gallery or network path, and
 * stores the returned source in currentUrl or flipUrl. Background decodes check those fields
 * through urlOf before setting a bitmap, so a result for a source that has since been replaced is
 * dropped. When a flip view exists, a flip animation cycles between the two views.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.jsibbold.zoomage.ZoomageView;

import java.io.File;
import java.util.Map;

import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.ani.DevilFlipAnimation;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleImage extends ReplaceRule {
    public static final String TAG = "DEVIL_RULE_IMAGE";

    /**
     * Source last returned by updateImageView for replaceView; null before the first applyRule or
     * when the source resolved to null. Pending decodes compare against it to drop stale bitmaps.
     */
    String currentUrl = null;

    /**
     * Second image stacked over replaceView for flip cycling; stays null unless the layer JSON has
     * flipImageContent.
     */
    ImageView flipImageView;

    /** Source last returned for the flip image, kept as currentUrl is for the main image. */
    String flipUrl = null;

    /**
     * Picks the source field that belongs to a view: the flip view reads flipUrl and any other
     * view reads currentUrl. Posted decode callbacks call it to see whether their source is still
     * current.
     */
    String urlOf(View imageView) {
        return imageView == flipImageView ? flipUrl : currentUrl;
    }

    /**
     * Creates an image view that fills wildCardFrameLayout, adds it as a child and returns it. It
     * reads the replaceJsonLayer field, so construct calls it only after super.construct. Zoomable
     * views are ZoomageView and get no corner shaping; the others are ShapeableImageView, rounded
     * either per corner or uniformly.
     */
    public ImageView createImageView(Context context, WildCardFrameLayout wildCardFrameLayout, boolean isZoomable){
        float[] cornerRadius = wildCardFrameLayout.getCornerPathRadius();
        // ShapeableImageView is built from this wrapper with the Material Components theme; the
        // zoomable view uses the plain context.
        Context contextForStyle = new ContextThemeWrapper(context, R.style.Theme_MaterialComponents);
        ImageView imageView;
        if(isZoomable){
            ZoomageView zoomageView = new ZoomageView(context);
            zoomageView.setClickable(false); // 자식이 클릭 이벤트를 받아서 처리할 수 있도록 false 처리
            imageView = zoomageView;
        }
        else {
            imageView = new ShapeableImageView(contextForStyle);
            // Per-corner rounding uses radius indices 0, 2, 4 and 6 for top-left, top-right,
            // bottom-right and bottom-left. Only index 0 is checked against half the height, in
            // integer division, so a height of 101 gives 50.
            if(cornerRadius != null && cornerRadius[0] <= wildCardFrameLayout.getLayoutParams().height / 2){
                ((ShapeableImageView)imageView).setShapeAppearanceModel(
                        ((ShapeableImageView)imageView).getShapeAppearanceModel()
                                .toBuilder()
                                .setTopLeftCorner(CornerFamily.ROUNDED,cornerRadius[0])
                                .setTopRightCorner(CornerFamily.ROUNDED,cornerRadius[2])
                                .setBottomLeftCorner(CornerFamily.ROUNDED,cornerRadius[6])
                                .setBottomRightCorner(CornerFamily.ROUNDED,cornerRadius[4])
                                .build()
                );
            }
            else if(wildCardFrameLayout.getBorderRoundCorner() > 0){
                // The radius is reduced only when it exceeds both half the height and half the
                // width. With height 100 and width 300, a radius of 80 stays 80 (over 50 but under
                // 150), while a radius of 200 becomes 50.
                float borderRoundCorner = wildCardFrameLayout.getBorderRoundCorner();
                // height의 절반보다 크면 높이의 절반값으로 설정
                if(borderRoundCorner > (wildCardFrameLayout.getLayoutParams().height / 2) &&
                        borderRoundCorner > (wildCardFrameLayout.getLayoutParams().width / 2)){
                    borderRoundCorner = wildCardFrameLayout.getLayoutParams().height / 2;
                }
                ((ShapeableImageView)imageView).setShapeAppearanceModel(
                        ((ShapeableImageView)imageView).getShapeAppearanceModel()
                                .toBuilder()
                                .setAllCorners(CornerFamily.ROUNDED, borderRoundCorner)
                                .build()
                );
            }
        }

        imageView.setAdjustViewBounds(true);
        FrameLayout.LayoutParams imageViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.TOP | Gravity.LEFT);
        imageView.setLayoutParams(imageViewLayoutParams);
        // The flip view is created after the main view, so it is the later child and draws above
        // it.
        wildCardFrameLayout.addView(imageView);

        // center_inside maps to FIT_CENTER. Any other or missing scaleType crops, and wrap_height
        // also sizes the view from the layer frame.
        if(replaceJsonLayer.has("scaleType") && replaceJsonLayer.optString("scaleType").equals("center_inside")){
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        else if("wrap_height".equals(replaceJsonLayer.optString("scaleType"))){
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            FrameLayout.LayoutParams lparams = (FrameLayout.LayoutParams)imageView.getLayoutParams();
            // Width comes from frame w and height from frame oh, both converted from sketch units
            // to pixels; the wrap_height path of updateImageView may later replace the height
            // using the image's aspect ratio.
            int height = WildCardUtil.convertSketchToPixel(context,replaceJsonLayer.optJSONObject("frame").optInt("oh"));
            imageViewLayoutParams.width = WildCardUtil.convertSketchToPixel(context,replaceJsonLayer.optJSONObject("frame").optInt("w"));
            imageViewLayoutParams.height = height;
            imageView.setLayoutParams(imageViewLayoutParams);
        }
        else{
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        return imageView;
    }

    @Override
    public void construct(Context context, WildCardMeta wildCardMeta, View parentView, WildCardFrameLayout wildCardFrameLayout, JSONObject replaceJsonLayer, int layerIndex, Map<String, Object> layerAnimProperties) {
        super.construct(context, wildCardMeta,parentView, wildCardFrameLayout, replaceJsonLayer, layerIndex,layerAnimProperties);
        // IMAGE
        try{
            // zoomable is false when absent. Any exception here is printed and swallowed, which
            // leaves replaceView or flipImageView unset.
            replaceView = createImageView(context, wildCardFrameLayout, replaceJsonLayer.optBoolean("zoomable"));

            // flipImageContent is exist
            if(replaceJsonLayer.has("flipImageContent")){
                flipImageView = createImageView(context, wildCardFrameLayout, replaceJsonLayer.optBoolean("zoomable"));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public String updateImageView(View imageView, String replaceJsonKey, Context context, WildCardMeta wildCardMeta, NativeObject mainNativeObject){
        String imgSrc;

        // 이미지URL 없을 때 스텀프 처리
        if(replaceJsonKey.equals("") && JevilUtil.has(mainNativeObject,"stump")){
            imgSrc = JevilUtil.getString(mainNativeObject,"stump");
        }
        else{
            imgSrc = MappingSyntaxInterpreter.interpret(replaceJsonKey,mainNativeObject);
        }

        if(imgSrc == null){
            ((ImageView)imageView).setImageBitmap(null);
            return null;
        }
        else if(imgSrc.startsWith("/")) {
            String url = imgSrc;
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Bitmap selectedBitmap;

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // This first pass reads only the dimensions, so the decode returns no
                        // pixels and its result is overwritten below.
                        options.inJustDecodeBounds = true;
                        selectedBitmap = BitmapFactory.decodeFile(url, options);

                        //width 값을 가져와서
                        if (options.outWidth > 1024) {
                            //  적당히 sampleSize를 정해주고
                            options.inSampleSize = options.outWidth / 1024;
                            // The sample size is the integer quotient of the width by 1024: a file
                            // 3000 pixels wide gives 2 and decodes at about half size, while
                            // widths up to 1024 decode at full size with 1.
                            options.inJustDecodeBounds = false;
                            //  메모리에 올린다.
                            selectedBitmap = BitmapFactory.decodeFile(url, options);
                        }
                        else {
                            options.inSampleSize = 1;
                            options.inJustDecodeBounds = false;
                            selectedBitmap = BitmapFactory.decodeFile(url, options);
                        }
                        String thisUrl = url;
                        Bitmap fsb = selectedBitmap;
                        // The bitmap is set only if the view's current source still equals this
                        // path when the post runs.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // load temp item is already changed
                                if(thisUrl != null && thisUrl.equals(urlOf(imageView))){
                                    ((ImageView)imageView).setImageBitmap(fsb);
                                }
                            }
                        });


                    } catch (Exception e) {
                        // Decode failures go to the shared exception handler, and the view keeps
                        // whatever bitmap it had.
                        DevilExceptionHandler.handle(e);
                    }
                }
            }).start();
            // Returns before the decode finishes, without setting the wcVpPosition tag that
            // network sources get.
            return imgSrc;
        }
        else if(imgSrc.startsWith("gallery://")){
            // A gallery source equal to the one already stored is not decoded again. A new one
            // first clears the old bitmap so it is not shown while the new file loads.
            if(!imgSrc.equals(urlOf(imageView))){
                ((ImageView)imageView).setImageBitmap(null);

                String url = imgSrc;
                new Thread(new Runnable() {
                    public void run() {
                        String imgFilePath = url.replace("gallery://", "");
                        File imgFile = new File(imgFilePath);
                        if(imgFile.exists()){
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A sample size of 4 decodes at a quarter of each dimension, so
                            // 4000x3000 becomes 1000x750.
                            options.inSampleSize = 4;
                            //    해상도에 맞게 이미지를 뽑아낸다.
                            Bitmap tempResizeBitmap = BitmapFactory.decodeFile(imgFilePath, options);

                            //회전된 사진 돌려주기
                            Bitmap selectedBitmap = DevilUtil.modifyOrientation(tempResizeBitmap,imgFilePath);

                            String thisUrl = url;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Sets the bitmap only if the source stored for this view
                                    // still equals this gallery source.
                                    if(thisUrl.equals(urlOf(imageView))){
                                        ((ImageView)imageView).setImageBitmap(selectedBitmap);
                                    }

                                }
                            });
                        }
                    }
                }).start();
            }
            return imgSrc;
        }
        else{
            // wrap_height sets the view's height from the image's aspect ratio at the view's
            // width, using a per-source cached height when one exists.
            if("wrap_height".equals(replaceJsonLayer.optString("scaleType"))){
                FrameLayout.LayoutParams lparams = (FrameLayout.LayoutParams)imageView.getLayoutParams();
                // 캐시를 활용합니다.
                if(WildCardUtil.getCachedImagePixelHeight(imgSrc) != null){
                    // A cache hit sets the height before loading and returns without setting the
                    // wcVpPosition tag.
                    lparams.height = WildCardUtil.getCachedImagePixelHeight(imgSrc);
                    WildCardConstructor.networkImageLoader.onLoad(wildCardMeta,(ImageView)imageView,imgSrc,false);
                    Log.i(TAG,imageView + " set cache height " + lparams.height);
                    return imgSrc;
                }
                else{
                    String url = imgSrc;
                    // The callback receives the image's original pixel size.
                    WildCardConstructor.networkImageLoader.onLoadWithSize(wildCardMeta, (ImageView)imageView, imgSrc, false, new ReplaceRuleImageCallback() {
                        @Override
                        public void onReady(int imageOriginalW, int imageOriginalH) {
                            if(imageOriginalH > 0 && imageOriginalW > 0){
                                try{
                                    // Height is the original height scaled by the view width over
                                    // the original width: a 1000x500 image in a view 720 pixels
                                    // wide gives 500*720/1000 = 360. Non-positive sizes skip both
                                    // resizing and caching.
                                    int ratioHeight = (int) ((float) imageOriginalH * imageView.getLayoutParams().width / imageOriginalW);
                                    lparams.height = ratioHeight;
                                    // Caching by source lets the next bind of the same source take
                                    // the cache branch above.
                                    WildCardUtil.cachedImagePixelHeight(url,ratioHeight);
                                }
                                catch(Exception e){
                                    DevilExceptionHandler.handle(e);
                                }
                            }
                        }
                    });

                }
            }
            else{
                WildCardConstructor.networkImageLoader.onLoad(wildCardMeta,(ImageView)imageView,imgSrc,false);
            }
        }
        // Reached by network sources, except a wrap_height cache hit, which returned earlier.
        imageView.setTag(R.id.wcVpPosition,imgSrc);
        return imgSrc;
    }

    @Override
    public void applyRule(Context context, WildCardMeta wildCardMeta, NativeObject mainNativeObject) {
        // optString gives an empty key when imageContent is absent, which lets updateImageView
        // fall back to stump.
        String replaceJsonKey = replaceJsonLayer.optString("imageContent");
        currentUrl = updateImageView(replaceView, replaceJsonKey, context, wildCardMeta, mainNativeObject);

        if(replaceJsonLayer.has("flipImageContent")){
            String flipReplaceJsonKey = replaceJsonLayer.optString("flipImageContent");
            flipUrl = updateImageView(flipImageView, flipReplaceJsonKey, context, wildCardMeta, mainNativeObject);

            // startAnimation attaches the animation to the view, so later calls find it set and do
            // not start a second loop.
            if(flipImageView.getAnimation() == null){
                // The flip view starts hidden so the main image shows first.
                flipImageView.setAlpha(0f);
                DevilFlipAnimation flipAnimation = new DevilFlipAnimation(replaceView, flipImageView);

                Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // At each end the animation switches its shown side and restarts on the
                        // flip view, so the flip repeats without end.
                        flipAnimation.updateShowA();
                        flipImageView.startAnimation(flipAnimation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                };

                flipAnimation.setAnimationListener(animationListener);
                // Each run waits 2000 ms before flipping.
                flipAnimation.setStartOffset(2000);
                flipImageView.startAnimation(flipAnimation);
            }
        }


    }

    /**
     * Callback for network loads that report the loaded image's original width and height in
     * pixels, which the wrap_height path reads.
     */
    public interface ReplaceRuleImageCallback {
        void onReady(int width, int height);
    }

}
