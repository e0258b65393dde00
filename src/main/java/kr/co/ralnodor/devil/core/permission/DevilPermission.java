package kr.co.ralnodor.devil.core.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

/**
 * 권한관련 컨트롤
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class DevilPermission {

    private static DevilPermission instance;

    // 권한 요청용 리퀘스트코드
    public final static int DEVIL_REQUEST = 4187;


    // Created on first use and shared afterwards, so the pending callback is shared too.
    public static DevilPermission getInstance() {
        if(instance == null) {
            instance = new DevilPermission();
        }
        return instance;
    }


    public void request(Activity activity, String[] permissions, PermissionCallback callback) {

        // Clear any earlier pending callback, so a previous request's callback cannot receive this
        // request's result.
        this.callback = null;

        boolean getPermission = true;
        for(int i = 0; i < permissions.length; i++) {

            // From API 33 the storage permissions are not counted when deciding whether to ask.
            // They are still passed to requestPermissions below.
            if(isUncountedStorage(permissions[i])) {
                continue;
            }

            if(ActivityCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED)
                getPermission = false;
        }

        // When everything is already granted, the callback fires synchronously and no system
        // dialog appears.
        if(getPermission) {
            ///有权限
            callback.onComplete(true);
        } else {
            ///權限沒有
            this.callback = callback;
            ActivityCompat.requestPermissions(activity, permissions, DEVIL_REQUEST);        /// 權限要求
        }
    }

    PermissionCallback callback = null;

    /**
     * The storage permissions from API 33, where the system no longer grants them: neither asking
     * nor the result counts them.
     */
    static boolean isUncountedStorage(String permission) {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                && (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission) || Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission));
    }

    /**
     * 要求权限的callback
     * @param requestCode 代码
     * @param permissions 权限
     * @param grantResults 结果
     * @return  true = 已处理本请求的结果, false = 不是本请求的结果
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with another request code are left to other handlers. Success requires every
        // entry to be granted, except the storage permissions from API 33 (isUncountedStorage).
        if (requestCode == DEVIL_REQUEST) {
            boolean success = true;
            for(int i = 0; i < grantResults.length; i++) {
                if(isUncountedStorage(permissions[i]))
                    continue;
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    success = false;
            }

            if(callback != null) {
                if(success) {
                    callback.onComplete(true);
                } else {
                    callback.onComplete(false);
                }
                // Cleared so each request's callback fires at most once.
                callback = null;
            }
            // Returns true for this request code even when no callback is pending.
            return true;
        }
        return false;
    }


    public interface PermissionCallback {
        void onComplete(boolean success);
    }
}
