/*
 * Hands a layer to a market component built from the layer's market JSON. construct narrows
 * replaceJsonLayer to that sub-object, uses the frame layout itself as replaceView, and creates
 * and initializes the component once. applyRule forwards the data to update, and migration passes
 * the new rule's component to the old one.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.view.View;

import java.util.Map;

import kr.co.ralnodor.devil.market.MarketComponent;
import kr.co.ralnodor.devil.market.MarketInstance;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleMarket extends ReplaceRule{

    MarketComponent marketComponent;

    @Override
    public void construct(Context context, WildCardMeta wildCardMeta, View parentView, WildCardFrameLayout wildCardFrameLayout, JSONObject replaceJsonLayer, int layerIndex, Map<String, Object> layerAnimProperties) {
        super.construct(context, wildCardMeta,parentView, wildCardFrameLayout, replaceJsonLayer, layerIndex,layerAnimProperties);

        this.replaceJsonLayer = replaceJsonLayer.optJSONObject("market");
        this.replaceView = wildCardFrameLayout;

        marketComponent = MarketInstance.getInstance().create(context,this.replaceJsonLayer,wildCardMeta,wildCardFrameLayout);

        marketComponent.initialize();
    }

    @Override
    public void applyRule(Context context, WildCardMeta wildCardMeta, NativeObject mainNativeObject) {
        marketComponent.update(context,mainNativeObject);
    }

    @Override
    public void migration(Context context, ReplaceRule newMarketRule){
        super.migration(context,newMarketRule);
        // The cast requires newMarketRule to be a ReplaceRuleMarket; any other rule type throws
        // ClassCastException.
        marketComponent.migration(((ReplaceRuleMarket) newMarketRule).getMarketComponent());
    }

    public MarketComponent getMarketComponent(){
        return this.marketComponent;
    }

}
