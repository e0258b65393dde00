/*
 * Shows a full-size web view for a layer and loads a URL resolved from the layer's "web" JSON. It
 * also registers a back-press handler that walks back through the page history. applyRule prefixes
 * relative paths with the project's web_host. It adds the stored access token as a query parameter
 * for relative URLs and for URLs on that host, and it loads the URL only when it differs from the
 * previous one.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Map;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.DevilWebView;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ReplaceRuleWeb extends ReplaceRule {
    /**
     * The URL most recently passed to loadUrl, or null before the first load.
     */
    String lastUrl = null;

    @Override
    public void construct(final Context context, WildCardMeta meta, View scrollView, WildCardFrameLayout parentLayout, JSONObject wcLayer, int layerIndex, Map<String, Object> jsContext) {
        super.construct(context, meta, scrollView, parentLayout, wcLayer, layerIndex, jsContext);

        DevilWebView webview = new DevilWebView(context, WildCardConstructor.getInstance().getCurrentActivity());
        webview.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT));
        parentLayout.addView(webview);


        JSONObject wcWeb = wcLayer.optJSONObject("web");
        // The raw URL expression is kept here and resolved only in applyRule, against the scope
        // current at that time.
        replaceJsonKey = wcWeb.optString("url");

        this.replaceView = webview;
        ((DevilActivity)JevilInstance.getCurrentInstance().getActivity()).setOnBackPress(new DevilBaseActivity.OnBackPressCallback() {
            @Override
            public boolean onBackPress() {
                // replaceView is read when back is pressed, so the callback follows whichever view
                // the rule holds at that moment.
                DevilWebView destWebView = (DevilWebView)replaceView;
                if (destWebView.copyBackForwardList().getCurrentIndex() > 0) {
                    if(destWebView.copyBackForwardList().getCurrentIndex() > 0) {
                        destWebView.goBack();
                        return true;
                    }
                }
                // Returning false reports the press as not handled when there is no earlier page
                // in the history.
                return false;
            }
        });
    }

    @Override
    public void applyRule(Context context, WildCardMeta meta, NativeObject jsScope) {
        String url = MappingSyntaxInterpreter.interpret(replaceJsonKey, jsScope);
        // A URL that resolves to null leaves the current page unchanged.
        if(url == null) return;
        String webHost = WildCardConstructor.getInstance().getProject().optString("web_host");
        // A path such as "/a/b" is treated as relative and becomes web_host followed by "/a/b".
        boolean relative = url.startsWith("/");
        if(relative) {
            url = webHost + url;
        }
        String token = Jevil.get("x-access-token");
        // The token is attached only when one is stored and the URL is relative or its host
        // matches web_host's host.
        if(token != null && (relative || isWebHost(url, webHost))) {
            try {
                Uri uri = Uri.parse(url);
                String paramToken = uri.getQueryParameter("token");
                // A URL that already has a "token" parameter keeps its own value.
                if(paramToken == null) {
                    // Added to the query, before any fragment.
                    url = uri.buildUpon().appendQueryParameter("token", token).build().toString();
                }
            } catch (Exception e) {
                // If parsing fails, the URL is loaded without the token.
                e.printStackTrace();
            }
        }
        // Repeated applyRule calls that resolve to the same URL do not reload the page.
        if(url != null && !url.equals(lastUrl)) {
            lastUrl = url;
            ((DevilWebView)replaceView).loadUrl(url);
        }
    }

    /**
     * Compares only the host parts, ignoring case, scheme, port and path. It returns false when
     * web_host is empty, when either host cannot be parsed, or when either host is null.
     */
    private static boolean isWebHost(String url, String webHost) {
        if(webHost == null || webHost.length() == 0) return false;
        try {
            String host = Uri.parse(url).getHost();
            String expected = Uri.parse(webHost).getHost();
            return host != null && expected != null && host.equalsIgnoreCase(expected);
        } catch (Exception e) {
            return false;
        }
    }
}
