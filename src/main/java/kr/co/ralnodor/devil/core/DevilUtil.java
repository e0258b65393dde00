package kr.co.ralnodor.devil.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.view.DevilAlertDialog;

/**
 * Static helpers of the SDK: alerts, file uploads and downloads, file and URI paths, hashes, bitmap
 * orientation and size, sounds and full-screen windows.
 */
public class DevilUtil {

    public interface AlertDialogCallback {
        void onClick(boolean isOk);
    }

    public interface DevilUtilCallback {
        void complete(JSONObject json);
    }

    /**
     * mime is the downloaded file's type, uri a content:// Uri of the app's FileProvider that other
     * apps can read, and fileName the saved file's name. On failure only success (false) is set.
     */
    public interface DownloadCallback {
        void complete(boolean success, String mime, Uri uri, String fileName);
    }

    static final int TIMEOUT = 30_000;

    /**
     * Uploads run on these three threads. Requests not yet started wait in its queue, which
     * httpQueueClear empties; those requests are then never sent and never answered.
     */
    static final ThreadPoolExecutor httpExecutor = new ThreadPoolExecutor(3, 3, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    //// ALERT ////

    public static void showAlert(Activity activity, String msg) {
        showAlert(activity, msg, true, activity.getString(android.R.string.ok), true, null);
    }

    /**
     * The project's "alert-devil-template" block is shown when it exists, else a native alert. The
     * dialog becomes the activity's active alert, so setActiveAlertMessage and closeActiveAlert
     * reach it. The ok button calls back true and cancelling calls back false; closeActiveAlert
     * dismisses without a callback. Without showYes the native alert has no button.
     */
    public static void showAlert(Activity activity, String msg, boolean showYes, String yes, boolean cancelable, AlertDialogCallback callback) {
        if (showYes && DevilAlertDialog.showAlertTemplate(activity, msg, yes, cancelable, new DevilAlertDialog.SelectListener() {
            @Override
            public void onSelect(boolean v) {
                if (callback != null)
                    callback.onClick(v);
            }
        })) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(msg)
                .setCancelable(cancelable)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null)
                            callback.onClick(false);
                    }
                });
        if (showYes) {
            builder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null)
                        callback.onClick(true);
                }
            });
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        if (activity instanceof DevilBaseActivity) {
            ((DevilBaseActivity) activity).setActiveAlert(alertDialog);
        }
    }

    //// HTTP ////

    /**
     * Sends the file at path as the body, with the headers as given. The answer reaches the main
     * thread as JSON: a JSON object body as is, an array under "devil_list", other text under
     * "string"; "r" is added from the status when the body has none, with "msg" on failure.
     */
    public static void http(String url, String method, Map<String, String> headers, String path, WildCardConstructor.WildCardHttpResponse response) {
        httpExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject result;
                try {
                    File file = new File(uriToPath(null, path));
                    HttpURLConnection conn = openConnection(url, method, headers);
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(file.length());
                    try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
                        copy(in, out, null, 0);
                    }
                    result = readResponse(conn);
                } catch (Exception e) {
                    result = failure(e);
                }
                postResponse(response, result);
            }
        });
    }

    /**
     * Posts the file at path as multipart/form-data, in the part named name with the file name
     * filename. progress gets {progress (0-100), sent, total} as the bytes go out; complete gets the
     * answer as http gives it. With useSpinner the current screen's loading indicator shows
     * meanwhile.
     */
    public static void multiPartUpload(Context context, boolean useSpinner, String url, Map<String, String> headers,
                                       String name, String filename, String path,
                                       WildCardConstructor.WildCardHttpResponse progress,
                                       WildCardConstructor.WildCardHttpResponse complete) {
        DevilBaseActivity spinner = useSpinner ? spinnerActivity(context) : null;
        if (spinner != null)
            spinner.showIndicator();

        httpExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject result;
                try {
                    File file = new File(uriToPath(context, path));
                    String boundary = "----DevilBoundary" + System.currentTimeMillis();
                    byte[] head = ("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\n"
                            + "Content-Type: " + pathToMime(getExtension(filename).length() > 0 ? filename : file.getName()) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                    byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
                    long total = head.length + file.length() + tail.length;

                    HttpURLConnection conn = openConnection(url, "POST", headers);
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(total);
                    try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
                        out.write(head);
                        ProgressListener listener = new ProgressListener() {
                            int lastPercent = -1;
                            @Override
                            public void onProgress(long sent) {
                                int percent = (int) (sent * 100 / total);
                                if (progress == null || percent == lastPercent)
                                    return;
                                lastPercent = percent;
                                try {
                                    postResponse(progress, new JSONObject().put("progress", percent).put("sent", sent).put("total", total));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        long sent = copy(in, out, listener, head.length);
                        out.write(tail);
                        listener.onProgress(sent + tail.length);
                    }
                    result = readResponse(conn);
                } catch (Exception e) {
                    result = failure(e);
                }
                final JSONObject finalResult = result;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (spinner != null)
                            spinner.hideIndicator();
                        complete.onResponse(finalResult);
                    }
                });
            }
        });
    }

    public static void httpQueueClear() {
        httpExecutor.getQueue().clear();
    }

    static HttpURLConnection openConnection(String url, String method, Map<String, String> headers) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method.toUpperCase());
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return conn;
    }

    static JSONObject readResponse(HttpURLConnection conn) throws Exception {
        try {
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = "";
            if (in != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (InputStream stream = in) {
                    copy(stream, buffer, null, 0);
                }
                body = new String(buffer.toByteArray(), StandardCharsets.UTF_8).trim();
            }

            JSONObject result = null;
            try {
                if (body.startsWith("{")) {
                    result = new JSONObject(body);
                } else if (body.startsWith("[")) {
                    result = new JSONObject().put("devil_list", new JSONArray(body));
                }
            } catch (Exception e) {
                result = null;
            }
            if (result == null) {
                result = new JSONObject();
                if (body.length() > 0)
                    result.put("string", body);
            }

            boolean ok = code >= 200 && code < 300;
            if (!result.has("r"))
                result.put("r", ok);
            if (!ok && !result.has("msg"))
                result.put("msg", "HTTP " + code);
            return result;
        } finally {
            conn.disconnect();
        }
    }

    static JSONObject failure(Exception e) {
        e.printStackTrace();
        try {
            return new JSONObject().put("r", false).put("msg", e.toString());
        } catch (Exception e2) {
            return new JSONObject();
        }
    }

    static void postResponse(WildCardConstructor.WildCardHttpResponse response, JSONObject result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                response.onResponse(result);
            }
        });
    }

    interface ProgressListener {
        void onProgress(long sent);
    }

    /**
     * Copies in to out and returns start plus the bytes copied, telling the listener that running
     * count after each chunk.
     */
    static long copy(InputStream in, OutputStream out, ProgressListener listener, long start) throws Exception {
        byte[] buffer = new byte[8192];
        long count = start;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            count += read;
            if (listener != null)
                listener.onProgress(count);
        }
        return count;
    }

    /**
     * The screen whose loading indicator shows: context itself when it is one, else the screen the
     * scripts run on.
     */
    static DevilBaseActivity spinnerActivity(Context context) {
        if (context instanceof DevilBaseActivity)
            return (DevilBaseActivity) context;
        Activity activity = JevilInstance.getCurrentInstance().getActivity();
        return activity instanceof DevilBaseActivity ? (DevilBaseActivity) activity : null;
    }

    //// DOWNLOAD ////

    public static void download(Activity activity, String url, DownloadCallback callback) {
        download(activity, url, null, true, callback);
    }

    /**
     * Downloads url into the app's external files "Download" folder, under fileName or else the
     * name the server or the URL gives, and calls back on the main thread with the file's type, a
     * FileProvider content:// Uri (authority packageName + ".provider") and the name.
     */
    public static void download(Activity activity, String url, String fileName, boolean useSpinner, DownloadCallback callback) {
        DevilBaseActivity spinner = useSpinner ? spinnerActivity(activity) : null;
        if (spinner != null)
            spinner.showIndicator();
        Context context = activity.getApplicationContext();

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                String mime = null;
                Uri uri = null;
                String name = fileName;
                try {
                    HttpURLConnection conn = openConnection(url, "GET", null);
                    try {
                        if (conn.getResponseCode() >= 400)
                            throw new Exception("HTTP " + conn.getResponseCode());
                        mime = conn.getContentType();
                        if (mime != null)
                            mime = mime.split(";")[0].trim();
                        if (name == null)
                            name = downloadFileName(conn, url);
                        name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
                        if (getExtension(name).length() == 0 && mime != null) {
                            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
                            if (ext != null)
                                name = name + "." + ext;
                        }
                        if (mime == null || mime.length() == 0 || mime.equals("application/octet-stream"))
                            mime = pathToMime(name);

                        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                        dir.mkdirs();
                        File file = new File(dir, name);
                        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                            copy(in, out, null, 0);
                        }
                        uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                        success = true;
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final boolean finalSuccess = success;
                final String finalMime = success ? mime : null;
                final Uri finalUri = uri;
                final String finalName = success ? name : null;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (spinner != null)
                            spinner.hideIndicator();
                        callback.complete(finalSuccess, finalMime, finalUri, finalName);
                    }
                });
            }
        }).start();
    }

    /**
     * The name in the Content-Disposition header, else the URL's last path segment.
     */
    static String downloadFileName(HttpURLConnection conn, String url) throws Exception {
        String disposition = conn.getHeaderField("Content-Disposition");
        if (disposition != null) {
            Matcher m = Pattern.compile("filename\\*?=(?:UTF-8'')?\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE).matcher(disposition);
            if (m.find())
                return URLDecoder.decode(m.group(1), "UTF-8");
        }
        String segment = Uri.parse(url).getLastPathSegment();
        return segment != null && segment.length() > 0 ? segment : "download";
    }

    /**
     * Saves url into the device's public Download folder as destFileName and calls back on the main
     * thread with {r:true, uri, name} (and path below Android 10), or {r:false, msg}.
     */
    public static void saveFileFromUrl(Activity activity, String url, String destFileName, boolean useSpinner, DevilUtilCallback callback) {
        DevilBaseActivity spinner = useSpinner ? spinnerActivity(activity) : null;
        if (spinner != null)
            spinner.showIndicator();
        Context context = activity.getApplicationContext();

        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result;
                try {
                    result = new JSONObject().put("r", true).put("name", destFileName);
                    HttpURLConnection conn = openConnection(url, "GET", null);
                    try {
                        if (conn.getResponseCode() >= 400)
                            throw new Exception("HTTP " + conn.getResponseCode());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DISPLAY_NAME, destFileName);
                            values.put(MediaStore.MediaColumns.MIME_TYPE, pathToMime(destFileName));
                            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                            Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                            if (uri == null)
                                throw new Exception("Cannot create " + destFileName);
                            try (InputStream in = conn.getInputStream(); OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                                copy(in, out, null, 0);
                            }
                            values.clear();
                            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                            context.getContentResolver().update(uri, values, null, null);
                            result.put("uri", uri.toString());
                        } else {
                            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                            dir.mkdirs();
                            File file = new File(dir, destFileName);
                            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                                copy(in, out, null, 0);
                            }
                            result.put("uri", Uri.fromFile(file).toString()).put("path", file.getAbsolutePath());
                        }
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    result = failure(e);
                }

                final JSONObject finalResult = result;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (spinner != null)
                            spinner.hideIndicator();
                        callback.complete(finalResult);
                    }
                });
            }
        }).start();
    }

    //// FILE & URI ////

    /**
     * The text after the last dot of the file name, without the dot; "" when there is none.
     */
    public static String getExtension(String path) {
        if (path == null)
            return "";
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The MIME type for the path's extension, "application/octet-stream" when unknown.
     */
    public static String pathToMime(String path) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(path).toLowerCase());
        return mime != null ? mime : "application/octet-stream";
    }

    /**
     * A readable file path for a gallery://, file:// or content:// address, or a plain path as is.
     * Only content:// needs the context.
     */
    public static String uriToPath(Context context, String uri) throws Exception {
        if (uri == null)
            return null;
        if (uri.startsWith("gallery://"))
            return uri.substring("gallery://".length());
        if (uri.startsWith("file://"))
            return Uri.parse(uri).getPath();
        if (uri.startsWith("content://"))
            return contentUriToAbsolutePath(context, Uri.parse(uri));
        return uri;
    }

    /**
     * The file behind a content:// Uri: the media row's own file when it can be read, else a copy
     * of the content in the app's cache under its display name.
     */
    public static String contentUriToAbsolutePath(Context context, Uri uri) throws Exception {
        if ("file".equals(uri.getScheme()))
            return uri.getPath();

        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (dataIndex >= 0) {
                    String data = cursor.getString(dataIndex);
                    if (data != null && new File(data).canRead())
                        return data;
                }
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex >= 0)
                    name = cursor.getString(nameIndex);
            }
        }
        if (name == null || name.length() == 0)
            name = "file_" + System.currentTimeMillis();

        File dir = new File(context.getCacheDir(), "devil_content");
        dir.mkdirs();
        File file = new File(dir, name.replaceAll("[\\\\/:*?\"<>|]", "_"));
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null)
                throw new Exception("Cannot open " + uri);
            copy(in, out, null, 0);
        }
        return file.getAbsolutePath();
    }

    /**
     * The decoded query parameters of a URL (or of a bare query string), in order.
     */
    public static Map<String, String> splitQuery(String url) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        String query = url;
        int question = url.indexOf('?');
        if (question >= 0)
            query = url.substring(question + 1);
        else if (url.indexOf('=') < 0)
            return map;
        int hash = query.indexOf('#');
        if (hash >= 0)
            query = query.substring(0, hash);

        for (String pair : query.split("&")) {
            if (pair.length() == 0)
                continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            map.put(key, value);
        }
        return map;
    }

    public static JSONObject queryToJsonObject(Uri uri) {
        JSONObject json = new JSONObject();
        try {
            for (String key : uri.getQueryParameterNames()) {
                json.put(key, uri.getQueryParameter(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * An int (such as a resource id) from the application's manifest meta-data, 0 when missing.
     */
    public static int getMetaInt(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            return meta != null ? meta.getInt(key) : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    //// HASH & HEX ////

    /**
     * SHA-256 of the UTF-8 text, as Base64.
     */
    public static String sha256(String message) {
        return Base64.encodeToString(digest("SHA-256", message), Base64.NO_WRAP);
    }

    /**
     * SHA-256 of the UTF-8 text, as lowercase hex.
     */
    public static String sha256ToHex(String message) {
        return byteArrayToHex(digest("SHA-256", message)).toLowerCase();
    }

    /**
     * The SHA-256 hash string of the UTF-8 text: 64 lowercase hex digits.
     */
    public static String sha256ToHash(String message) {
        return sha256ToHex(message);
    }

    /**
     * The SHA-512 hash string of the UTF-8 text: 128 lowercase hex digits.
     */
    public static String sha512ToHash(String message) {
        return byteArrayToHex(digest("SHA-512", message)).toLowerCase();
    }

    static byte[] digest(String algorithm, String message) {
        try {
            return MessageDigest.getInstance(algorithm).digest(message.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Two uppercase hex digits per byte, for example {0x41, 0x0D} gives "410D".
     */
    public static String byteArrayToHex(byte[] bytes) {
        if (bytes == null)
            return "";
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The bytes of a hex string, either case; spaces are skipped. "410d" gives {0x41, 0x0D}.
     */
    public static byte[] hexToByteArray(String hex) {
        hex = hex.replaceAll("\\s", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    //// BITMAP ////

    /**
     * The bitmap turned upright by the EXIF orientation of the image file at path; unchanged when
     * that can not be read.
     */
    public static Bitmap modifyOrientation(Bitmap bitmap, String path) {
        if (bitmap == null)
            return null;
        try {
            return applyOrientation(bitmap, new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    public static Bitmap modifyOrientation(Context context, Bitmap bitmap, Uri uri) {
        if (bitmap == null)
            return null;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return applyOrientation(bitmap, new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }
    }

    /**
     * Decodes the image file at path and turns it upright.
     */
    public static Bitmap modifyOrientation(String path) {
        return modifyOrientation(BitmapFactory.decodeFile(path), path);
    }

    static Bitmap applyOrientation(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    static final int MAX_BITMAP_SIDE = 1920;

    /**
     * Scaled down, keeping its proportions, so that its longer side is at most 1920 pixels.
     */
    public static Bitmap resizeIfTooBig(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= MAX_BITMAP_SIDE)
            return bitmap;
        float scale = (float) MAX_BITMAP_SIDE / longer;
        return getResizedBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale));
    }

    /**
     * Turned clockwise by degrees.
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Mirrored left to right with xFlip and top to bottom with yFlip.
     */
    public static Bitmap createFlippedBitmap(Bitmap bitmap, boolean xFlip, boolean yFlip) {
        Matrix matrix = new Matrix();
        matrix.setScale(xFlip ? -1 : 1, yFlip ? -1 : 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /**
     * {latitude, longitude} from the image file's EXIF GPS tags, or null when it has none.
     */
    public static float[] getLatLngFromImage(String path) {
        try {
            double[] latLng = new ExifInterface(path).getLatLong();
            if (latLng != null)
                return new float[]{(float) latLng[0], (float) latLng[1]};
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    //// SOUND & WINDOW ////

    /**
     * Plays the raw resource once and releases the player when it ends.
     */
    public static void playSound(Context context, int rawRes) {
        try {
            MediaPlayer player = MediaPlayer.create(context, rawRes);
            if (player == null)
                return;
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before the dialog's setContentView: no title, and the status and navigation bars
     * hidden over the dialog's window as DevilBaseActivity hides them for screens.
     */
    public static void requestFullScreen(Dialog dialog) {
        if (dialog instanceof AppCompatDialog) {
            ((AppCompatDialog) dialog).supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        Window window = dialog.getWindow();
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            hideSystemBars(window);
        }
    }

    /**
     * Hides the status and navigation bars of the screen again, for example after a dialog has
     * brought them back.
     */
    public static void requestFullScreen(Activity activity) {
        hideSystemBars(activity.getWindow());
    }

    static void hideSystemBars(Window window) {
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * The top offset for content that has no header above it: the status bar height where the
     * window draws under the status bar (Android 15 and later, for apps that target it), and 0
     * where the system keeps content below the bar or the app is full screen with the bar hidden.
     */
    public static int getAndroidAdjustY(Context context) {
        if (DevilSdk.getAppFullScreen())
            return 0;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM || context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.VANILLA_ICE_CREAM)
            return 0;
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
