/*
 * Shows an image with pins through a DevilImageMap placed inside replaceView. initialize must run
 * before update or migration: it builds the map, has DevilSSIV draw still images, and attaches the
 * map to the view. Each update resolves the image address and the pin list from the data paths
 * named in marketJson, and migration carries the old map's callbacks over to the new one.
 */
package kr.co.ralnodor.devil.market.imagemap;

import android.content.Context;
import android.net.Uri;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.piasy.biv.view.ImageViewFactory;

import java.io.File;

import kr.co.ralnodor.devil.MappingSyntaxInterpreter;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;
import kr.co.ralnodor.devil.market.MarketComponent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class DevilImageMapMarketComponent extends MarketComponent {

    DevilImageMap imageMap;
    public DevilImageMapMarketComponent(Context context, JSONObject marketJson, WildCardMeta meta, WildCardFrameLayout replaceView) {
        super(context, marketJson, meta, replaceView);
    }

    @Override
    public void initialize() {
        super.initialize();

        imageMap = new DevilImageMap(context);
        imageMap.setImageViewFactory(new ImageViewFactory() {
            @Override
            protected SubsamplingScaleImageView createStillImageView(Context context) {
                return new DevilSSIV(context);
            }
        });

        replaceView.addView(imageMap);


    }

    @Override
    public void created() {
        super.created();
    }

    @Override
    public void update(Context context, NativeObject correspondData) {
        super.update(context, correspondData);
        // select2 holds the address template and select3 the path to the pin array within
        // correspondData.
        String url = marketJson.optString("select2");

        String pins = marketJson.optString("select3");

        url = MappingSyntaxInterpreter.interpret(url,correspondData);
        NativeArray array = (NativeArray)MappingSyntaxInterpreter.getJsonWithPath(correspondData, pins);

        JSONArray pinArray = RhinoUtil.toJsonArray(array);

        // The image is loaded again only when the address changes; a path starting with / is
        // treated as a local file, and anything else is parsed as a URI. The pins are replaced on
        // every update.
        if(url != null && !url.equals(imageMap.getCurrentUrl())) {
            if(url.startsWith("/")) {
                imageMap.showImage(Uri.fromFile(new File(url)));
            }else{
                imageMap.showImage(Uri.parse(url));
            }
        }

        imageMap.setPinList(pinArray);
        imageMap.setCurrentUrl(url);
    }


    @Override
    public void migration(MarketComponent oldComponent) {
        super.migration(oldComponent);
        // The old component must be of this same class, or the cast throws ClassCastException. The
        // callback references are shared between both maps, not copied.
        DevilImageMapMarketComponent om = (DevilImageMapMarketComponent)oldComponent;
        DevilImageMap old = om.imageMap;

        this.imageMap.pinCallback = old.pinCallback;
        this.imageMap.directionCallback = old.directionCallback;
        this.imageMap.completeCallback = old.completeCallback;
        this.imageMap.actionCallback = old.actionCallback;
        this.imageMap.clickCallback = old.clickCallback;
    }
}
