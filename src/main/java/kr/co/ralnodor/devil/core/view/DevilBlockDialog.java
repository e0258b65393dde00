/*
 * Shows a named WildCardConstructor block inside a dialog that can add a title, yes and no
 * buttons, and a top or bottom slide-in. show builds everything once the window exists. It lays
 * out the fixed title and buttons, builds the block layer and can wire two named block views to
 * the same yes and no handlers. It then applies the data rules and registers the dialog with the
 * current JevilInstance, which dismiss undoes. The SelectListener hears true for yes and false for
 * no.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

/**
 * 블럭 태움 다이얼로그
 */
public class DevilBlockDialog extends Dialog {
    WildCardFrameLayout layer;
    Activity activity;
    NativeObject data;
    String blockName;
    String title;       //제목
    String yes;         //오케이 버튼문구
    String no;          //캔슬 버튼 문구
    /**
     * Only "top" and "bottom" change the animation and gravity; any other value, including null,
     * leaves the default window position.
     */
    String show;        //지금 지원: top와 bottom

    /**
     * Name of a node inside the block that acts as the yes button; null means none.
     */
    String yesNodeNameInBlock;

    /**
     * Name of a node inside the block that acts as the no button; null means none.
     */
    String noNodeNameInBlock;

    public void setNoNodeNameInBlock(String noNodeNameInBlock) {
        this.noNodeNameInBlock = noNodeNameInBlock;
    }

    public void setYesNodeNameInBlock(String yesNodeNameInBlock) {
        this.yesNodeNameInBlock = yesNodeNameInBlock;
    }

    /**
     * With autoDismiss off, yes and no leave the dialog open, and the listener can be called on
     * every press.
     */
    boolean autoDismiss = true;

    /**
     * 버튼을 누르면 자동으로 dismiss 할지 설정
     * @param autoDismiss true/false
     */
    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    public interface SelectListener {
        void onSelect(boolean v);
    }

    SelectListener callback;

    public DevilBlockDialog(Activity activity, String blockName, NativeObject data, String title, String yes, String no, String show, SelectListener callback) {
        super(activity);
        this.activity = activity;
        this.data = data;
        this.blockName = blockName;
        this.title = title;
        this.yes = yes;
        this.no = no;
        this.show = show;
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
        setContentView(R.layout.devil_block_dialog);
    }

    /**
     * The listener is told before the dialog closes. When the app runs full screen, full screen is
     * requested on the activity again afterwards. Unlike dismissWithCallback, this handler does
     * not clear the listener.
     */
    View.OnClickListener yesCallback = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if(callback != null) {
                    callback.onSelect(true);
                }

                if(autoDismiss) {
                    DevilBlockDialog.this.dismiss();
                }

                if (DevilSdk.getAppFullScreen()) {
                    DevilUtil.requestFullScreen(activity);
                }
            } catch (Exception e) {
                DevilExceptionHandler.handle(e);
            }
        }
    };


    /**
     * Same order as yesCallback, reporting false.
     */
    View.OnClickListener noCallback = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if(callback != null) {
                    callback.onSelect(false);
                }

                if(autoDismiss) {
                    DevilBlockDialog.this.dismiss();
                }

                if (DevilSdk.getAppFullScreen()) {
                    DevilUtil.requestFullScreen(activity);
                }
            } catch (Exception e) {
                DevilExceptionHandler.handle(e);
            }
        }
    };

    @Override
    public void show() {
        super.show();

        // The block's custom actions go to the activity of the current JevilInstance, which has to
        // be a DevilActivity for this cast to succeed.
        show((DevilActivity) JevilInstance.getCurrentInstance().getActivity());
    }

    /**
     * Expects the window to exist already, as it does after super.show; the passed callback
     * receives the block's custom actions.
     */
    public void show(WildCardMeta.WildCardConstructorInstanceCallback callback) {
        Window window = getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        //// 레이어 모드 입장 애니메이션        bottom과 top만 됨  /////////////////////////////////////////////////////////////////////////
        if("bottom".equals(show)) {
            WindowManager.LayoutParams wlmp = getWindow().getAttributes();
            wlmp.windowAnimations = R.style.devil_block_dialog_show_bottom;
            getWindow().setAttributes(wlmp);
            window.setGravity(Gravity.BOTTOM);
        } else if("top".equals(show)) {
            WindowManager.LayoutParams wlmp = getWindow().getAttributes();
            wlmp.windowAnimations = R.style.devil_block_dialog_show_top;
            getWindow().setAttributes(wlmp);
            window.setGravity(Gravity.TOP);
        }

        /// 제목 ////////////////////////////////////////////////////////////////////////////////////////////////
        TextView titleView = findViewById(R.id.title);

        if(title != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        /// yes, no ////////////////////////////////////////////////////////////////////////////////////////////////
        TextView yesView = findViewById(R.id.yes);
        TextView noView = findViewById(R.id.no);

        // The divider line follows the yes text: both show or both hide. Click listeners are set
        // even on hidden buttons.
        if(yes != null) {
            findViewById(R.id.line).setVisibility(View.VISIBLE);
            yesView.setText(yes);
            yesView.setVisibility(View.VISIBLE);
        } else {
            yesView.setVisibility(View.GONE);
            findViewById(R.id.line).setVisibility(View.GONE);
        }
        yesView.setOnClickListener(yesCallback);

        if(no != null) {
            noView.setText(no);
            noView.setVisibility(View.VISIBLE);
        } else {
            noView.setVisibility(View.GONE);
        }
        noView.setOnClickListener(noCallback);

        //////// 創造區段  /////////////////////////////////////////////////////////////////////////////////////////////
        String blockId = WildCardConstructor.getInstance().getBlockIdByName(blockName);

        // Without a block of that name, the dialog still shows the title and buttons, but layer
        // stays null.
        if(blockId != null) {
            JSONObject block = WildCardConstructor.getInstance().getBlockJson(blockId);
            FrameLayout parent = findViewById(R.id.content);

            layer = (WildCardFrameLayout) WildCardConstructor.constructLayer(activity, parent, block, callback);

            WildCardMeta meta = (WildCardMeta) layer.getTag(R.id.wcMeta);

            // The name has to match a node in the block; that node then answers exactly like the
            // fixed yes button.
            if(yesNodeNameInBlock != null) {
                meta.getView(yesNodeNameInBlock).setOnClickListener(yesCallback);
            }
            if(noNodeNameInBlock != null) {
                meta.getView(noNodeNameInBlock).setOnClickListener(noCallback);
            }

            //////창조 과정  /////////////////////////////////////////////////////////////////////////////////////////
            if("top".equals(show)) {
                // For "top", the block is pushed down by DevilUtil.getAndroidAdjustY before the
                // rules run.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) layer.getLayoutParams();
                layoutParams.topMargin = DevilUtil.getAndroidAdjustY(activity);
            }

            WildCardConstructor.applyRule(getContext(), layer, data);

            //// 적용덴 javascript code  //////////////////////////////////////////////////////////////////////////////

            meta.jevil = JevilInstance.getCurrentInstance().getJevilCtx();

            //// 응용///////////////////////////////////////////////////////////////////////////////////////////

            meta.created();         ///생성!!!!!!!!!!!!!

            meta.update(getContext());
        }

        // Registered on every show; dismiss removes it from the current instance again.
        JevilInstance.getCurrentInstance().addDialog(this);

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

        // The listener is cleared before it is called, so a dismissWithCallback made from inside
        // onSelect does not call it a second time.
        if(callback != null) {
            SelectListener callbackTemp = callback;
            callback = null;
            callbackTemp.onSelect(value);
        }

        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        JevilInstance.getCurrentInstance().removeDialog(this);
    }


    /**
     * Re-applies the rules to the layer built by show after data changes.
     */
    public void update() {
        WildCardConstructor.applyRule(getContext(), layer, data);
    }
}
