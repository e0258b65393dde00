/*
 * Builds and refreshes extension views, such as billboard pager dots or page numbers, text inputs,
 * check boxes, draggable progress bars, star ratings and custom hooks, from layout JSON nodes.
 * construct turns a node's "extension" object into a view once, and update is then called again on
 * each data refresh with the rule that holds that view. Each extension reads its settings from
 * numbered "selectN" keys. Per-view state lives on the ReplaceRuleExtention: constructed makes
 * listeners attach only once, extensionHolder keeps a touch listener or cached star views, and
 * extraInt marks a progress drag in progress. Values are read from and written to
 * meta.correspondData, so scripts and other rules see what the user changed.
 */
package kr.co.ralnodor.devil.extension;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.MappingSyntaxInterpreter;
import kr.co.ralnodor.devil.RepeatRuleViewPagerAdapter;
import kr.co.ralnodor.devil.ReplaceRuleExtention;
import kr.co.ralnodor.devil.ReplaceRuleRepeat;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;
import kr.co.ralnodor.devil.extra.WildCardTrace;
import kr.co.ralnodor.devil.trigger.Trigger;
import kr.co.ralnodor.devil.trigger.action.Action;
import kr.co.ralnodor.devil.view.WildCardEditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class ExtensionConstructor {

    /**
     * Each type code equals the index of its name in typestrings, and fromString depends on that.
     * Reordering either list changes which extension a layout node gets.
     */
    public static final int BILL_BOARD_PAGER = 0;

    public static final int STAR_RATING = 1;

    public static final int LOTTIE = 2;

    public static final int CUSTOM = 3;

    public static final int INPUT = 4;

    public static final int CHECKBOX = 5;

    public static final int PROGRESS_BAR = 6;

    public static final int UNDEFINED = -1;

    /**
     * Filled lazily on the first fromString call and only read after that.
     */
    private static final Map<String, Integer> typeCache = new HashMap<>();
    /**
     * Matched case-sensitively, so "starRating" resolves to 1 but "starrating" resolves to
     * UNDEFINED.
     */
    private static final String[] typestrings = new String[] {
            "billboardpager", "starRating", "lottie", "custom", "input", "checkbox", "progressBar"
    };

    /**
     * Maps an extension type name to its code by looking it up in the cache. For example "input"
     * gives 4, and any unknown, empty or null name gives UNDEFINED (-1).
     */
    public static int fromString(String s) {
        if(typeCache.size() == 0) {
            for(int i = 0; i < typestrings.length; i ++) {
                typeCache.put(typestrings[i], i);
            }
        }

        // A null from the map means the name is absent. Unboxing it directly would throw, so the
        // null case returns UNDEFINED first.
        if(typeCache.get(s) == null) {
            return UNDEFINED;
        }

        return typeCache.get(s);

    }

    /**
     * Reads "type" from the node passed in, while construct and update read it from the node's
     * "extension" object. Callers must pass the matching level.
     */
    public static int getExtensionType(JSONObject replaceNode) {
        return fromString(replaceNode.optString("type"));
    }

    /**
     * Creates the view for one extension node. Some types return a configured view, some return an
     * empty container that update fills in later, and unsupported types return null.
     */
    public static View construct(Context context, View viewContainer, JSONObject replaceNode, WildCardMeta meta) {
        String nodeName = replaceNode.optString("name");
        JSONObject extensionNode = replaceNode.optJSONObject("extension");
        // A node without an "extension" object makes this line throw before the try below is
        // entered, so the caller sees that exception.
        int type = fromString(extensionNode.optString("type"));

        // Only the billboard branch assigns result and breaks. Every other branch returns
        // directly, and an exception in any branch is printed and then the current result is
        // returned, which is null except for the billboard control.
        View result = null;
        try {
            switch (type) {

                case BILL_BOARD_PAGER: {
                    BillBoardPagerControl billboardPagerControlView = new BillBoardPagerControl(context);
                    result = billboardPagerControlView;

                    // select3 names the pager node whose pages this control follows. select4 and
                    // select5 are indicator sizes, and select6 to select8 are color strings.
                    String viewPagerNodeName = extensionNode.optString("select3");
                    int circleRadius = extensionNode.optInt("select4", 0);
                    int circlePadding = extensionNode.optInt("select5",0);
                    String activeColor = extensionNode.optString("select6", null);
                    String inactiveInnerColor = extensionNode.optString("select7", null);
                    String inactiveBorderColor = extensionNode.optString("select8", null);

                    String viewpagerType = extensionNode.optString("select9", null);

                    // 숫자형이면 원래 만들어져 있는 텍스트뷰를 생성해주고 리턴한다.
                    if("number".equals(viewpagerType)) {
                        return WildCardUtil.createTextView(context, viewContainer, replaceNode, nodeName, meta, null, null, WildCardConstructor.getTextProcessCallback());
                    }

                    // Radius and padding override the indicator defaults only when positive. Each
                    // color is applied only when its key is present.
                    if (circleRadius > 0)
                        billboardPagerControlView.getPageIndicator().setCircleRadius(circleRadius);
                    if (circlePadding > 0)
                        billboardPagerControlView.getPageIndicator().setCirclePadding(circlePadding);
                    if (activeColor != null)
                        billboardPagerControlView.getPageIndicator().setActiveColor(Color.parseColor(activeColor));
                    if (inactiveInnerColor != null)
                        billboardPagerControlView.getPageIndicator().setInactiveInnerColor(Color.parseColor(inactiveInnerColor));
                    if (inactiveBorderColor != null)
                        billboardPagerControlView.getPageIndicator().setInactiveBorderColor(Color.parseColor(inactiveBorderColor));

                    // Adds the action to a trigger for "applyRuleAll" on the root node, so each
                    // time meta fires that trigger the dots are redrawn from the pager's current
                    // page and count.
                    BillBoardPageUpdateAction billBoardPageUpdateAction = new BillBoardPageUpdateAction(context, meta, billboardPagerControlView, viewPagerNodeName);
                    Trigger t = new Trigger(context, meta, "applyRuleAll", "NODE_NAME_ROOT", viewContainer);
                    t.addAction(billBoardPageUpdateAction);
                    meta.addTriggerAction(t);
                    break;
                }

                case INPUT :
                    String watchKey = extensionNode.optString("select3");
                    // select3 is the data key this field is bound to. update reads the same key to
                    // push data values back into the field.
                    final WildCardEditText et = new WildCardEditText(context, meta, watchKey);

                    final JSONObject textSpec = replaceNode.optJSONObject("textSpec");
                    if (textSpec != null) {
                        float fontSize = WildCardConstructor.getTextProcessCallback().getTextSizeDip(textSpec.optInt("textSize"));

                        float defaultSizeDip;
                        if(WildCardConstructor.getTextProcessCallback()!=null)
                            defaultSizeDip = WildCardConstructor.getTextProcessCallback().getTextSizeDip(textSpec.optInt("textSize"));
                        else
                            defaultSizeDip=fontSize;

                        // The size is given in dip, so the system font-scale setting does not
                        // enlarge it the way an sp size would.
                        et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultSizeDip);

                        String textColor = textSpec.optString("textColor");
                        // A missing textColor yields an empty string, which parseColor rejects.
                        // The catch then returns null for this input node.
                        et.setTextColor(Color.parseColor(textColor));
                        String inputHint = textSpec.optString("text");

                        // The hint is translated when a translator is installed, and otherwise
                        // shown as written.
                        et.setHint(WildCardConstructor.textTranslater!=null?WildCardConstructor.textTranslater.trans(inputHint):inputHint);

                        int valignment = textSpec.optInt("valignment", 1);
                        int alignment = textSpec.optInt("alignment", 1);

                        // alignment is expected as a Gravity value whose default of 1 is
                        // CENTER_HORIZONTAL. Full CENTER (17) is narrowed to horizontal so it does
                        // not also force vertical centering over valignment.
                        if (alignment == Gravity.CENTER)
                            alignment = Gravity.CENTER_HORIZONTAL;

                        // valignment uses its own codes, 0 for top, 1 for center and 2 for bottom,
                        // and any other value passes through as raw gravity. For example alignment
                        // 17 with valignment 0 gives CENTER_HORIZONTAL | TOP.
                        if (valignment == 0)
                            valignment = Gravity.TOP;
                        else if (valignment == 1)
                            valignment = Gravity.CENTER_VERTICAL;
                        else if (valignment == 2)
                            valignment = Gravity.BOTTOM;

                        et.setGravity(valignment | alignment);
                    }

                    // Clearing the background removes the default EditText underline and padding
                    // drawable. Before API 16 the call is skipped.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
                        et.setBackground(null);

                    final String secure = extensionNode.optString("select4");
                    final String select5 = extensionNode.optString("select5");
                    String imeAction = extensionNode.optString("select6");
                    String inputType = extensionNode.optString("select7");
                    String select9 = extensionNode.optString("select9", null);

                    // select10 "Y" lets a multiline field grow in height, and any other value or a
                    // missing key means "N".
                    String select10 = extensionNode.optString("select10", "N");

                    // The hint color is a fixed gray unless select9 gives a color string, and
                    // parseColor throws on an invalid one.
                    if(select9 == null)
                        et.setHintTextColor(Color.parseColor("#8D8D8D"));
                    else
                        et.setHintTextColor(Color.parseColor(select9));

                    // When the field loses focus, the global text-edit listener, if one is
                    // registered, is told which field and meta changed.
                    et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if(!hasFocus && WildCardConstructor.getInstance().getTextEditChangeLinstener() != null){
                                WildCardConstructor.getInstance().getTextEditChangeLinstener().textChanged(meta, et);
                            }
                        }
                    });

                    // A secure field is always a masked text password, whatever select7 says. Only
                    // non-secure fields look at the input type.
                    if (secure != null && secure.equals("Y")) {
                        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    } else if ("number".equals(inputType)) {
                        // "number" uses the phone class, which opens a dial-pad style keyboard
                        // rather than the plain numeric one used by number_decimal.
                        et.setInputType(InputType.TYPE_CLASS_PHONE);
                    } else if ("number_decimal".equals(inputType)) {
                        et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    }else if ("number_comma".equals(inputType)){
                        et.setInputType(InputType.TYPE_CLASS_NUMBER);
                        // Digits only, and the field is told to insert thousands separators
                        // itself.
                        et.setAutoComma(true);
                    } else if ("multiline".equals(inputType)) {
                        et.setSingleLine(false);
                        et.setMaxLines(100);
                        et.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                        et.setVerticalScrollBarEnabled(true);
                        et.setMovementMethod(new ScrollingMovementMethod());
                        et.setScroller(new Scroller(context));
                        et.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

                        // Allows up to 100 lines of content, but the visible height is capped by
                        // maxLine, which defaults to 15. For example select8 "4" limits it to 4
                        // lines.
                        int maxLine = 15;
                        String select8 = extensionNode.optString("select8", null);
                        if (select8!=null && !select8.isEmpty()) {
                            // A non-numeric select8 throws here. The catch then returns null
                            // instead of the field.
                            maxLine = Integer.parseInt(select8);
                        }

                        et.setVariableHeight(select10.equals("Y")?true:false);
                        et.setMultiline(maxLine);

                        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    } else {
                        et.setInputType(InputType.TYPE_CLASS_TEXT);
                    }

                    // Stores the node's frame height, converted from design units to pixels, as
                    // the field's base height. A node without "frame" throws here and the field is
                    // dropped.
                    et.setOriginalHeight(WildCardUtil.convertSketchToPixel(context, (float)replaceNode.optJSONObject("frame").optDouble("h")));

                    // An empty or unknown select6 falls through to DONE.
                    if ("search".equals(imeAction))
                        et.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                    else if ("next".equals(imeAction))
                        et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    else if ("enter".equals(imeAction))
                        et.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                    else // Gone Keyboard
                        et.setImeOptions(EditorInfo.IME_ACTION_DONE);

                    // select5 holds the action run when the keyboard action key or Enter is
                    // pressed. Without it no editor listener is set and default IME handling
                    // applies.
                    if (select5!=null && !select5.isEmpty()) {
                        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH || (event !=null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                                    if (!WildCardUtil.isEmpty(select5)) {
                                        // Text in "Jevil.script(" form is parsed as action syntax,
                                        // and anything else is run directly as script. Both run
                                        // under a "nodeClicked" trigger for this node.
                                        if (select5.startsWith("Jevil.script(")) {
                                            Action.parseAndConducts(new Trigger(context, meta, "nodeClicked", nodeName, viewContainer), select5, context, meta);
                                        } else {
                                            Action.script(new Trigger(context, meta, "nodeClicked", nodeName, viewContainer), select5, context, meta);
                                        }
                                    }
                                    // Returning true consumes the action, so TextView's own
                                    // handling, such as moving focus on Next, is skipped. Other
                                    // action ids return false and keep that handling.
                                    return true;
                                }
                                return false;
                            }
                        });
                    }

                    String maxLength = extensionNode.optString("select12");
                    if (maxLength!=null && !maxLength.isEmpty()) {
                        // select12 caps the number of characters, and a non-numeric value throws
                        // and drops the field.
                        et.setMaxLength(Integer.parseInt(maxLength));
                    }

                    String inputChanged = extensionNode.optString("select13");
                    if(inputChanged != null && !inputChanged.isEmpty()) {
                        // select13 is run as script on every change the field reports, under a
                        // "nodeClicked" trigger for this node.
                        et.setTextChangeCallback(new WildCardEditText.TextChangeCallback() {
                            @Override
                            public void onChange(String input) {
                                Action.script(new Trigger(context, meta, "nodeClicked", nodeName, viewContainer), inputChanged, context, meta);
                            }
                        });
                    }

                    String inputFocus = extensionNode.optString("select14");
                    if(inputFocus != null && !inputFocus.isEmpty()) {
                        // select14 runs on both gaining and losing focus, since hasFocus is not
                        // checked. This call replaces the focus listener set above.
                        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                Action.script(new Trigger(context, meta, "nodeClicked", nodeName, viewContainer), inputFocus, context, meta);
                            }
                        });
                    }

                    return et;
                case CHECKBOX :
                    // Checkbox, progress bar and star rating each return an empty top-left,
                    // wrap-content horizontal row here. Their behavior is added in update once the
                    // rule and its child views exist.
                    LinearLayout box = new LinearLayout(context);
                    box.setOrientation(LinearLayout.HORIZONTAL);
                    box.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));

                    return box;
                case PROGRESS_BAR :
                    LinearLayout box2 = new LinearLayout(context);
                    box2.setOrientation(LinearLayout.HORIZONTAL);
                    box2.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));

                    return box2;
                case STAR_RATING : {
                    LinearLayout box3 = new LinearLayout(context);
                    box3.setOrientation(LinearLayout.HORIZONTAL);
                    box3.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP));

                    return box3;
                }
                case CUSTOM :
                    // With no custom handler installed, control falls through to default and
                    // returns null.
                    if(WildCardConstructor.customExtension != null) {
                        return WildCardConstructor.customExtension.onCreate(context, meta, extensionNode);
                    }
                default:
                    return null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /** "page / count" of the pager's data, an infinite pager's position reduced to it. */
    static String pageNumber(ViewPager vp, int position) {
        int count = ((RepeatRuleViewPagerAdapter) vp.getAdapter()).getRealCount();
        // With a real count of 3, position 7 gives 7 % 3 + 1 = 2, so the text is "2 / 3". An empty
        // pager keeps the page at 1 and gives "1 / 0" without dividing by zero.
        return (count > 0 ? position % count + 1 : 1) + " / " + count;
    }

    /**
     * Reapplies current data to an extension view built earlier and attaches listeners on the
     * first call, guarded by rule.constructed. Any exception inside is passed to WildCardTrace, so
     * a bad node leaves its view as it was.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void update(Context context, WildCardMeta meta, ReplaceRuleExtention rule, NativeObject correspondData) {
        try {
            JSONObject replaceNode = rule.replaceJsonLayer;
            JSONObject extensionNode = rule.replaceJsonLayer.optJSONObject("extension");
            int type = fromString(extensionNode.optString("type"));

            switch (type) {
                case BILL_BOARD_PAGER :
                    // Only the number-style billboard needs refreshing here. The dot style is
                    // redrawn by BillBoardPageUpdateAction.
                    String select9 = extensionNode.optString("select9", null);
                    if("number".equals(select9)) {
                        String viewPagerNodeName = extensionNode.optString("select3");
                        // The pager node's view is expected to hold the ViewPager as its first
                        // child, and this rule's view to hold the label TextView as its first
                        // child.
                        final ViewPager vp = ((ViewPager)((ViewGroup)meta.getView(viewPagerNodeName)).getChildAt(0));
                        final TextView tv = ((TextView) ((ViewGroup)rule.replaceView).getChildAt(0));
                        int count = ((RepeatRuleViewPagerAdapter) vp.getAdapter()).getRealCount();
                        // Each refresh shows the current page of the real count, and the label is
                        // hidden when there are 0 or 1 pages. With 3 pages it shows "1 / 3", and
                        // selecting position 2 shows "3 / 3".
                        tv.setText(pageNumber(vp, vp.getCurrentItem()));
                        rule.replaceView.setVisibility(count > 1 ? View.VISIBLE : View.GONE);

                        // The page listener is added once per rule. Later refreshes only rewrite
                        // the text and visibility.
                        if(!rule.constructed) {
                            rule.constructed = true;
                            vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                }

                                @Override
                                public void onPageSelected(int position) {
                                    tv.setText(pageNumber(vp, position));
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {

                                }
                            });
                        }
                    }
                    break;
                case INPUT :
                    // The rule's view is a FrameLayout whose first child is the field built in
                    // construct.
                    final EditText editText = (EditText) ((FrameLayout)rule.replaceView).getChildAt(0);
                    String text = extensionNode.optString("select3");
                    // select3 is a data key, and a missing value shows as an empty field.
                    text = JevilUtil.getString(correspondData, text, "");

                    // setText is called only when the text differs. That keeps the cursor where it
                    // is and avoids firing text-change handling on every refresh.
                    if(!editText.getText().toString().equals(text)) {
                        editText.setText(text);
                    }

                    break;
                case CUSTOM :
                    if(WildCardConstructor.customExtension != null) {
                        WildCardConstructor.customExtension.onUpdate(context, rule.replaceView, meta, extensionNode, correspondData);
                    }
                    break;
                case PROGRESS_BAR :
                    // extraInt holds the active pointer id while a drag runs and is reset to -1
                    // when the drag ends. Refreshes in between are skipped so data updates do not
                    // move the bar under the finger.
                    if(rule.extraInt==-1) {
                        // select3 names the track view and select4 the data key holding the 0 to
                        // 100 value. select5 names an optional thumb, select6 "Y" enables touch,
                        // select7 is the drag-end script and select9 runs on every move.
                        String progressName = extensionNode.optString("select3");
                        String valueKey = extensionNode.optString("select4");
                        String barName = extensionNode.optString("select5");
                        String movableBtn = extensionNode.optString("select6");
                        String dragEndCallback = extensionNode.optString("select7");
                        String progressCallback = extensionNode.optString("select9");

                        String verticalstr = extensionNode.optString("select8");
                        // select8 "Y" makes the bar fill upward from the bottom instead of left to
                        // right.
                        final boolean isVertical = "Y".equals(verticalstr);

                        View seekBar = null;
                        // The thumb is optional, and with no bar name seekBar stays null for
                        // rateToView.
                        if(barName != null && !barName.equals(""))
                            seekBar = meta.getView(barName);

                        boolean canTouchBar = "Y".equals(movableBtn);

                        View progressBarContainer = rule.replaceView;
                        View progressBarRelative = meta.getView(progressName);
                        final View  newSeekBar = seekBar;

                        // The value comes from meta's own data rather than the correspondData
                        // argument, the same map the touch handler writes to.
                        int value = JevilUtil.getInt(meta.correspondData, valueKey);
                        ProgressUtil.rateToView(value, isVertical, progressBarContainer, progressBarRelative, seekBar, false);

                        // The touch listener is attached only when select6 is "Y" and only on the
                        // first refresh.
                        if(canTouchBar && !rule.constructed) {

                            rule.constructed = true;

                            // These fields keep the down position and the starting sizes between
                            // the DOWN and later MOVE and UP events of one gesture.
                            View.OnTouchListener ontl = new View.OnTouchListener() {
                                float pstartX, pstartY, startX, startY, startHeight;
                                int pid;
                                long downtime;

                                @SuppressLint("ClickableViewAccessibility")
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    try {
                                        float progress;
                                        pid = event.getPointerId(0);
                                        // Marks a drag as active so update skips redrawing until
                                        // the gesture ends.
                                        rule.extraInt = pid;
                                        FrameLayout.LayoutParams seekBarParam = ((FrameLayout.LayoutParams)progressBarContainer.getLayoutParams());
                                        // The track's left and top margins and its size come from
                                        // its layout params. That makes touch positions, taken on
                                        // the track's parent, comparable to the track.
                                        float startMargin = ((FrameLayout.LayoutParams)progressBarRelative.getLayoutParams()).leftMargin;
                                        int progressBarTopMargin = ((FrameLayout.LayoutParams)progressBarRelative.getLayoutParams()).topMargin;
                                        final float progressBarWidth = (float)progressBarRelative.getLayoutParams().width;
                                        final float progressBarHeight = (float)progressBarRelative.getLayoutParams().height;

                                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                            downtime = System.currentTimeMillis();
                                            if(isVertical)
                                            {
                                                pstartX = event.getX(pid);
                                                pstartY = event.getY(pid);
                                                startX = seekBarParam.width;

                                                // For a vertical bar, startHeight is the unfilled
                                                // part of the track. For example a 200 px track with
                                                // a 50 px fill starts at 150.
                                                startHeight = progressBarHeight - (float)seekBarParam.height;
                                                startY = JevilUtil.getInt(meta.correspondData, valueKey);

                                            } else {
                                                pstartX = event.getX(pid);
                                                pstartY = event.getY(pid);
                                                startX = seekBarParam.width;
                                                startHeight = seekBarParam.height;
                                                startY = JevilUtil.getInt(meta.correspondData, valueKey);

                                            }
                                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                            float currentX = event.getX(pid);
                                            float currentY = event.getY(pid);
                                            // The fill width follows the finger's horizontal
                                            // travel from the down point. For example a 150 px
                                            // start width dragged 30 px right becomes 180, which
                                            // is 60 percent of a 300 px track.
                                            float newWidth = startX - (pstartX - currentX);
                                            float newHeight = 0;

                                            // Clamped to the track so the percentage stays within
                                            // 0 to 100.
                                            if (newWidth < 0f) {
                                                newWidth = 0f;
                                            } else if (newWidth > progressBarWidth) {
                                                newWidth = progressBarWidth;
                                            }

                                            progress = newWidth / progressBarWidth * 100;


                                            if(isVertical) {
                                                // The unfilled height grows as the finger moves
                                                // down. With startHeight 150, dragging 50 px up
                                                // leaves 100 of 200 unfilled, so progress is 100 -
                                                // 50 = 50.
                                                newHeight = startHeight - (pstartY - currentY);

                                                if (newHeight < 0f) {
                                                    newHeight = 0f;
                                                } else if (newHeight > progressBarHeight) {
                                                    newHeight = progressBarHeight;
                                                }

                                                progress = 100 - newHeight / progressBarHeight * 100;
                                            }

                                            Log.i("progress", progress + " " + pstartX);
                                            // Truncated to an int, so 59.9 is stored as 59.
                                            int fProgress = (int) progress;

                                            ProgressUtil.rateToView(fProgress, isVertical, progressBarContainer, progressBarRelative, newSeekBar,false);
                                            // The new value is written back under the same key on
                                            // every move, so scripts and later refreshes read it.
                                            JevilUtil.put(meta.correspondData, valueKey, fProgress);

                                            // The per-move script runs with meta's data and its
                                            // result is ignored. An empty select9 skips it.
                                            if(!progressCallback.isEmpty())
                                                JevilInstance.getCurrentInstance().getJevilCtx().code(JevilInstance.getCurrentInstance().getActivity(), progressCallback, meta.correspondData, meta, new JevilCtx.CodeComplete() {
                                                    @Override
                                                    public void complete(boolean success, String retVal) {}
                                                });

                                        } else {
                                            if (pid != -1) {
                                                // A gesture shorter than 100 ms counts as a tap and
                                                // jumps to the touched x (y on a vertical bar, full
                                                // at the top). With a 20 px margin on a 300 px bar,
                                                // a tap at x 170 gives (150/300)*100 = 50, clamped
                                                // to 0..100. Longer gestures instead run the
                                                // drag-end script.
                                                if (System.currentTimeMillis() - downtime < 100L) {
                                                    progress = isVertical ? 100 - ((pstartY - progressBarTopMargin) / progressBarHeight) * 100 : ((pstartX - startMargin) / progressBarWidth) * 100;

                                                    progress = (progress > 100 ? 100 : progress);
                                                    progress = (progress < 0 ? 0 : progress);

                                                    ProgressUtil.rateToView((int) progress, isVertical, progressBarContainer, progressBarRelative, newSeekBar, true);
                                                    JevilUtil.put(meta.correspondData, valueKey, (int) progress);
                                                } else {
                                                    if (!dragEndCallback.isEmpty()) {
                                                        JevilInstance.getCurrentInstance().getJevilCtx().code(JevilInstance.getCurrentInstance().getActivity(), dragEndCallback, meta.correspondData, meta, new JevilCtx.CodeComplete() {
                                                            @Override
                                                            public void complete(boolean success, String retVal) {

                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                            // Any event other than DOWN or MOVE, including cancel,
                                            // ends the gesture and clears the drag marker so
                                            // refreshes draw again.
                                            rule.extraInt = -1;
                                            pid = -1;
                                        }
                                    } catch (Exception e) {
                                        // Errors are reported rather than thrown out of the touch
                                        // callback. The event is consumed in every case so the
                                        // parent keeps receiving the gesture.
                                        DevilExceptionHandler.handle(e);
                                    }
                                    return true;
                                }
                            };
                            // Keeps the listener on the rule, and the listener is attached to the
                            // track's parent frame so touches anywhere in that frame drive the
                            // bar.
                            rule.extensionHolder = ontl;
                            final WildCardFrameLayout touchView = (WildCardFrameLayout)progressBarRelative.getParent();
                            touchView.setOnTouchListener(ontl);
                        }
                    }
                    break;
                case CHECKBOX :
                    final String checkBoxNodeName = rule.nodeName;
                    // select3 and select4 name the views shown for on and off. select5 is the data
                    // key, select6 the value stored when on, select7 "Y" makes it start on when
                    // the key is absent, and select8 is the click action.
                    final String onNodeName = extensionNode.optString("select3");
                    final String offNodeName = extensionNode.optString("select4");
                    final String watch = extensionNode.optString("select5");
                    final String value = extensionNode.optString("select6");
                    final String isOn = extensionNode.optString("select7");
                    final String clicked = extensionNode.optString("select8");
                    // Looked up from views already generated for this meta, so both nodes must
                    // exist before the first refresh.
                    final View onNodeView = meta.generatedViews.get(onNodeName);
                    final View offNodeView = meta.generatedViews.get(offNodeName);
                    if(!rule.constructed) {
                        rule.constructed = true;

                        ((WildCardFrameLayout)rule.replaceView).setEffect(false);
                        rule.replaceView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // The current state is on when the stored value equals
                                    // select6. With no stored value it falls back to whether
                                    // select6 itself is "Y".
                                    boolean attachCondition = JevilUtil.getString(meta.correspondData, watch, null)==null?"Y".equals(value):JevilUtil.getString(meta.correspondData, watch).equals(value);
                                    // A click flips the state. Turning on stores select6 and
                                    // turning off always stores "N", and the content description
                                    // gets the matching suffix for accessibility.
                                    if(!attachCondition) {
                                        onNodeView.setVisibility(View.VISIBLE);
                                        offNodeView.setVisibility(View.GONE);
                                        JevilUtil.put(meta.correspondData, watch, value);
                                        rule.replaceView.setContentDescription(((WildCardFrameLayout)rule.replaceView).getName() + " 켜짐");
                                    } else {
                                        onNodeView.setVisibility(View.GONE);
                                        offNodeView.setVisibility(View.VISIBLE);
                                        JevilUtil.put(meta.correspondData, watch, "N");
                                        rule.replaceView.setContentDescription(((WildCardFrameLayout)rule.replaceView).getName() + " 꺼짐");
                                    }

                                    // The click action runs after the new state is stored, so it
                                    // sees the toggled value.
                                    if(!WildCardUtil.isEmpty(clicked)) {
                                        Action.parseAndConducts(new Trigger(context, meta, "nodeClicked", rule.nodeName, rule.replaceView), clicked, context, meta);
                                    }

                                    // Any "nodeClicked" trigger registered for this checkbox node
                                    // is also fired after the toggle.
                                    Map<String, Trigger> triggerMap = meta.triggersByName.get(checkBoxNodeName);
                                    if(triggerMap!=null && triggerMap.get("nodeClicked") != null) {
                                        triggerMap.get("nodeClicked").doAllActions();
                                    }
                                } catch (Exception e) {
                                    WildCardTrace.e(e);
                                }
                            }
                        });
                    }

                    // On refresh, an absent key takes its initial state from select7. Otherwise
                    // the state is on only if the stored value equals select6.
                    boolean attachCondition = JevilUtil.getString(meta.correspondData, watch, null)==null?"Y".equals(isOn):JevilUtil.getString(meta.correspondData, watch, "").equals(value);
                    if(attachCondition) {
                        onNodeView.setVisibility(View.VISIBLE);
                        offNodeView.setVisibility(View.GONE);
                        // Writing the state back means the key is set after a refresh, so the
                        // click handler above then reads a stored value rather than its fallback.
                        JevilUtil.put(meta.correspondData, watch, value);
                        rule.replaceView.setContentDescription(((WildCardFrameLayout)rule.replaceView).getName() + " 켜짐");
                    } else {
                        onNodeView.setVisibility(View.GONE);
                        offNodeView.setVisibility(View.VISIBLE);
                        JevilUtil.put(meta.correspondData, watch, "N");
                        rule.replaceView.setContentDescription(((WildCardFrameLayout)rule.replaceView).getName() + " 꺼짐");
                    }
                    break;
                case STAR_RATING :
                    // select3 is the total number of stars and select4 a mapping path for the
                    // rating. select5, select7 and select9 name the layers used as templates for
                    // the rated, partial and empty stars, and select6 is the rating each star
                    // represents.
                    int max = extensionNode.optInt("select3");
                    String ratingPath = extensionNode.optString("select4");
                    String ratePicture = extensionNode.optString("select5");
                    double gap = extensionNode.optDouble("select6", 1);
                    String firstPicture = extensionNode.optString("select7");
                    double starWidth = extensionNode.optDouble("select8");
                    String backPicture = extensionNode.optString("select9");

                    String ratingStr = MappingSyntaxInterpreter.interpret(ratingPath, correspondData);

                    float rating = 0f;

                    // An empty result leaves the rating at 0. A non-numeric one throws before any
                    // star is hidden, so the stars stay as last drawn.
                    if(!WildCardUtil.isEmpty(ratingStr)) rating = Float.parseFloat(ratingStr);

                    JSONArray layers = replaceNode.optJSONArray("layers");

                    JSONObject stackedBack = null;
                    JSONObject stackedRated = null;
                    JSONObject stackedFirst = null;

                    // Finds each template among the node's layers by name. A name that matches
                    // none leaves its template null.
                    for(int i = 0; i < layers.length(); i ++) {
                        JSONObject layer = layers.optJSONObject(i);
                        String name = layer.optString("name");
                        if(name.equals(ratePicture)) {
                            stackedRated = layer;
                        } else if(name.equals(firstPicture)) {
                            stackedFirst = layer;
                        } else if(name.equals(backPicture)) {
                            stackedBack = layer;
                        }
                    }

                    // With value 3.5, gap 1, starWidth 0.5 and max 5, this gives 3 ratePicture
                    // stars, 1 firstPicture star and 1 backPicture star. An absent select8 is NaN,
                    // which fails the > 0 test and yields no middle stars. A negative backCount
                    // just skips the last loop.
                    int starCount = (int)(rating / gap);
                    float restValue = (float) (rating - gap * starCount);
                    int firstCount = 0;

                    if(starWidth > 0)
                        firstCount = (int)(restValue / starWidth);

                    int backCount = max - starCount - firstCount;

                    // Every existing star is hidden first. The loops below then show only as many
                    // of each kind as this rating needs, so extra cached stars stay hidden.
                    LinearLayout ll = (LinearLayout)((ViewGroup)rule.replaceView).getChildAt(0);
                    for(int i = 0; i < ll.getChildCount(); i ++) {
                        ll.getChildAt(i).setVisibility(View.GONE);
                    }

                    // Stars are cached per template name across refreshes, so views are created
                    // only when a rating needs more of a kind than before.
                    if(rule.extensionHolder == null) {
                        rule.extensionHolder = new HashMap<>();
                        ((Map)rule.extensionHolder).put(ratePicture, new ArrayList<>());
                        ((Map)rule.extensionHolder).put(firstPicture, new ArrayList<>());
                        ((Map)rule.extensionHolder).put(backPicture, new ArrayList<>());
                    }
                    List<View> rates = (List<View>) ((Map)rule.extensionHolder).get(ratePicture);
                    List<View> fulls = (List<View>) ((Map)rule.extensionHolder).get(firstPicture);
                    List<View> blankes = (List<View>) ((Map)rule.extensionHolder).get(backPicture);

                    // Rated stars fill the first positions. A missing one is built from its
                    // template with its left margin cleared, and the row's spacing decides the
                    // gaps.
                    for(int i = 0; i < starCount; i ++) {

                        View starItem = null;
                        if(i < rates.size())
                            starItem = rates.get(i);

                        if(starItem == null) {

                            starItem = WildCardConstructor.constructLayer(context, null, stackedRated);
                            ((FrameLayout.LayoutParams)starItem.getLayoutParams()).leftMargin = 0;

                            ll.addView(starItem, i);
                            rates.add(starItem);
                        }
                        starItem.setVisibility(View.VISIBLE);
                    }

                    for(int i = 0; i < firstCount; i ++) {

                        View starItem2 = null;
                        if(i < fulls.size())
                            starItem2 = fulls.get(i);

                        if(starItem2 == null) {
                            starItem2 = WildCardConstructor.constructLayer(context, null, stackedFirst);
                            ((FrameLayout.LayoutParams)starItem2.getLayoutParams()).leftMargin = 0;

                            // Partial stars are inserted after all cached rated stars, so their
                            // order stays stable when counts change between refreshes.
                            ll.addView(starItem2, rates.size() + i);
                            fulls.add(starItem2);
                        }
                        starItem2.setVisibility(View.VISIBLE);
                    }

                    for(int i = 0; i < backCount; i ++) {

                        View starItem3 = null;
                        if(i < blankes.size())
                            starItem3 = blankes.get(i);

                        if(starItem3 == null) {
                            starItem3 = WildCardConstructor.constructLayer(context, null, stackedBack);
                            ((FrameLayout.LayoutParams)starItem3.getLayoutParams()).leftMargin = 0;

                            // Empty stars go after both other groups, keeping rated, partial and
                            // empty in that order in the row.
                            ll.addView(starItem3, rates.size() + fulls.size() + i);
                            blankes.add(starItem3);
                        }
                        starItem3.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }
        } catch(Exception e) {
            WildCardTrace.e(e);
        }
    }

    /**
     * Redraws the billboard dots from the pager of a repeat rule. construct adds it to the root's
     * "applyRuleAll" trigger.
     */
    static class BillBoardPageUpdateAction extends Action {
        BillBoardPagerControl billboardPagerControlView;
        String viewPagerNodeName;

        public BillBoardPageUpdateAction(Context context, WildCardMeta meta, BillBoardPagerControl billboardPagerControlView, String viewPagerNodeName) {
            super(context, meta);
            this.viewPagerNodeName = viewPagerNodeName;
            this.billboardPagerControlView = billboardPagerControlView;
        }

        /**
         * Looks up the repeat rule of the named pager node, whose created container is expected to
         * be a ViewPager. It then passes the current item, the adapter's real page count and the
         * pager to setDot. A missing rule or a different container type throws here.
         */
        @Override
        public void act(Trigger trigger) {
            super.act(trigger);
            ReplaceRuleRepeat createdRepeatRule = (ReplaceRuleRepeat)meta.getRule(viewPagerNodeName, ReplaceRuleRepeat.class);
            final ViewPager vp = (ViewPager)createdRepeatRule.createdContainer;
            int idx = vp.getCurrentItem();

            RepeatRuleViewPagerAdapter pagerAdapter = (RepeatRuleViewPagerAdapter)vp.getAdapter();
            int count = pagerAdapter.getRealCount();

            billboardPagerControlView.setDot(idx, count, vp);
        }
    }
}
