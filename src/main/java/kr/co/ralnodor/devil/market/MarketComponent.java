/*
 * Base class for market components built by MarketInstance. It holds the context, the component's
 * market JSON, the owning meta and the view it replaces. Its lifecycle hooks do nothing by
 * default, except created, which runs the market JSON's "created" script in the meta's script
 * context. Subclasses override these hooks and call super.created(), as DevilPicker does.
 */
package kr.co.ralnodor.devil.market;

import android.content.Context;

import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class MarketComponent {

    protected Context context;
    protected JSONObject marketJson;
    protected WildCardMeta meta;
    protected WildCardFrameLayout replaceView;


    public MarketComponent(Context context, JSONObject marketJson, WildCardMeta meta, WildCardFrameLayout replaceView) {
        this.context = context;
        this.marketJson = marketJson;
        this.meta = meta;
        this.replaceView = replaceView;
    }


    public void initialize()
    {

    }

    public void update( Context context, NativeObject data )
    {

    }

    public void migration( MarketComponent oldComponent )
    {

    }

    public void created()
    {
        try
        {
            // optString gives "" when the key is missing, and that empty script is still passed to
            // code.
            String script = marketJson.optString("created");
            meta.jevil.code(JevilInstance.getCurrentInstance().getActivity(), script, meta.correspondData, meta, new JevilCtx.CodeComplete() {
                @Override
                public void complete(boolean success, String msg) {

                }
            } );
        } catch( Exception e )
        {
            // Script failures are passed to the shared handler instead of being thrown out of the
            // lifecycle call.
            DevilExceptionHandler.handle(e);
        }
    }

    public void resume()
    {

    }

    public void pause()
    {

    }

    public void destory()
    {

    }}
