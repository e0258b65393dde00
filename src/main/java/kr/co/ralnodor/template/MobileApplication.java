/*
 * Sets up process-wide services at app start and plugs app-specific behavior into the Devil SDK's
 * hooks. onCreate starts Firebase, Volley, the SDK, language packs and analytics tracking.
 * initSketchToApp then registers handlers that the SDK calls later: image loading through Glide,
 * HTTP through the shared Volley queue, a custom video view, short dynamic links and text
 * translation. The mFirebaseAnalytics field is set once in onCreate and read by the analytics
 * listener afterwards. The HTTP handlers use VolleyInstance.getInstance(), so VolleyInstance.init
 * has to run first, and onCreate keeps that order.
 */
package kr.co.ralnodor.template;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kr.co.ralnodor.devil.ReplaceRuleImage;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;
import kr.co.ralnodor.devil.core.link.DevilLink;
import kr.co.ralnodor.devil.webrtc.DevilWebRtcSdk;
import kr.co.ralnodor.lang.Lang;
import kr.co.ralnodor.template.core.App;
import kr.co.ralnodor.volley.StringRequestJson;
import kr.co.ralnodor.volley.VolleyInstance;

import org.json.JSONException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class MobileApplication extends Application {
    /**
     * Assigned in onCreate before the analytics listener is registered, so it is already set when
     * the SDK reports screens or events.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();

        // FirebaseApp is initialized before FirebaseAnalytics.getInstance, which needs a default
        // Firebase app to exist.
        FirebaseApp.initializeApp(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Initialized here, before initSketchToApp registers handlers that call
        // VolleyInstance.getInstance() on every request.
        VolleyInstance.init(this);
        DevilSdk.init(this);
        /**
         * 액티비티 설정
         */
        DevilSdk.setFirstActivity(FirstActivity.class);
        DevilWebRtcSdk.init(this);

        App.init(this);

        initSketchToApp();

        /***
         * 언어팩 설정
         */
        Lang.init(this);
        // Lang.init runs before the language is set. English is fixed at start, and the translator
        // registered in initSketchToApp goes through Lang.trans.
        Lang.setCurrentLang("en");

        // The same screen id "ap_live_detail" maps to a different activity class depending on
        // device type: tablets get APLiveViewActivityUnspecified and other devices get
        // APLiveViewActivity.
        if (WildCardUtil.isTablet(this)) {
            DevilSdk.registScreenActivity("ap_live_detail", APLiveViewActivityUnspecified.class);
        } else {
            DevilSdk.registScreenActivity("ap_live_detail", APLiveViewActivity.class);
        }

        /***
         * 디빌 분석 트래킹 설정
         */
        DevilSdk.setDevilSdkGAListener(new DevilSdk.DevilSdkGAListener() {
            @Override
            public void onScreen(String group_id, String class_name, String screen_name) {
                // A screen view is logged only when all three ids are present; otherwise the call
                // is dropped silently. The screen class sent is always the fixed text
                // "DevilActivity", so class_name only gates the check.
                if (group_id == null || class_name == null || screen_name == null) return;
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screen_name);
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "DevilActivity");
                bundle.putString("group_id", group_id);
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
            }

            @Override
            public void onEvent(String group_id, String class_name, String event_name, JSONObject props) {
                // The event is logged under event_name with group_id as its only parameter, so
                // props and class_name are never sent to Firebase.
                if (group_id == null || class_name == null || event_name == null) return;

                Bundle bundle = new Bundle();
                bundle.putString("group_id", group_id);
                mFirebaseAnalytics.logEvent(event_name, bundle);
            }
        });
    }
    /**
     * Called once from onCreate after DevilSdk and Volley are initialized. Each setter below hands
     * the SDK one handler object.
     */
    public void initSketchToApp() {
        WildCardConstructor.setOnNetworkImageCall(ImageView.class, new WildCardConstructor.ImageLoader() {
            @Override
            public void onLoad(WildCardMeta meta, ImageView view, String url, boolean isLocal) {
                // A null or empty URL does nothing, so the view keeps whatever drawable it already
                // had. Glide is bound to the application context, so loads follow the application
                // lifecycle rather than an activity's.
                if (url != null && !url.equals("")) {
                    // The view's own scale type picks the Glide transform. FIT_CENTER keeps the
                    // whole image inside the view, and any other scale type is loaded
                    // center-cropped. Both fade in over 200 ms.
                    if (view.getScaleType() == ImageView.ScaleType.FIT_CENTER) {
                        Glide.with(getApplicationContext()).load(url).fitCenter().transition(DrawableTransitionOptions.withCrossFade(200)).into(view);
                    } else {
                        Glide.with(getApplicationContext()).load(url).centerCrop().transition(DrawableTransitionOptions.withCrossFade(200)).into(view);
                    }
                }
            }

            @Override
            public void onLoadWithSize(WildCardMeta meta, ImageView view, String url, boolean isLocal, ReplaceRuleImage.ReplaceRuleImageCallback replaceRuleImageCallback) {
                // The original size goes to the callback before the image is shown, so the view
                // takes its new height with the image.
                if (url != null && !url.equals("")) {
                    // Loaded as a Bitmap rather than a Drawable so its pixel size can be read; a
                    // 400x300 image makes the callback receive onReady(400, 300).
                    Glide.with(getApplicationContext()).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                            replaceRuleImageCallback.onReady(bitmap.getWidth(), bitmap.getHeight());
                            view.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
                }
            }

            @Override
            public void onHttp(String url, WildCardConstructor.WildCardHttpResponse wildCardHttpResponse) {
                // The short form is a GET with no extra headers and null params, routed through
                // the full onHttp path below.
                onHttp("get", url, null, null, wildCardHttpResponse);
            }

            @Override
            public void onHttp(String method, String url, Map<String, String> headers, JSONObject params, final WildCardConstructor.WildCardHttpResponse wildCardHttpResponse) {
                // Method names match case-insensitively. Any other name leaves 0, which is
                // Volley's Request.Method.GET value, so "PATCH" is sent as a GET.
                int requestMethod = 0;
                if (method.toLowerCase().equals("get")) {
                    requestMethod = Request.Method.GET;
                } else if (method.toLowerCase().equals("post")) {
                    requestMethod = Request.Method.POST;
                } else if (method.toLowerCase().equals("put")) {
                    requestMethod = Request.Method.PUT;
                } else if (method.toLowerCase().equals("delete")) {
                    requestMethod = Request.Method.DELETE;
                }
                // The body bytes are the JSON text of params, or "{}" when params is null, encoded
                // as UTF-8.
                final StringRequestJson request = new StringRequestJson(requestMethod, url, (params == null ? new JSONObject() : params).toString().getBytes(StandardCharsets.UTF_8), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Only the first character decides the shape. "{" passes the object,
                            // "[" wraps the array under "devil_list", and anything else goes under
                            // "string". If parsing fails, the callback gets null, as for a failed
                            // request.
                            if (response == null) {
                                wildCardHttpResponse.onResponse(null);
                            } else if (response.startsWith("{")) {
                                /** JSONObject로 리턴 **/
                                wildCardHttpResponse.onResponse(new JSONObject(response));
                            } else if (response.startsWith("[")) {
                                /** WildCard list로 표현하기 위해 문자열 테이블을 object로 변환 **/
                                wildCardHttpResponse.onResponse(new JSONObject().put("devil_list", new JSONArray(response)));
                            } else {
                                wildCardHttpResponse.onResponse(new JSONObject().put("string", response));
                            }
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                            // Malformed JSON after a leading "{" or "[" reaches the callback as
                            // null, the same as a network error.
                            wildCardHttpResponse.onResponse(null);
                        } catch (Exception exception) {
                            // Any other exception, such as one thrown from inside the callback, is
                            // only printed.
                            exception.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // Every Volley error, including timeouts and non-2xx statuses, reaches
                            // the callback as a null response, so callers cannot tell failure
                            // kinds apart.
                            wildCardHttpResponse.onResponse(null);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // A fresh map is built on each call. The JSON defaults go in first, so a
                        // caller header with exactly the same name, such as "Accept", replaces the
                        // default.
                        Map<String, String> requestHeaders = new HashMap<>();
                        requestHeaders.put("Content-Type", "application/json");
                        requestHeaders.put("Accept", "application/json");
                        if (headers != null) {
                            for (Object key : headers.keySet().toArray()) {
                                requestHeaders.put(key.toString(), headers.get(key));
                            }
                        }
                        return requestHeaders;
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        return super.getBody();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }
                };
                // A 30-second timeout with zero retries and a backoff multiplier of 1, so each
                // request is attempted exactly once.
                request.setRetryPolicy(new DefaultRetryPolicy(30_000, 0, 1f));
                // Only enqueued; the method returns at once, and the result arrives later through
                // wildCardHttpResponse.
                VolleyInstance.getInstance().getRequestQueue().add(request);
            }

            @Override
            public void onHttpGet(String url, Map<String, String> headers, WildCardConstructor.WildCardHttpResponse wildCardHttpResponse) {
                onHttp("get", url, headers, null, wildCardHttpResponse);
            }

            @Override
            public void onHttpPost(String url, Map<String, String> headers, JSONObject jsonObject, final WildCardConstructor.WildCardHttpResponse wildCardHttpResponse) {
                onHttp("post", url, headers, jsonObject, wildCardHttpResponse);
            }

            @Override
            public void onHttpPost(String url, Map<String, String> headers, byte[] body, WildCardConstructor.WildCardHttpResponse callback) {
                // Raw-body variant: the bytes are passed as given, and the response text is not
                // parsed but wrapped as {"body": response}.
                StringRequestJson request = new StringRequestJson(Request.Method.POST, url, body, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            callback.onResponse(new JSONObject().put("body", response));
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            callback.onResponse(null);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // A non-null headers map replaces the base headers entirely rather than
                        // being merged, and no JSON defaults are added here. With null, the base
                        // request's headers are used.
                        return headers != null ? headers : super.getHeaders();
                    }
                };
                request.setRetryPolicy(new DefaultRetryPolicy(30_000, 0, 1f));
                VolleyInstance.getInstance().getRequestQueue().add(request);
            }

            @Override
            public void onHttpPut(String url, Map<String, String> headers, JSONObject jsonObject, WildCardConstructor.WildCardHttpResponse wildCardHttpResponse) {
                onHttp("put", url, headers, jsonObject, wildCardHttpResponse);
            }


        });
        WildCardConstructor.setOnCustomExtension(new WildCardConstructor.CustomExtension() {
            @Override
            public View onCreate(Context context, WildCardMeta wildCardMeta, JSONObject props) {

                // 코드에서 생성하시려면 context를 사용해서 생성하시면 됩니다.
                FrameLayout frameLayout = new FrameLayout(context);
                // The viewer fills a FrameLayout, and onUpdate relies on this exact nesting to
                // find the viewer again.
                frameLayout.addView(new DevilVLCViewer(context), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // 스케치에서 생성하시려면 스케치에서 선언한 layout변수를 반환하시면 됩니다.
                return frameLayout;
            }

            @Override
            public void onUpdate(Context context, View view, WildCardMeta wildCardMeta, JSONObject props, NativeObject data) {
                // The view received must hold the FrameLayout from onCreate as its first child,
                // and that FrameLayout's first child must be the DevilVLCViewer. Any other layout
                // fails these casts.
                FrameLayout frameLayout = (FrameLayout) ((ViewGroup) view).getChildAt(0);
                DevilVLCViewer devilVLCViewer = (DevilVLCViewer) frameLayout.getChildAt(0);
                // optString returns "" for a missing key, so only select3 equal to "vlc1" plays
                // url1. A missing or different value plays url2.
                if (props.optString("select3").equals("vlc1")) {
                    devilVLCViewer.start(JevilUtil.getString(data, "url1"));
                } else {
                    devilVLCViewer.start(JevilUtil.getString(data, "url2"));
                }
            }
        });

        DevilLink.getInstance().setDevilLinkApplicationHandler(new DevilLink.DevilLinkApplicationHandler() {
            @Override
            public void createFirebaseDynamicLink(JSONObject props, final DevilLink.DevilLinkCallback callback) {

                /** 기본 값 **/
                String url = props.optString("url");
                // A missing url becomes "", while prefix, the meta tags and the store ids default
                // to null.
                String domainUriPrefix = props.optString("prefix", null);

                /** 공유하기 위한 메타태그(SEO 생성) **/
                String title = props.optString("title", null);
                String desc = props.optString("desc", null);
                String imageUrl = props.optString("image_url", null);

                String packageAndroid = props.optString("package_android", null);
                String packageIos = props.optString("package_ios", null);
                String appstoreId = props.optString("appstore_id", null);

                DynamicLink.SocialMetaTagParameters.Builder metaTagParameters = new DynamicLink.SocialMetaTagParameters.Builder().setTitle(title).setDescription(desc);
                // The image URL is set only when present, while title and description are passed
                // even when null.
                if (imageUrl != null) metaTagParameters.setImageUrl(Uri.parse(imageUrl));

                /** 링크를 생성하기 위한 빌더 생성 **/
                FirebaseDynamicLinks firebaseDynamicLinks = FirebaseDynamicLinks.getInstance();
                // The Android package, the iOS bundle ID and the App Store ID come from props.
                DynamicLink.Builder builder = firebaseDynamicLinks.createDynamicLink().setLink(Uri.parse(url)).setDomainUriPrefix(domainUriPrefix).setAndroidParameters(new DynamicLink.AndroidParameters.Builder(packageAndroid).build()).setIosParameters(new DynamicLink.IosParameters.Builder(packageIos).setAppStoreId(appstoreId).build()).setSocialMetaTagParameters(metaTagParameters.build());
                // Requests the short-suffix form and reports asynchronously. Success gives {"r":
                // true, "url": shortLink}, and failure gives {"r": false, "msg": the exception's
                // localized message}.
                builder.buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT).addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
                    @Override
                    public void onComplete(Task<ShortDynamicLink> task) {
                        try {
                            if (task.isSuccessful()) {
                                callback.onComplete(new JSONObject().put("r", true).put("url", task.getResult().getShortLink()));
                            } else {
                                callback.onComplete(new JSONObject().put("r", false).put("msg", task.getException().getLocalizedMessage()));
                            }
                        } catch (Exception exception) {
                            // An exception from building the result JSON or from the callback
                            // itself is only printed.
                            exception.printStackTrace();
                        }
                    }
                });
            }
        });
         WildCardConstructor.setTextTranslater(new WildCardConstructor.TextTranslater() {
            @Override
            public String trans(String key) {
                // If Lang.trans throws, the key itself is returned and shown as the text.
                String text = key;
                try {
                    text = Lang.trans(key);
                } catch (Exception exception) {

                }
                return text;
            }

            @Override
            public String trans(String group, String key) {
                // With a group, a failed lookup returns the group name, not the key.
                String text = group;
                try {
                    text = Lang.trans(group, key);
                } catch (Exception exception) {

                }
                return text;
            }

        });
    }
}
