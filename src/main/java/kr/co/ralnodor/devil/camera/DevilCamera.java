package kr.co.ralnodor.devil.camera;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every member is static; the lazily created instance exists only to hold the callback that
 * cameraQr stores before a scan starts.
 */
public class DevilCamera {
    private static DevilCamera instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DevilCamera getInstance(){
        if(instance == null){
            instance = new DevilCamera();
        }
        return instance;
    }
    /**
     * Package-private, so other classes in this package can reach it; cameraQr sets it right
     * before launching the scanner.
     */
    DevilCameraCallback devilCameraCallback;

    public void setDevilCameraCallback(DevilCameraCallback devilCameraCallback) {
        this.devilCameraCallback = devilCameraCallback;
    }

    public DevilCameraCallback getDevilCameraCallback() {
        return devilCameraCallback;
    }

    /**
     * r is the success flag and msg a reason on failure; data is null when a permission request is
     * refused, and otherwise carries the JSON payload.
     */
    public interface DevilCameraCallback{
        void onComplete(boolean r, String msg, JSONObject data);
    }
    /**
     * The handlers in this class compare against these codes. REQUEST_CAMERA is shared by the
     * custom gallery screen, the custom camera screen and the system camera, while REQUEST_GALLERY
     * is used only by the system picker. The custom screens must return RESULT_COMPLETE for
     * success, and any other result code is reported as "Canceled".
     */
    public final static int
        REQUEST_CAMERA = 4123
        ,REQUEST_GALLERY = 4124
        ,RESULT_CANCEL = 3923
        ,RESULT_COMPLETE = 4921
    ;

    /**
     * Builds the runtime permission list from the API level. On API 33 and later it always asks
     * for camera, audio and image access, adds video access when hasVideo is set and
     * media-location access when gps is set. Below 33, gps is ignored, and hasVideo only adds
     * RECORD_AUDIO to camera plus storage read/write. Example: hasVideo=true and gps=false on API
     * 33 gives four entries.
     */
    public static String[]
    getPermission(boolean hasVideo, boolean gps){
        String[] permissions = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The list is copied into an ArrayList because the list from Arrays.asList has a fixed
            // size and would reject the add calls below.
            List<String> list = new ArrayList(Arrays.asList(
                    Manifest.permission.CAMERA
                    , Manifest.permission.READ_MEDIA_AUDIO
                    , Manifest.permission.READ_MEDIA_IMAGES
            ));
            if(hasVideo){
                list.add(Manifest.permission.READ_MEDIA_VIDEO);
            }
            if(gps){
                list.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
            }
            // The array is pre-sized to the list, so toArray fills it in place and no second array
            // is made.
            permissions = new String[list.size()];
            list.toArray(permissions);
        }else {
            if(hasVideo){
                permissions =
                        new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO
                        };
            }else {
                permissions =
                        new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                        };
            }
        }
        return permissions;
    }

    public static void changeGalleryImages(Context context, JSONArray paths, DevilCameraCallback callback){
        try{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Declared outside the try so that the failure report can name the entry that
                    // was being processed when the exception was thrown.
                    String path = "";
                    try{
                        JSONArray resultList = new JSONArray();
                        for(int i = 0; i < paths.length(); i++){
                            path = paths.optString(i);
                            Log.i("Devil", String.format("changeGalleryImages %d, %s", i, path));
                            if(path.startsWith("gallery://")){
                                // replace strips every occurrence of the prefix, not only the
                                // leading one, to get a plain file path for decoding.
                                String filePath = path.replace("gallery://", "");

                                Bitmap photo = BitmapFactory.decodeFile(filePath);
                                if(photo == null){
                                    Log.i("Devil", "changeGalleryImages File is not exists");
                                }
                                photo = DevilUtil.modifyOrientation(photo, filePath);
                                // The cache file is named from the current time in milliseconds,
                                // and that name is what goes into the result list.
                                String outputFile = context.getExternalCacheDir() + "/temp" + System.currentTimeMillis() + ".jpg";
                                // JPEG quality 60, so the copy is smaller than the source but
                                // lossy.
                                photo.compress(Bitmap.CompressFormat.JPEG, 60, new FileOutputStream(outputFile));
                                resultList.put(outputFile);
                            }else{
                                resultList.put(path);
                            }
                        }
                        // Success is posted to the main thread with the data {"list": [...]}, so
                        // callers can touch views from the callback.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    callback.onComplete(true, null, new JSONObject().put("list", resultList));
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }catch (Exception e){
                        // Any exception ends the whole loop and drops the entries gathered so far.
                        // Only one failure callback follows, carrying the last path attempted.
                        e.printStackTrace();
                        // These effectively final copies are needed because the anonymous Runnable
                        // below cannot capture the reassigned path variable or the catch
                        // parameter.
                        Exception finalE = e;
                        String finalPath = path;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try{
                                    // The "msg" field is fixed text whatever the exception was;
                                    // the real exception text goes in the second callback
                                    // argument.
                                    callback.onComplete(false, finalE.toString(), new JSONObject().put("msg", "File is not exists").put("path", finalPath));
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }).start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * After permission is granted, opens DevilGalleryActivity with the whole param object
     * serialized as an extra. The result handler is registered before the activity starts, so the
     * result cannot arrive before a handler is in place.
     */
    public static void gallery(DevilActivity activity, JSONObject param, DevilCameraCallback callback){
        String[] permission = getPermission(param.optBoolean("hasVideo", false), param.optBoolean("gps", false));
        DevilPermission.getInstance().request(activity, permission, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean result) {

                try{
                    if(result){
                        activity.setOnActivityResult(new DevilSdk.OnActivityResult() {
                            @Override
                            public boolean onActivityResult(Activity parent, int requestCode, int resultCode, Intent intent) {

                                // Returning true marks the result as consumed by this handler, and
                                // returning false leaves other request codes to other handlers.
                                if(requestCode == REQUEST_CAMERA){
                                    try{
                                        if(resultCode == RESULT_COMPLETE){
                                            // The screen must return its payload as a JSON string
                                            // in the "result" extra. If parsing fails, the
                                            // exception goes to DevilExceptionHandler and the
                                            // callback is not called.
                                            JSONObject data = new JSONObject(intent.getStringExtra("result"));
                                            callback.onComplete(true, "", data);
                                        }else{
                                            callback.onComplete(false, "Canceled", new JSONObject().put("r", false));
                                        }
                                    }catch (Exception e){
                                        DevilExceptionHandler.handle(e);
                                    }
                                    return true;
                                }else{
                                    return false;
                                }

                            }
                        });

                        Intent intent = new Intent(activity, DevilGalleryActivity.class);
                        intent.putExtra("param", param.toString());
                        activity.startActivityForResult(intent, REQUEST_CAMERA);

                    }else{
                        // On refusal, the callback receives null data and an alert then asks the
                        // user to allow the permissions.
                        callback.onComplete(false, "Permission is not accquired.", null);
                        Jevil.alert("권한을 허용해주세요");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    /***
     * 갤러리 정보를 가져옵니다.
     * @param activity
     * @param param
     * gps
     * hasPicture
     * hasVideo
     * limit
     * @param callback : callback
     */
    public static void galleryList(Activity activity, JSONObject param, DevilCameraCallback callback){
        // Here gps only affects which permissions are requested; the query below does not read any
        // location data.
        boolean gps = param.optBoolean("gps", false);
        String[] permission = getPermission(param.optBoolean("hasVideo", false), gps);
        DevilPermission.getInstance().request(activity, permission, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean result) {
                try{
                    if(result){
                        JSONArray arr = new JSONArray();
                        List<JSONObject> list = new ArrayList<>();
                        // This projection uses the Images column constants and is also passed to
                        // the video query, because both tables expose columns with these names.
                        String[]	monitorFiles = new String[]{
                                MediaStore.Images.Media.DATA,
                                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                                MediaStore.Images.Media.MIME_TYPE,
                                MediaStore.Images.Media.DATE_ADDED,
                                MediaStore.Images.Media._ID
                        };
                        // hasPicture is used only as the default for hasVideo. Images are queried
                        // whatever its value.
                        boolean hasPicture = false;
                        if(param.has("hasPicture")){
                            hasPicture = param.optBoolean("hasPicture");
                        }else{
                            hasPicture = false;
                        }
                        // hasVideo가 없으면 hasPicture 값을 따른다.
                        boolean hasVideo = hasPicture;
                        // An explicit hasVideo in param overrides the default taken from
                        // hasPicture.
                        if(param.has("hasVideo")){
                            hasVideo = param.optBoolean("hasVideo");
                        }
                        // Rows are ordered newest first by _id, so the limit keeps the most recent
                        // items.
                        Cursor cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, monitorFiles, null, null, "_id DESC");
                        int c = 0;
                        // The limit applies to each query separately. With limit 50 and hasVideo
                        // true, the merged list can hold up to 50 images plus 50 videos.
                        int limit = 5000;
                        if(param.has("limit")){
                            limit = param.optInt("limit");
                        }
                        while (cursor.moveToNext()) {
                            // The check runs before the row is read, so at most limit rows come
                            // from this cursor.
                            if(c++ >= limit)
                                break;
                            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            JSONObject o = new JSONObject().put("url", "gallery://" + path);

                            // The MIME type stored here is replaced a few lines below by the fixed
                            // "image", so consumers see only the media kind.
                            if(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE) >= 0){
                                o.put("type", cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)));
                            }

                            o.put("id", cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
                            o.put("type", "image");
                            o.put("image", "gallery://" + path);
                            // DATE_ADDED is in seconds since the epoch, and openSystemCamera
                            // compares it with a timestamp it also takes in seconds.
                            o.put("reg_date", Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED))));
                            list.add(o);
                        }

                        // The video table is read with its own counter, which is reset to zero.
                        if(hasVideo){
                            cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, monitorFiles, null, null, "_id DESC");
                            c = 0;
                            while (cursor.moveToNext()) {
                                if(c++ >= limit)
                                    break;
                                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                                JSONObject o = new JSONObject().put("url", "gallery://" + path);

                                if(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE) >= 0){
                                    o.put("type", cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)));
                                }

                                o.put("id", cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID)));
                                o.put("type", "video");
                                // The preview is the video's content URI, built from the row id.
                                o.put("preview", ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, o.optInt("id")));
                                o.put("video", path);
                                o.put("reg_date", Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED))));
                                list.add(o);
                            }
                        }
                        // Merges images and videos into a single list ordered by descending id.
                        // Example: ids 12 and 9 put 12 first. Ids from the two tables are compared
                        // directly.
                        Collections.sort(list, new Comparator<JSONObject>() {
                            @Override
                            public int compare(JSONObject o1, JSONObject o2) {
                                return o2.optInt("id") - o1.optInt("id");
                            }
                        });
                        for(JSONObject o : list){
                            arr.put(o);
                        }
                        // The success payload is {"r": true, "list": [...]}.
                        callback.onComplete(true, "", new JSONObject().put("r", true).put("list", arr));
                    }else{
                        callback.onComplete(false, "Permission is not acquired.", null);
                        Jevil.alert("권한을 허용해주세요");
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }
    /**
     * Follows the same flow as gallery, but opens DevilCameraActivity instead. The result travels
     * back under REQUEST_CAMERA as a JSON string in the "result" extra.
     */
    public static void camera(DevilBaseActivity activity, JSONObject param, DevilCameraCallback callback){
        String[] permission = getPermission(param.optBoolean("hasVideo", false), param.optBoolean("gps", false));
        DevilPermission.getInstance().request(activity, permission, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean result) {
                if(result){
                    activity.setOnActivityResult(new DevilSdk.OnActivityResult() {
                        @Override
                        public boolean onActivityResult(Activity parent, int requestCode, int resultCode, Intent intent) {

                            if(requestCode == REQUEST_CAMERA){
                                try{
                                    if(resultCode == RESULT_COMPLETE){
                                        // A malformed "result" string goes to
                                        // DevilExceptionHandler and produces no callback; the
                                        // handler still returns true.
                                        JSONObject data = new JSONObject(intent.getStringExtra("result"));
                                        callback.onComplete(true, "", data);
                                    }else{
                                        callback.onComplete(false, "Canceled", new JSONObject().put("r", false));
                                    }
                                }catch (Exception e){
                                    DevilExceptionHandler.handle(e);
                                }
                                return true;
                            }else{
                                return false;
                            }
                        }
                    });

                    Intent intent = new Intent(activity, DevilCameraActivity.class);
                    intent.putExtra("param", param.toString());
                    activity.startActivityForResult(intent, REQUEST_CAMERA);
                }else{
                    // A refused permission reports null data and shows the same alert as the other
                    // entry points.
                    callback.onComplete(false, "Permission is not accquired.", null);
                    Jevil.alert("권한을 허용해주세요");
                }
            }
        });
    }
    /**
     * Always asks for the video-capable permission set whatever is in param. It records the parent
     * activity and the callback before starting the scan, so the capture screen can reach them.
     */
    public static void cameraQr(DevilActivity activity, JSONObject param, DevilCameraCallback callback){
        String[] permission = getPermission(true, false);

        DevilPermission.getInstance().request(activity, permission, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean result) {
                if(result){

                    DevilQrCameraActivity.setParent(activity);
                    DevilCamera.getInstance().setDevilCameraCallback(callback);
                    IntentIntegrator intentIntegrator = new IntentIntegrator(activity);
                    intentIntegrator.setOrientationLocked(true);
                    intentIntegrator.setBeepEnabled(true);
                    // Without blockName, the default scanner screen is used, and its result is
                    // parsed on the current script activity. With blockName, DevilQrCameraActivity
                    // becomes the capture screen and no result handler is registered here; the
                    // callback stays reachable through getInstance().getDevilCameraCallback().
                    if(!param.has("blockName")){
                        ((DevilActivity)JevilInstance.getCurrentInstance().getActivity()).setOnActivityResult(new DevilSdk.OnActivityResult() {
                            @Override
                            public boolean onActivityResult(Activity parent, int requestCode, int resultCode, Intent intent) {
                                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                                // parseActivityResult returns null for request codes that are not
                                // scan results. A scan with no contents also returns false, and no
                                // callback is made for it.
                                if(result != null && result.getContents() != null){
                                    try{
                                        String code = result.getContents();
                                        callback.onComplete(true, "", new JSONObject().put("code", code).put("r", true));
                                    }catch (Exception e){
                                        DevilExceptionHandler.handle(e);
                                    }
                                    return true;
                                }else{
                                    return false;
                                }
                            }
                        });
                    }else{
                        intentIntegrator.setCaptureActivity(DevilQrCameraActivity.class);
                    }
                    // Camera id 1 is used when startFront is true, and id 0 otherwise.
                    if(param.optBoolean("startFront")){
                        intentIntegrator.setCameraId(1);
                    }else{
                        intentIntegrator.setCameraId(0);
                    }
                    // The full param JSON goes to the capture activity as the "param" extra.
                    intentIntegrator.addExtra("param", param.toString());
                    intentIntegrator.initiateScan();
                }else{
                    callback.onComplete(false, "Permission is not accquired.", null);
                    Jevil.alert("권한을 허용해주세요");
                }
            }
        });

    }
    /**
     * Takes a snapshot of the view through its drawing cache and saves it as a PNG in the shared
     * pictures collection. The view's cache settings are changed for the capture and put back
     * afterwards.
     */
    public static void viewImageToAlbum(Activity activity, View view, DevilCameraCallback callback){
        try{
            //get screen capture
            view.clearFocus();
            view.setPressed(false);

            // The current setting is saved so that it can be restored once the bitmap has been
            // taken.
            boolean willNotCache = view.willNotCacheDrawing();

            view.setWillNotCacheDrawing(false);

            int color = view.getDrawingCacheBackgroundColor();

            // A background color of 0 is set for the capture. If the old color was not 0, the
            // existing cache is destroyed so that buildDrawingCache renders it again with the new
            // background.
            view.setDrawingCacheBackgroundColor(0);

            if (color != 0) {
                view.destroyDrawingCache();
            }
            view.buildDrawingCache();
            Bitmap cacheBitmap = view.getDrawingCache();
            // The bitmap is taken from the cache before destroyDrawingCache runs on the next line.
            Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
            view.destroyDrawingCache();

            view.setWillNotCacheDrawing(willNotCache);

            view.setDrawingCacheBackgroundColor(color);
            saveImageBitmapToGallery(activity, bitmap);
            // A FileNotFoundException during the save is caught inside saveImageBitmapToGallery,
            // so success is still reported here.
            callback.onComplete(true, null, new JSONObject().put("r", true));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * On Android Q and later, inserts a pending MediaStore row under Pictures/temp, writes the PNG
     * into it, then clears the pending flag. On older versions, writes the PNG file into a temp
     * folder on external storage and registers its path with MediaStore.
     */
    private static void saveImageBitmapToGallery(Activity activity, Bitmap bitmap) {

        String folderName = "temp";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = contentValues();
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/" + folderName);
            // While IS_PENDING is true, the row stays hidden from other apps until the update
            // below clears it.
            values.put(MediaStore.Images.Media.IS_PENDING, true);

            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try {
                    // openOutputStream can return null, and saveImageToStream writes nothing in
                    // that case.
                    saveImageToStream(bitmap, activity.getContentResolver().openOutputStream(uri));

                    values.put(MediaStore.Images.Media.IS_PENDING, false);

                    activity.getContentResolver().update(uri, values, null, null);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else {
            File directory = new File(Environment.getExternalStorageDirectory().toString() + '/' + folderName);

            if (!directory.exists()) {
                directory.mkdirs();
            }

            // The file is named from the current time in milliseconds and saved as PNG.
            String fileName = System.currentTimeMillis() + ".png";
            File file = new File(directory, fileName);
            try {
                saveImageToStream(bitmap, new FileOutputStream(file));

                ContentValues values = new ContentValues();
                // On older versions, only the file path is registered; the MIME type and dates
                // from contentValues are not added on this path.
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());

                activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds. Example: a clock reading of
     * 1234567 ms stores DATE_ADDED 1234 and DATE_TAKEN 1234567.
     */
    private static ContentValues contentValues() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        }
        return values;
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect on it. The stream is closed after
     * a successful compress, and any exception is only logged.
     */
    private static void saveImageToStream(Bitmap bitmap, OutputStream outputStream) {
        try {
            if (outputStream != null) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * hasVideo defaults to false through optBoolean. If permission is refused, the callback is
     * never called, and the activity must really be a DevilActivity for the cast to work.
     */
    public static void gallerySystem(DevilBaseActivity activity, JSONObject param, DevilCameraCallback callback){
        String[] permission = getPermission(param.optBoolean("hasVideo"), param.optBoolean("gps", false));
        DevilPermission.getInstance().request(activity, permission, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean result) {
                if(result){
                    openSystemGallery((DevilActivity) activity, param, callback);
                }
            }
        });
    }
    /**
     * Behaves the same as gallerySystem, but leads to the system camera; a refused permission
     * again produces no callback.
     */
    public static void cameraSystem(DevilBaseActivity activity, JSONObject param, DevilCameraCallback callback){
        String[] permission = getPermission(param.optBoolean("hasVideo"), param.optBoolean("gps", false));
        DevilPermission.getInstance().request(activity, permission, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean result) {
                if(result){
                    openSystemCamera((DevilActivity)activity, param, callback);
                }
            }
        });
    }

    /**
     * Shared by the two system flows below. Each launch overwrites it, and the result handler
     * reads it when the result arrives.
     */
    private static String targetImagePath;
    /**
     * Starts the system picker for JPEG or PNG images from the current script activity, but
     * registers the handler on the activity that was passed in. The picked image is loaded, has
     * its orientation adjusted, and is saved as a JPEG at quality 100 in the app's own pictures
     * directory.
     */
    public static void openSystemGallery(DevilActivity activity, JSONObject object, DevilCameraCallback callback){

        Intent gallery = new Intent(Intent.ACTION_PICK);
        gallery.setType("image/*");
        String[] mimeType = {"image/jpeg", "image/png"};
        gallery.putExtra(Intent.EXTRA_MIME_TYPES, mimeType);
        JevilInstance.getCurrentInstance().getActivity().startActivityForResult(gallery, REQUEST_GALLERY);
        // The target path is set after the launch call but before any result can be delivered,
        // because the result comes back in a later callback.
        targetImagePath = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/temp" + System.currentTimeMillis() + ".jpg";
        activity.setOnActivityResult(new DevilSdk.OnActivityResult() {
            @Override
            public boolean onActivityResult(Activity parent, int requestCode, int resultCode, Intent intent) {
                // A cancel or a different request code skips this block but still returns true
                // below, so no callback is made and the result counts as handled.
                if(requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK){
                    try{
                        Uri uri = intent.getData();
                        Bitmap photo = MediaStore.Images.Media.getBitmap(parent.getContentResolver(), uri);
                        photo = DevilUtil.modifyOrientation(parent.getApplicationContext(), photo, uri);
                        photo.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(targetImagePath));
                        callback.onComplete(true, "", new JSONObject().put("r", true).put("type", "image").put("image", targetImagePath));
                    }catch (Exception e){
                        DevilExceptionHandler.handle(e);
                        // On failure, the exception is passed to DevilExceptionHandler and false
                        // is returned; the callback is not called.
                        return false;
                    }
                }
                return true;
            }
        });
    }
    public static void openSystemCamera(DevilActivity activity, JSONObject param, DevilCameraCallback callback){
        try{

            Intent intent;
            // Taken in seconds so it can be compared directly with the DATE_ADDED values returned
            // by galleryList.
            long now = System.currentTimeMillis() / 1000;

            /**
             * multi일 때에는 촬영 후 갤러리에서 새로 추가된 사진을 가져오므로 목표 이미지 경로를 저장하지 않는다.
             * */
            boolean multi = param.optBoolean("multi", false);

            if(multi){
                // In multi mode, the still-image camera opens without an output URI, and new
                // photos are found afterwards through MediaStore.
                intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            }else{
                String packageName = activity.getPackageName();
                File externalFile = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);


                // Creates the app's pictures directory if it is missing, so the camera has
                // somewhere to write the target file.
                if(!externalFile.exists()){
                    externalFile.mkdir();
                }
                targetImagePath = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/temp" + System.currentTimeMillis() + ".jpg";


                // The authority is packageName + ".provider" and must match a FileProvider
                // declared for the app; otherwise getUriForFile throws, and the catch below
                // handles it.
                Uri imgUri = FileProvider.getUriForFile(activity.getApplicationContext(), packageName + ".provider", new File(targetImagePath));
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
                // The grant flags let the camera app write to the content URI it has been given.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            JevilInstance.getCurrentInstance().getActivity().startActivityForResult(intent, REQUEST_CAMERA);



            activity.setOnActivityResult(new DevilSdk.OnActivityResult() {
                @Override
                public boolean onActivityResult(Activity parent, int requestCode, int resultCode, Intent intent) {
                    try{
                        // In multi mode any result code goes ahead, because the photos are read
                        // from MediaStore rather than from the returned intent.
                        if(requestCode == REQUEST_CAMERA && (resultCode == Activity.RESULT_OK || multi)){

                            if(multi){
                                // Calls galleryList with limit 50 and no hasPicture or hasVideo,
                                // so only the 50 newest images are scanned. Photos taken after the
                                // launch that fall outside those 50 are not returned.
                                galleryList(parent, new JSONObject().put("limit", 50), new DevilCameraCallback() {
                                    @Override
                                    public void onComplete(boolean result, String msg, JSONObject data) {
                                        try{
                                            JSONArray list = data.optJSONArray("list");
                                            JSONArray resultList = new JSONArray();
                                            for(int i = 0; i < list.length(); i++){
                                                JSONObject o = list.optJSONObject(i);
                                                long timeStamp = o.optLong("reg_date");
                                                /**
                                                 * 카메라를 띄운 이후에 추가된 사진만 결과로 돌려준다.
                                                 * */
                                                if(now < timeStamp){

                                                    String path = o.optString("image").replace("gallery://", "");
                                                    // The _i suffix keeps file names distinct when
                                                    // several photos are written within the same
                                                    // millisecond.
                                                    String outputFile = parent.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/temp" + System.currentTimeMillis() + "_"+i+".jpg";

                                                    Bitmap photo = DevilUtil.modifyOrientation(BitmapFactory.decodeFile(path), path);
                                                    photo.compress(Bitmap.CompressFormat.JPEG, 80, new FileOutputStream(outputFile));


                                                    o.put("image", outputFile);
                                                    resultList.put(o);
                                                }
                                            }

                                            callback.onComplete(true, "", new JSONObject().put("r", true).put("list", resultList));


                                        }catch (Exception e){
                                            DevilExceptionHandler.handle(e);
                                        }
                                    }
                                });
                            }else{
                                // In single mode, the reoriented bitmap overwrites the camera's
                                // output file at the same path, as a JPEG at quality 100.
                                Bitmap photo = DevilUtil.modifyOrientation(targetImagePath);

                                photo.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(targetImagePath));

                                // When saveGallery is true, a second copy is also written into the
                                // shared image collection; the callback still returns the private
                                // path.
                                if(param.optBoolean("saveGallery", false)){
                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                                    // From Q on, the row is marked pending while the JPEG is
                                    // written, then the flag is cleared with update so the image
                                    // becomes visible. Earlier versions have no such column.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) values.put(MediaStore.Images.Media.IS_PENDING, 1);
                                    Uri uri = parent.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                    if(uri != null){
                                        OutputStream out = parent.getContentResolver().openOutputStream(uri);
                                        photo.compress(Bitmap.CompressFormat.JPEG, 100, out);

                                        // The values are cleared so that the update changes only
                                        // IS_PENDING and leaves the MIME type as it is.
                                        values.clear();
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                            values.put(MediaStore.Images.Media.IS_PENDING, 0);
                                            parent.getContentResolver().update(uri, values, null, null);
                                        }
                                    }
                                }

                                callback.onComplete(true, "", new JSONObject().put("r", true).put("type", "image").put("image", targetImagePath));
                            }
                            // true marks the result as consumed. Any other request code, or a
                            // non-OK result outside multi mode, falls through to return false.
                            return true;
                        }
                    }catch (Exception e){
                        DevilExceptionHandler.handle(e);
                    }

                    return false;
                }
            });
        }catch (Exception e){
            DevilExceptionHandler.handle(e);
        }

    }
}
