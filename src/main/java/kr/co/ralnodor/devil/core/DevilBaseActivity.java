/*
 * Base activity for the SDK's screens. When created, it sets a white status bar with dark icons
 * and, if the SDK asks for full screen, immersive flags. On each resume it re-parses the launch
 * intent, sends the app back to the SDK's entry class when the screen's block data is missing, and
 * reports the screen to the event tracker. It also holds a loading indicator, alert helpers, an
 * optional wake lock, and hooks that other code registers through setters. Permission results go
 * to DevilPermission first; activity results go to the SDK-wide handlers first and then to a
 * one-shot per-screen handler.
 */
package kr.co.ralnodor.devil.core;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardEventTracker;
import kr.co.ralnodor.devil.core.link.DevilLink;
import kr.co.ralnodor.devil.core.permission.DevilPermission;
import kr.co.ralnodor.devil.core.view.DevilAlertDialog;
import kr.co.ralnodor.devil.core.view.DevilLoadingDialog;
import kr.co.ralnodor.devil.sound.DevilSound;

public class DevilBaseActivity extends AppCompatActivity {
    /**
     * setActiveAlertMessage and closeActiveAlert act on this only when it is a DevilAlertDialog or
     * an AlertDialog; any other type is ignored.
     */
    AppCompatDialog activeAlert;
    /**
     * Current loading dialog; showIndicator's default branch uses null to mean that none is
     * showing.
     */
    DevilLoadingDialog dialog;
    public interface OnBackPressCallback {
        boolean onBackPress();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The light-status-bar flag gives dark icons, which stay readable on the white bar set two
        // lines below.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(Color.WHITE);
        if (DevilSdk.getAppFullScreen()) {
            // Starts from the current flags so that the light-status-bar flag set above is kept
            // when the full-screen flags are OR-ed in.
            int flag = getWindow().getDecorView().getSystemUiVisibility();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                flag |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                flag |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // With sticky immersive mode, bars swiped in by the user appear briefly and then
                // hide again.
                flag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            getWindow().getDecorView().setSystemUiVisibility(flag);
        }
    }

    /**
     * Acquired at most once, by keepWake, and released in onDestroy.
     */
    PowerManager.WakeLock wakeLock;

    /**
     * FLAG_KEEP_SCREEN_ON lasts only while this window is visible. The partial wake lock keeps the
     * CPU running even with the screen off, until this screen is destroyed.
     */
    public void keepWake() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // The null check limits this to one acquisition per screen however often keepWake is
        // called, while the screen-on flag is added on every call.
        if (wakeLock == null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
            wakeLock.acquire();
        }
    }

    /**
     * projectId, screenId and screenName are reported to the event tracker on every resume; this
     * class never assigns them.
     */
    String projectId;
    String screenId;
    String screenName;

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Runs on every resume, not only at creation, and reads getIntent(), which onNewIntent
            // below does not replace.
            DevilLink.getInstance().parseIntent(this, getIntent());

            if (this instanceof DevilActivity) {
                // If the block data is not loaded or has no first block for this screen, the app
                // restarts at the SDK's entry class, clearing the activities above it, and this
                // screen finishes.
                if (WildCardConstructor.getInstance().getAllBlockJson() == null || WildCardConstructor.getInstance().getFirstBlockId(screenId) == null) {
                    Intent intent = new Intent(this, DevilSdk.get_class());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }

            // Still runs after the redirect above, so that screen view is reported too.
            WildCardEventTracker.getInstance().onScreen(projectId, screenId, screenName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showIndicator() {
        try {
            // A custom loading provider gets a new dialog on every call, with no check for one
            // already showing; the field keeps only the latest dialog.
            if (DevilSdk.getDevilLoadingDialogCallback() != null) {
                dialog = DevilSdk.getDevilLoadingDialogCallback().getLoading(this);
                if (dialog != null) {
                    dialog.show();
                }
            } else {
                // The default dialog is skipped when one is already showing or when the activity
                // is finishing.
                if (dialog == null && !this.isFinishing()) {
                    dialog = new DevilLoadingDialog(this);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Clears the reference on any dismissal, including a back press, so
                            // the next showIndicator builds a new dialog.
                            DevilBaseActivity.this.dialog = null;
                        }
                    });
                    dialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideIndicator() {
        try {
            if (dialog != null) {
                // The listener is removed first so that dismiss does not run it; the field is then
                // cleared directly.
                dialog.setOnDismissListener(null);
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        // Dismisses the indicator before the window goes away.
        hideIndicator();
        // Clears the sound module's tick callback so that no tick reaches a finished screen.
        DevilSound.getInstance().setTickCallback(null);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        hideIndicator();
        // Releases the single acquisition made in keepWake.
        if (wakeLock != null) wakeLock.release();
        super.onDestroy();
    }

    public void showAlert(String message) {
        // Not cancelable, so only OK closes it, and OK does nothing else.
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Cancelable: a back press or an outside touch closes it without calling callback.
     */
    public void showAlertWithConfirm(String message, DialogInterface.OnClickListener callback) {
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setCancelable(true)
                .create()
                .show();
    }

    /**
     * Both buttons share one callback, and which tells them apart (DialogInterface.BUTTON_POSITIVE
     * or BUTTON_NEGATIVE).
     */
    public void showAlertWithConfirmTwo(String message, DialogInterface.OnClickListener callback) {
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.no, callback)
                .setCancelable(true)
                .create()
                .show();
    }

    /**
     * Not cancelable, so the only way to close it is OK, which finishes the activity.
     */
    public void showAlertWithFinish(String message) {
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // DevilPermission returns true when it handled this request code; otherwise the platform's
        // default handling runs.
        if (!DevilPermission.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    DevilSdk.OnActivityResult onActivityResult;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SDK-wide handlers run in list order, and the first one to return true takes the result,
        // so the per-screen handler is skipped.
        for (DevilSdk.OnActivityResult handler : DevilSdk.getCustomActivityResult()) {
            if (handler.onActivityResult(this, requestCode, resultCode, data)) {
                return;
            }
        }

        // The per-screen handler is cleared only when it returns true, so a handler that declines
        // stays registered for later results.
        if (onActivityResult != null) {
            if (onActivityResult.onActivityResult(this, requestCode, resultCode, data)) {
                onActivityResult = null;
            }
        }
    }

    public void setOnActivityResult(DevilSdk.OnActivityResult onActivityResult) {
        this.onActivityResult = onActivityResult;
    }

    OnBackPressCallback onBackPressCallback;
    public void setOnBackPress(OnBackPressCallback onBackPressCallback) {
        this.onBackPressCallback = onBackPressCallback;
    }
    public OnBackPressCallback getOnBackPressCallback() {
        return onBackPressCallback;
    }

    public void setActiveAlert(AppCompatDialog dialog) {
        activeAlert = dialog;
    }
    public AppCompatDialog getActiveAlert() {
        return activeAlert;
    }
    public void setActiveAlertMessage(String message) {
        if (activeAlert instanceof DevilAlertDialog) {
            ((DevilAlertDialog) activeAlert).setMessage(message);
        } else if (activeAlert instanceof AlertDialog) {
            ((AlertDialog) activeAlert).setMessage(message);
        }
    }
    public void closeActiveAlert() {
        if (activeAlert instanceof DevilAlertDialog) {
            ((DevilAlertDialog) activeAlert).dismiss();
        } else if (activeAlert instanceof AlertDialog) {
            ((AlertDialog) activeAlert).dismiss();
        }
    }

    OnNewIntentCallback onNewIntentCallback;
    public void setOnNewIntentCallback(OnNewIntentCallback onNewIntentCallback) {
        this.onNewIntentCallback = onNewIntentCallback;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The callback receives the new intent; getIntent() still returns the old one because
        // setIntent is not called here.
        super.onNewIntent(intent);
        if (onNewIntentCallback != null) {
            onNewIntentCallback.onNewIntent(intent);
        }
    }

    public interface OnNewIntentCallback {
        void onNewIntent(Intent i);
    }
}
