/*
 * Shows a modal one-line text prompt on demand. The constructor only stores the activity and the
 * callback, and each show call builds a new field and dialog, so nothing typed carries over
 * between calls. The text is read only when OK is pressed.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import kr.co.ralnodor.devil.R;

/**
 * A dialog with one line of text entry. OK hands the entered text to the listener; Cancel closes
 * it without a call.
 */
public class DevilInputDialog {

    Activity activity;
    CompleteListener listener;

    public interface CompleteListener {
        void onComplete(String str);
    }

    public DevilInputDialog(Activity activity, CompleteListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void show() {
        final EditText editText = new EditText(activity);
        editText.setSingleLine();
        editText.setInputType(InputType.TYPE_CLASS_TEXT);

        // Converts 20 dp to whole pixels for the screen density, e.g. 20 × 2.0 = 40 px at density
        // 2.0, so the inset looks the same on every screen.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics());
        // The field is wrapped in a container because margins on its layout params only take
        // effect inside a parent layout. No bottom margin is set.
        FrameLayout container = new FrameLayout(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = margin;
        lp.rightMargin = margin;
        lp.topMargin = margin;
        container.addView(editText, lp);

        new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setView(container)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read at the moment OK is tapped, and an empty field gives an
                        // empty string. The listener is called without a null check, so it must be
                        // non-null.
                        listener.onComplete(editText.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }
}
