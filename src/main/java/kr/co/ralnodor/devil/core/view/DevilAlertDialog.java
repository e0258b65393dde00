/*
 * Shows alert and confirm dialogs whose body is a block that WildCardConstructor builds from the
 * templates alert-devil-template and confirm-devil-template. The static helpers put translated
 * texts into the block data and show the dialog. show then builds the block layer, applies its
 * rules to the data and ties it to the current Jevil context. The block's custom actions "yes" and
 * "no" come back through onInstanceCustomAction and end in dismissWithCallback, which answers the
 * SelectListener once.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDialog;

import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;
import kr.co.ralnodor.lang.Lang;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

/**
 * 알람 모달
 */
@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "WeakerAccess"})
public class DevilAlertDialog extends AppCompatDialog implements WildCardMeta.WildCardConstructorInstanceCallback {

    // Uses the platform's OK text and a cancelable dialog.
    public static boolean showAlertTemplate(Activity activity, String msg, SelectListener callback) {
        return showAlertTemplate(activity, msg, activity.getString(android.R.string.ok), true, callback);
    }

    // Returns false when the template block is missing or building fails, so the caller can show
    // another alert instead. The texts go through Lang.trans and reach the block as alert_msg and
    // alert_yes_text. The dialog is also recorded as the active alert when the activity is a
    // DevilActivity.
    public static boolean showAlertTemplate(Activity activity, String msg, String yesText, boolean cancel, SelectListener callback) {
        try {
            String blockTemplateId = WildCardConstructor.getInstance().getBlockIdByName("alert-devil-template");

            JSONObject j = new JSONObject().put("alert_msg", Lang.trans(msg)).put("alert_yes_text", Lang.trans(yesText));

            if(blockTemplateId != null) {
                DevilAlertDialog dialog = new DevilAlertDialog(activity, "alert-devil-template", RhinoUtil.toNativeObject(j), callback);
                dialog.setCancelable(cancel);
                dialog.show();


                if (activity instanceof DevilActivity) {
                    ((DevilActivity) activity).setActiveAlert(dialog);
                }

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    // Same lookup and false fallback as showAlertTemplate, with alert_no_text added. The dialog
    // keeps its default cancel behaviour and is not passed to setActiveAlert.
    public static boolean showConfirmTemplate(Activity activity, String msg, String yesText, String noText, SelectListener callback) {
        try {
            String blockTemplateId = WildCardConstructor.getInstance().getBlockIdByName("confirm-devil-template");

            JSONObject j = new JSONObject().put("alert_msg", Lang.trans(msg))
                    .put("alert_yes_text", Lang.trans(yesText))
                    .put("alert_no_text", Lang.trans(noText));

            if(blockTemplateId != null) {
                DevilAlertDialog dialog = new DevilAlertDialog(activity, "confirm-devil-template", RhinoUtil.toNativeObject(j), callback);
                dialog.show();

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }



    // Built by show and reused by update and setMessage; null until show has found the block.
    WildCardFrameLayout layer;
    Activity activity;
    NativeObject data;
    String blockName;


    public interface SelectListener {
        void onSelect(boolean v);
    }

    SelectListener callback;

    public DevilAlertDialog(Activity activity, String blockName, NativeObject data, SelectListener callback) {
        super(activity);
        this.activity = activity;
        this.data = data;
        this.blockName = blockName;
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DevilSdk.getAppFullScreen()) {
            DevilUtil.requestFullScreen(this);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

		getWindow().setBackgroundDrawable(new ColorDrawable(0));		///백그라운드 투명하게
		setContentView(R.layout.devil_alert_dialog);
    }

    @Override
    public void show() {
        // super.show runs onCreate first, so the content view exists before the block is built
        // into R.id.content.
        super.show();

        Window window = getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        /////// 创造区段  /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

        String blockId = WildCardConstructor.getInstance().getBlockIdByName(blockName);

        if(blockId != null) {
            JSONObject block = WildCardConstructor.getInstance().getBlockJson(blockId);
            FrameLayout parent = findViewById(R.id.content);


            // This dialog is passed as the instance callback, which is how the block's custom
            // actions reach onInstanceCustomAction.
            layer = (WildCardFrameLayout) WildCardConstructor.constructLayer(activity, parent, block, this);

            parent = layer;

            // The meta of the built layer is read from its wcMeta tag. The Jevil context,
            // created() and update below all go through it.
            WildCardMeta meta = (WildCardMeta) parent.getTag(R.id.wcMeta);

            ///창조 과정  /////////////////////////////////////////////////////////////////////////////////////////////////////////
            WildCardConstructor.applyRule(getContext(), layer, data);

            /////// 适用javascript code  //////////////////////////////////////////////////////////////////////////////////////////

            meta.jevil = JevilInstance.getCurrentInstance().getJevilCtx();

            /////응용 //////////////////////////////////////////////////////////////////////////////////////////////////////////////

            meta.created();         ///생성!!!!!!!!!!!!!

            meta.update(getContext());
        }


        findViewById(R.id.content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getTag() != null) {

                } else {

                }
            }
        });
    }

    /**
     * 콜백이 있는 dismiss
     * @param value 누른 버튼 (yes = true)
     */
    public void dismissWithCallback(boolean value) {


        // The listener is cleared after the first answer, so a second button press only dismisses.
        if(callback != null) {
            callback.onSelect(value);
            callback = null;
        }

        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }


    @Override
    public boolean onInstanceCustomAction(Context context, WildCardMeta v, String value, List<String> args, View _temp) {
        // Any other action value is ignored but is still reported as handled by returning true.
        if(value.equals("yes")) {
            dismissWithCallback(true);
        } else  if(value.equals("no")) {
            dismissWithCallback(false);
        }

        return true;
    }

    // Changes alert_msg in the shared data and reapplies the rules to layer, which only show
    // builds.
    public void setMessage(String msg) {
        try {
            JevilUtil.put(data, "alert_msg", msg);
            update();
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }



    public NativeObject getData() {
        return data;
    }

    // Re-applies the block's rules to layer with the current data, after that data has been
    // changed through getData or setMessage.
    public void update() {
        WildCardConstructor.applyRule(getContext(), layer, data);
    }
}
