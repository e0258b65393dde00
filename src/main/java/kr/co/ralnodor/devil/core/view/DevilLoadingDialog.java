/*
 * Shows a transparent-background loading dialog. When the app runs full screen, the dialog also
 * goes full screen and full screen is re-applied to the activity on dismiss. Otherwise the dialog
 * has no title and does not dim the screen behind it.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.DevilUtil;

public class DevilLoadingDialog extends Dialog {
    AppCompatActivity activity;
    public DevilLoadingDialog(AppCompatActivity context) {
        super(context);
        activity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if (DevilSdk.getAppFullScreen()) {
            DevilUtil.requestFullScreen(this);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Clearing the dim flag keeps the screen behind the loading indicator at full
            // brightness.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.devil_sdk_loading);
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Full screen is re-applied to the activity after the dialog closes, as the dialog's
        // dismissal may have brought the system bars back.
        if (DevilSdk.getAppFullScreen()) DevilUtil.requestFullScreen(activity);

    }
}
