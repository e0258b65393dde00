/*
 * Adds no behaviour of its own: it only passes its context, market settings, meta and host view on
 * to MarketComponent, which supplies everything else.
 */
package kr.co.ralnodor.devil.market.chat;

import android.content.Context;

import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.market.MarketComponent;

import org.json.JSONObject;

public class DevilCalendar extends MarketComponent {
    public DevilCalendar(Context context, JSONObject marketJson, WildCardMeta meta, WildCardFrameLayout replaceView) {
        super(context, marketJson, meta, replaceView);
    }
}
