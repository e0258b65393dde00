/*
 * Shows a DevilWebView that fills the activity and loads the URL from the "url" extra, with the
 * stored TOKEN preference appended as a token query parameter. The view hides the indicator shown
 * here once the page finishes loading. Back presses walk the WebView's history and finish the
 * activity only at the first entry.
 */
package kr.co.ralnodor.devil.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import kr.co.ralnodor.devil.R;

public class DevilWebViewActivity extends DevilBaseActivity {
    DevilWebView webview = null;

    String startUrl = null;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Intent it = getIntent();

            String url = it.getStringExtra("url");

            // Shown before the layout is set so it is visible while the page loads. DevilWebView's
            // onPageFinished hides it for this activity type.
            showIndicator();

            setContentView(R.layout.devil_sdk_activity);

            FrameLayout contentLayout = findViewById(R.id.contentView);

            webview = new DevilWebView(this, this);

            contentLayout.addView(webview);

            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,51);
            param.weight = 1;

            SharedPreferences sharedPref = getSharedPreferences("pref", Context.MODE_PRIVATE);
            String token = sharedPref.getString("TOKEN", null);

            // The separator depends on whether the URL already has a query: a/b becomes
            // a/b?token=T, and a/b?x=1 becomes a/b?x=1&token=T. The token is appended without
            // encoding.
            if (url.contains("?")) {
                startUrl = url + "&token=" + token;
            } else {
                startUrl = url + "?token=" + token;
            }

            webview.loadUrl(startUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void webViewBack(WebView webView){
        webView.copyBackForwardList();

        if(webView.copyBackForwardList().getCurrentIndex()!=0){
            webView.goBack();
        }
    }

    @Override
    public void onBackPressed() {
        if (webview != null) {
            int currentIndex = webview.copyBackForwardList().getCurrentIndex();

            // Index 0 means the first page is showing, so back closes the screen instead of
            // navigating within the page.
            if (currentIndex <= 0) {
                finish();
            } else {
                webViewBack(webview);
            }
        } else {
            finish();
        }
    }

}
