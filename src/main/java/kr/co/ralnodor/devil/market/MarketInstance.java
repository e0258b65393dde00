/*
 * Single shared factory that turns a market JSON "type" into a MarketComponent. Built-in types are
 * matched first, then classes registered at runtime, which are built by reflection. Any unknown
 * type, and any reflection failure, yields a plain MarketComponent, so create never returns null.
 * findMarketComponent goes the other way, returning the component already attached to a replaced
 * view.
 */
package kr.co.ralnodor.devil.market;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import kr.co.ralnodor.devil.ReplaceRule;
import kr.co.ralnodor.devil.ReplaceRuleMarket;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.market.ads.DevilGoogleAdsBannerMarketComponent;
import kr.co.ralnodor.devil.market.blockdrawer.DevilBlockDrawerMarketComponent;
import kr.co.ralnodor.devil.market.chart.DevilChartComponent;
import kr.co.ralnodor.devil.market.chat.DevilCalendar;
import kr.co.ralnodor.devil.market.chat.DevilChat;
import kr.co.ralnodor.devil.market.imagemap.DevilImageMapMarketComponent;
import kr.co.ralnodor.devil.market.map.DevilGoogleMapMarketComponent;
import kr.co.ralnodor.devil.market.paint.DevilPaintMarketComponent;

import org.json.JSONObject;

public class MarketInstance {

    private static MarketInstance instance;
    public static MarketInstance getInstance()
    {
        if( instance == null ) instance = new MarketInstance();
        return instance;
    }

    /**
     * Maps a type string to a component class added through registMarketComponent.
     */
    private Map<String, Class> extraComponent = new HashMap<>();

    public MarketInstance() {

    }

    public MarketComponent create( Context context, JSONObject marketJson, WildCardMeta meta, WildCardFrameLayout replaceView )
    {
        String type = marketJson.optString("type");
        // Built-in names are checked before extraComponent, so registering a class under a
        // built-in name never takes effect.
        if( type.equals("chat") ) return new DevilChat( context, marketJson, meta, replaceView );
        else if( type.equals("calendar") ) return new DevilCalendar( context, marketJson, meta, replaceView );
        else if( type.equals("kr.co.ralnodor.picker") ) return new DevilPicker( context, marketJson, meta, replaceView );
        else if( type.equals("kr.co.ralnodor.imagemap") ) return new DevilImageMapMarketComponent( context, marketJson, meta, replaceView );
        else if( type.equals("kr.co.ralnodor.chart") ) return new DevilChartComponent( context, marketJson, meta, replaceView );
        else if( type.equals("kr.co.ralnodor.blockdrawer") ) return new DevilBlockDrawerMarketComponent( context, marketJson, meta, replaceView );
        else if( type.equals("kr.co.ralnodor.googleads") ) return new DevilGoogleAdsBannerMarketComponent( context, marketJson, meta, replaceView );
        else if( type.equals("kr.co.ralnodor.map") ) return new DevilGoogleMapMarketComponent( context, marketJson, meta, replaceView );
        else if( type.equals("kr.co.ralnodor.paint") ) return new DevilPaintMarketComponent( context, marketJson, meta, replaceView );
        else if( extraComponent.get( type ) != null )
        {
            try
            {
                // The class needs a constructor taking exactly (Context, JSONObject, WildCardMeta,
                // WildCardFrameLayout); a missing or inaccessible constructor, or a class that is
                // not a MarketComponent, throws and is caught below.
                return (MarketComponent) extraComponent.get( type ).getDeclaredConstructor( Context.class, JSONObject.class, WildCardMeta.class, WildCardFrameLayout.class ).newInstance( context, marketJson, meta, replaceView );
            }
            catch ( Exception e )
            {
                DevilExceptionHandler.handle(e);
                // On failure the caller still gets a working base component, whose only behaviour
                // is running the "created" script.
                return new MarketComponent( context, marketJson, meta, replaceView );
            }
        }
        else return new MarketComponent(context, marketJson, meta, replaceView);
    }

    /**
     * Registering the same type again replaces the earlier class.
     */
    public void registMarketComponent( String type, Class componentClass )
    {
        extraComponent.put( type, componentClass );
    }

    public MarketComponent findMarketComponent( WildCardMeta meta, WildCardFrameLayout replaceView )
    {
        for( ReplaceRule replaceRule : meta.replaceRules )
        {
            // Returns the first market rule whose view name equals replaceView's name, and null
            // when none matches; every ReplaceRuleMarket's view must be a WildCardFrameLayout for
            // this cast to work.
            if( replaceRule instanceof ReplaceRuleMarket && ((WildCardFrameLayout)replaceRule.replaceView).getName().equals( replaceView.getName() ) )
            {
                return ((ReplaceRuleMarket) replaceRule).getMarketComponent() ;
            }
        }

        return null;
    }
}
