package kr.co.ralnodor.devil.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;
import kr.co.ralnodor.devil.core.link.DevilLink;
import kr.co.ralnodor.devil.core.permission.DevilPermission;
import kr.co.ralnodor.devil.core.view.DevilBlockDialog;

import org.json.JSONObject;
import org.mozilla.javascript.NativeArray;

public class DevilWebView extends WebView {

    /**
     * context is used for package queries, store fallbacks and the download service. activity
     * hosts the dialogs and permission requests, and onShowFileChooser casts it to
     * DevilBaseActivity.
     */
    Context context;
    Activity activity;

    /**
     * Returning false from shouldLoad makes the view consume the navigation. It is consulted only
     * for URLs that none of the built-in scheme branches handled.
     */
    public interface DevilWebViewListener {
        boolean shouldLoad(String url);
    }

    /**
     * Null means every URL left unhandled by the scheme branches loads normally.
     */
    DevilWebViewListener devilWebViewListener;

    public void setDevilWebViewListener(DevilWebViewListener devilWebViewListener) {
        this.devilWebViewListener = devilWebViewListener;
    }

    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled", "DefaultLocale", "AddJavascriptInterface"})
    public DevilWebView(Context context, Activity activity) {
        // super receives the activity, not the context argument, so the view is tied to and themed
        // by the activity.
        super(activity);

        this.context = context;
        this.activity = activity;

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);


        // This is a static call, so it applies to every WebView in the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(true);

        setWebChromeClient(new DevilWebViewChromeClient());
        DevilWebViewClient webViewClient = new DevilWebViewClient();
        setWebViewClient(webViewClient);

        // The same client instance serves as both WebViewClient and DownloadListener, so its
        // onDownloadStart runs for downloads started in this view.
        setDownloadListener(webViewClient);

        setLongClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);

        settings.setBuiltInZoomControls(true);//줌지원
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);//돋보이게 +, - 버튼 안띄움

        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);

        // The third-party cookie setting exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }

        // Fully transparent, so whatever is behind the view shows through until the page paints.
        setBackgroundColor(0x00000000);
    }


    /**
     * Inner, non-static class so it can read the outer context, activity and listener, and call
     * loadUrl on the enclosing view.
     */
    class DevilWebViewClient extends WebViewClient implements DownloadListener {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.e("WEBVIEW", url);

            // The WebView cannot load these schemes, so they go to whatever activity handles
            // ACTION_VIEW. If no app handles them, the exception is printed and the URL is still
            // consumed.
            if (url.startsWith("market://") || url.startsWith("ispmobile://")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                try {
                    JevilInstance.getCurrentInstance().getActivity().startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                return true;
            } else if (url.startsWith("nidlogin")) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                    JevilInstance.getCurrentInstance().getActivity().startActivity(i);

                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.nhn.android.search")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }

                return true;
            } else if (url.startsWith("intent://")) {
                try {
                    Intent intent = Intent.parseUri(url, 0);

                    // Adding BROWSABLE and clearing the component and selector means only
                    // activities that accept browser links can match, not an explicit target named
                    // in the URL.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);

                    // MATCH_DEFAULT_ONLY counts only activities that accept implicit intents,
                    // which matches how startActivity resolves this intent.
                    List<ResolveInfo> info = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                    boolean isExist = info != null && info.size() > 0;

                    if (isExist) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        JevilInstance.getCurrentInstance().getActivity().startActivity(intent);
                    } else if (intent != null) {
                        if (url.startsWith("intent:")) {
                            String packageName = intent.getPackage();

                            try {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));

                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                context.startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            } else if (url.startsWith("jevil://devil.com/back")) {
                // Finishes the activity of the current JevilInstance, not the activity field of
                // this view.
                JevilInstance.getCurrentInstance().getActivity().finish();

                return true;
            } else if (url.equals("jevil://devil.com/popupAddress")) {
                // Resets the shared data keys that the address dialog reads: step back to 1, empty
                // inputs, an empty result list and no "no result" flag, so an earlier search does
                // not reappear.
                try {
                    JevilUtil.put(JevilInstance.getCurrentInstance().getData(), "address_step", "1");

                    JevilUtil.put(JevilInstance.getCurrentInstance().getData(), "address_input1", "");
                    JevilUtil.put(JevilInstance.getCurrentInstance().getData(), "address_input2", "");

                    JevilUtil.put(JevilInstance.getCurrentInstance().getData(), "address_list", new NativeArray(0));

                    JevilUtil.put(JevilInstance.getCurrentInstance().getData(), "address_no_result", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The dialog renders the address-devil-template block against this same data
                // object. On submit, the chosen fields are read back from it.
                new DevilBlockDialog(JevilInstance.getCurrentInstance().getActivity(), "address-devil-template", JevilInstance.getCurrentInstance().getData(), null, null, null, "bottom", new DevilBlockDialog.SelectListener() {
                    @Override
                    public void onSelect(boolean submit) {
                        if (submit) {
                            String addressName = (String) JevilInstance.getCurrentInstance().getData().get("address_name");
                            String addressRoadName = (String) JevilInstance.getCurrentInstance().getData().get("road_address_name");
                            String addressPlace = (String) JevilInstance.getCurrentInstance().getData().get("address_place_name");
                            String addressDetail = (String) JevilInstance.getCurrentInstance().getData().get("address_detail");
                            String addressPost = (String) JevilInstance.getCurrentInstance().getData().get("address_post");
                            String addressX = (String) JevilInstance.getCurrentInstance().getData().get("address_x");
                            String addressY = (String) JevilInstance.getCurrentInstance().getData().get("address_y");

                            // Each value goes through JSONObject.quote, which turns it into a
                            // quoted, escaped JavaScript string literal, so quotes inside a value
                            // cannot break the call. For example, O"Neil becomes "O\"Neil".
                            String script = String.format("javascript:addressPopupCallback(%s,%s,%s,%s,%s,%s,%s)", JSONObject.quote(addressName), JSONObject.quote(addressRoadName), JSONObject.quote(addressPlace), JSONObject.quote(addressDetail), JSONObject.quote(addressPost), JSONObject.quote(addressX), JSONObject.quote(addressY));

                            // Loading a javascript: URL runs the snippet in the current page,
                            // which calls the page's own addressPopupCallback.
                            loadUrl(script);
                        }
                    }
                }).show();

                return true;
            } else if (url.equals("jevil://devil.com/popupAddressSelect")) {
                // Same pattern for picking a saved address: only selectedAddressId is passed back
                // to the page.
                new DevilBlockDialog(JevilInstance.getCurrentInstance().getActivity(), "address-select-devil-template", JevilInstance.getCurrentInstance().getData(), null, null, null, "bottom", new DevilBlockDialog.SelectListener() {
                    @Override
                    public void onSelect(boolean submit) {
                        if (submit) {
                            String selectedAddressId = JevilUtil.getString(JevilInstance.getCurrentInstance().getData(), "selectedAddressId");

                            String script = String.format("javascript:addressSelectPopupCallback(%s)", JSONObject.quote(selectedAddressId));

                            loadUrl(script);
                        }
                    }
                }).show();

                return true;
            } else if (url.startsWith("jevil://devil.com")) {
                DevilLink.getInstance().standardUrlProcess(url);

                return true;
            }

            // Reached only for URLs that no branch handled. The listener can veto them; with no
            // listener set, the WebView loads them itself.
            if (devilWebViewListener != null) {
                boolean isBlock = !devilWebViewListener.shouldLoad(url);

                if (isBlock) return true;
            }

            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Hides the loading indicator of a DevilActivity host when a load fails.
            if (activity != null && activity instanceof DevilActivity) {
                DevilActivity devilActivity = ((DevilActivity) activity);

                devilActivity.hideIndicator();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // This callback checks for DevilWebViewActivity, while the error path checks for
            // DevilActivity. Which hosts get their indicator hidden therefore differs between the
            // two callbacks.
            if (activity instanceof DevilWebViewActivity) ((DevilWebViewActivity) activity).hideIndicator();
        }

        /**
         * Nothing is queued until DevilPermission reports that storage access was granted; if
         * access is refused, the download is dropped without notice. The system DownloadManager
         * then fetches the URL on its own, so the page's cookies and user agent are copied onto
         * the request to keep the same session.
         */
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            String[] permission = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            DevilPermission devilPermission = DevilPermission.getInstance();

            devilPermission.request(activity, permission, new DevilPermission.PermissionCallback() {
                @Override
                public void onComplete(boolean result) {
                    if (result) {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                        String filename = contentDisposition;

                        try {
                            // Percent-escapes in the Content-Disposition header are decoded before
                            // guessFileName reads a name from it. For example, attachment;
                            // filename=report%202.pdf becomes attachment; filename=report 2.pdf,
                            // and a + also turns into a space.
                            filename = URLDecoder.decode(filename, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        request.setMimeType(mimeType);

                        String cookies = CookieManager.getInstance().getCookie(url);

                        request.addRequestHeader("cookie", cookies);
                        request.addRequestHeader("User-Agent", userAgent);
                        request.setDescription("Downloading file.");
                        // guessFileName prefers the filename in the header and otherwise derives
                        // one from the URL and MIME type. The same name is used for the
                        // notification title and for the file in the public Downloads folder.
                        request.setTitle(URLUtil.guessFileName(url, filename, mimeType));

                        request.allowScanningByMediaScanner();
                        // The notification stays visible during the download and after it
                        // completes.
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, filename, mimeType));

                        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

                        dm.enqueue(request);
                    }
                }
            });
        }
    }

    /**
     * Holds at most one pending file-chooser callback. The WebView expects each callback to be
     * answered once, with URIs or with null, so every exit path below either delivers a result or
     * passes null.
     */
    class DevilWebViewChromeClient extends WebChromeClient {
        /**
         * The request code that the activity-result hook uses to recognise the picker's result.
         */
        private static final int INPUT_FILE_REQUEST_CODE = 1;

        private ValueCallback<Uri[]> mFilePathCallback;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

        }

        /**
         * Returning true tells the WebView this alert is handled here. The page waits until OK
         * calls confirm, and setCancelable(false) makes OK the only way to close the dialog.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setTitle("알림")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();

            return true;
        }

        /**
         * Yes confirms and No cancels, which the page's confirm() sees as true or false. Because
         * the dialog cannot be dismissed any other way, one of the two buttons resolves the
         * JsResult.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setTitle("알림")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                result.confirm();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();

            return true;
        }

        private List<String> extractValidMimeTypes(String[] acceptTypes) {
            List<String> validTypes = new ArrayList<>();

            List<String> mTypes = null;

            if (acceptTypes.length == 1 && acceptTypes[0].contains(",")) {
                mTypes = Arrays.asList(acceptTypes[0].split(","));
            } else {
                mTypes = Arrays.asList(acceptTypes);
            }

            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();

            for (String type : mTypes) {
                if (type != null && type.trim().startsWith(".")) {
                    String mimeType = mimeTypeMap.getMimeTypeFromExtension(type.trim().substring(1, type.trim().length()));

                    if (mimeType != null && !validTypes.contains(mimeType)) {
                        validTypes.add(mimeType);
                    }
                } else {
                    if (mimeTypeMap.getExtensionFromMimeType(type) != null && !validTypes.contains(type)) {
                        validTypes.add(type);
                    }
                }
            }

            return validTypes;
        }

        /**
         * Any callback still pending from an earlier chooser is answered with null before the new
         * one replaces it. The activity-result hook is registered before the permission request,
         * so the picker's result finds it. The hook consumes only INPUT_FILE_REQUEST_CODE results
         * and returns false for all others.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
            final List<String> validMimeTypes = extractValidMimeTypes(fileChooserParams.getAcceptTypes());

            if (mFilePathCallback != null) {
                mFilePathCallback.onReceiveValue(null);

                mFilePathCallback = null;
            }

            mFilePathCallback = filePathCallback;

            String[] permission = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };

            ((DevilBaseActivity) activity).setOnActivityResult(new DevilSdk.OnActivityResult() {
                @Override
                public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
                    if (requestCode == INPUT_FILE_REQUEST_CODE) {
                        if (resultCode == Activity.RESULT_OK) {

                            // From API 21, parseResult pulls one or several URIs out of the
                            // result. The older branch reads only the single data URI.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                mFilePathCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, intent));
                            } else {
                                mFilePathCallback.onReceiveValue(new Uri[]{intent.getData()});
                            }

                            mFilePathCallback = null;
                        } else {
                            // A cancelled or failed pick answers null, so the page can open the
                            // chooser again.
                            if (mFilePathCallback != null) {
                                mFilePathCallback.onReceiveValue(null);

                                mFilePathCallback = null;
                            }
                        }

                        return true;
                    }

                    return false;
                }
            });

            DevilPermission devilPermission = DevilPermission.getInstance();

            devilPermission.request(activity, permission, new DevilPermission.PermissionCallback() {
                @Override
                public void onComplete(boolean result) {
                    if (result) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);

                        if (validMimeTypes.isEmpty()) {
                            intent.setType("*/*");
                        } else {
                            intent.setType(validMimeTypes.size() == 1 ? validMimeTypes.get(0) : "*/*");
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, validMimeTypes.toArray(new String[0]));
                        }

                        activity.startActivityForResult(intent, INPUT_FILE_REQUEST_CODE);
                    } else if (mFilePathCallback != null) {
                        mFilePathCallback.onReceiveValue(null);

                        mFilePathCallback = null;
                    }
                }
            });

            // true tells the WebView that this client will deliver the result through the saved
            // callback.
            return true;
        }
    }
}
