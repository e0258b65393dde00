/*
 * Shows a zoomable image with pins drawn by a DevilSSIV, and lets the user tap pins, place a new
 * pin, aim its arrow, and drag or re-aim existing pins. The host passes pin data as a JSON array
 * to setPinList, and syncPin rebuilds the SSIV's Pin objects from it. Once an image loads, a touch
 * listener and a gesture detector are installed. They move a string mode through normal, new,
 * new_direction and can_complete (or edit), using the shared insertingPin, editingPin,
 * touchingPin, param and flag fields. complete() turns the pin being inserted or edited into JSON,
 * resets to normal and reports it through the callback registered with setCallback.
 */
package kr.co.ralnodor.devil.market.imagemap;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.piasy.biv.loader.ImageLoader;
import com.github.piasy.biv.view.BigImageView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 이미지 위에 핀을 표시하고 추가/편집하는 뷰입니다.
 */
public class DevilImageMap extends BigImageView {

    private static final String TAG = "DevilImageMap";

    /**
     * One JSON-in callback type serves all five slots; each slot is fired from its own point in
     * the touch flow with its own payload keys.
     */
    public interface DevilImageMapCallback {
        void onComplete(JSONObject params);
    }

    /**
     * Compared only with equals, so a string outside this set matches no branch and touches fall
     * through to the gesture detector and the SSIV's own panning.
     */
    String mode = "normal"; // normal, new, new_direction, can_complete, edit
    String currentUrl;

    /**
     * Fired once, after a DOWN in new mode creates a pin; by then mode is already new_direction,
     * so the payload is {"mode":"new_direction"}.
     */
    DevilImageMapCallback pinCallback;
    /**
     * Fired when a direction drag ends without autoComplete; payload mode is can_complete.
     */
    DevilImageMapCallback directionCallback;
    /**
     * Receives the serialized pin from complete(), tagged type "new" or "edit".
     */
    DevilImageMapCallback completeCallback;
    /**
     * Fired after a popup key is tapped or an autoComplete drag ends, with the mode at that moment
     * and the key.
     */
    DevilImageMapCallback actionCallback;
    /**
     * Fired only for taps in normal mode: with the hit pin's key, or an empty object when no pin
     * is hit.
     */
    DevilImageMapCallback clickCallback;

    //pin mode 변경과 move 구분
    long pinModeChangeTime = 1000;
    //핀 최소 사이즈 조정
    double minPinSizeScale = 10000;
    /**
     * syncPin appends this pin after the JSON pins, so it is drawn before it exists in pinList;
     * its key is always "10000".
     */
    DevilSSIV.Pin insertingPin; //삽입될 핀.
    /**
     * syncPin swaps this for the freshly built Pin with the same key, so later drags act on the
     * object that is actually drawn.
     */
    DevilSSIV.Pin editingPin; //editing할 핀.
    /**
     * Host-owned array that syncPin and focus read. complete() returns this same array as "list"
     * without writing the new or moved pin into it.
     */
    JSONArray pinList;
    /**
     * Set by config and copied onto each pin created in new mode.
     */
    int arrowType = DevilSSIV.ARROW_TYPE_ARROW;
    /**
     * Decides whether a new pin is anchored at location only (PIN) or with toLocation too (POINT),
     * and which method a direction drag uses: pinMovePoint or pinMovePin.
     */
    int pinFirst = DevilSSIV.PIN_FIRST_PIN;
    boolean longClickToMove = false;
    boolean longClickTouching = false;
    /**
     * Inverted on purpose relative to the hit. A press on the pin body stores PIN_FIRST_POINT, so
     * ACTION_MOVE calls pinMovePinWithoutToXY and drags the whole pin. A press on the arrow tip
     * stores PIN_FIRST_PIN, so pinMovePoint re-aims the arrow.
     */
    int longClickTouchingPinFirst;
    /**
     * Empty by default, so long-click moving affects no pin until config supplies keys.
     */
    JSONArray longClickKeyList = new JSONArray();

    /**
     * Set on ACTION_DOWN only when the touch lands within twice the round size of the pin centre;
     * MOVE and UP handle a direction drag only while it is set.
     */
    boolean shouldDirectionMove = false;
    DevilSSIV.Pin touchingPin;
    /**
     * Carries text, color and autoComplete for a new pin. Every setMode call replaces it, so the
     * null passed on the way to can_complete or normal clears it.
     */
    JSONObject param;
    /**
     * Stamped on every ACTION_DOWN; pinMovePoint compares the elapsed time with pinModeChangeTime.
     */
    long touchStartTime = 0;

    /**
     * All touch handling is wired inside onSuccess, so nothing here reacts to touches until an
     * image has loaded; each later successful load installs a fresh detector and listener.
     */
    public DevilImageMap(Context context) {
        super(context);
        this.setImageLoaderCallback(new ImageLoader.Callback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onFail(Exception error) {
            }

            @Override
            public void onCacheHit(int type, File image) {
            }

            @Override
            public void onCacheMiss(int type, File image) {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(File image) {
                // Pins set before the SSIV existed were skipped by syncPin's null check; this
                // pushes them once the image is ready.
                syncPin();
                final GestureDetector gd = new GestureDetector(context, new GestureDetector.OnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Returning false from onDown makes the detector report DOWN as unhandled,
                        // so the touch listener returns false and the SSIV's own pan and zoom
                        // still receive the gesture.
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        try {
                            DevilSSIV ssiv = (DevilSSIV) getSSIV();
                            if (ssiv == null) {
                                return false;
                            }
                            // Pins are hit-tested in list order, so where hit areas overlap the
                            // earliest pin in pinList wins, ahead of the inserting pin appended
                            // last.
                            if (getMode().equals("normal")) {
                                for (int i = 0; i < ssiv.getPinList().size(); i++) {
                                    DevilSSIV.Pin pin = ssiv.getPinList().get(i);
                                    if (isInPin(e, pin, ssiv)) {
                                        //콜백.
                                        if (clickCallback != null)
                                            clickCallback.onComplete(new JSONObject().put("key", pin.key));
                                        return true;
                                    }
                                }
                                if (clickCallback != null)
                                    clickCallback.onComplete(new JSONObject());
                            } else {
                                // A hit on a popup button takes precedence over moving the pin.
                                if (ssiv.isPopupShow() && ssiv.getPopupClickKey(e.getX(), e.getY()) != null) {
                                    String key = ssiv.getPopupClickKey(e.getX(), e.getY());
                                    ssiv.hidePopup();
                                    // complete() already switches to normal, so actionCallback
                                    // reports mode "normal" for both 완료 and 취소. Any other key
                                    // leaves the mode unchanged.
                                    if (key.equals("완료")) {
                                        complete();
                                    } else if (key.equals("취소")) {
                                        setMode("normal", null);
                                    }
                                    if (actionCallback != null) {
                                        actionCallback.onComplete(new JSONObject().put("mode", mode).put("key", key));
                                    }
                                } else if (getMode().equals("edit") || getMode().equals("can_complete") || getMode().equals("new_direction")) {
                                    PointF p = ssiv.viewToSourceCoord(new PointF(e.getX(), e.getY()));
                                    DevilSSIV.Pin movingPin = editingPin != null ? editingPin : insertingPin;
                                    if (p.x < getSSIV().getSWidth() && p.x > 0 && p.y < getSSIV().getSHeight() && p.y > 0) {
                                        if (movingPin.toLocation != null) {
                                            // Re-aims the arrow so it still points at toLocation.
                                            // The +90 is the inverse of the -90 that isInPoint
                                            // subtracts before turning the degree into radians.
                                            movingPin.arrowDirectionDegree = (int) (DevilSSIV.getDegree(p, movingPin.toLocation) + 90);
                                        }
                                        ((DevilSSIV) getSSIV()).syncPinWithAnimation(movingPin.key, p);
                                    }
                                    ssiv.invalidate();
                                    // Even when the tap fell outside the image, the mode becomes
                                    // new_direction and both popup buttons are shown at the pin.
                                    setMode("new_direction", null);
                                    ssiv.showPopup(movingPin.location, new String[]{"취소", "완료"});
                                    return true;
                                }
                            }
                        } catch (Exception ec) {
                            // Errors, including JSONException from put, go to the shared handler,
                            // and the tap is reported as not handled.
                            DevilExceptionHandler.handle(ec);
                        }
                        return false;
                    }

                    // The hit radius is twice getRoundSize in view pixels around the pin centre
                    // converted to view coordinates, so it stays the same on screen at any zoom.
                    // For example, a round size of 20 accepts touches within 40 px.
                    public boolean isInPin(MotionEvent e, DevilSSIV.Pin pin, DevilSSIV ssiv) {
                        PointF tp = new PointF(e.getX(), e.getY());
                        PointF viewLoc = ssiv.sourceToViewCoord(pin.location);
                        return distance(viewLoc, tp) < ssiv.getRoundSize() * 2;
                    }

                    // Tests the arrow tip: toLocation when set, otherwise a point 25 image units
                    // out along arrowDirectionDegree - 90. For example, a degree of 90 gives 0
                    // radians and a tip 25 units to the right, and 180 puts it 25 units below.
                    public boolean isInPoint(MotionEvent e, DevilSSIV.Pin pin, DevilSSIV ssiv) {
                        PointF tp = new PointF(e.getX(), e.getY());
                        if (pin.toLocation != null) {
                            PointF toViewLoc = ssiv.sourceToViewCoord(pin.toLocation);
                            return distance(toViewLoc, tp) < ssiv.getRoundSize() * 2;
                        } else {
                            double radian = Math.toRadians(pin.arrowDirectionDegree - 90);
                            double startX = pin.location.x;
                            double startY = pin.location.y;
                            // The offset is added in source coordinates before conversion, so the
                            // tip's on-screen distance from the centre grows with zoom.
                            int length = 25;
                            double dx = Math.cos(radian) * length;
                            double dy = Math.sin(radian) * length;
                            startY += dy;
                            startX += dx;

                            PointF next = new PointF((float) startX, (float) startY);
                            PointF nextView = ssiv.sourceToViewCoord(next);
                            return distance(nextView, tp) < ssiv.getRoundSize() * 2;
                        }
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        return false;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        // The key set is rebuilt from longClickKeyList on each long press, so
                        // changes made through config apply at once.
                        Map<String, String> longClickKey = new HashMap<>();
                        for (int i = 0; i < longClickKeyList.length(); i++) {
                            String k = longClickKeyList.optString(i);
                            longClickKey.put(k, k);
                        }
                        if ("normal".equals(mode) && longClickToMove) {
                            DevilSSIV ssiv = (DevilSSIV) getSSIV();
                            for (int i = 0; i < ssiv.getPinList().size(); i++) {
                                DevilSSIV.Pin pin = ssiv.getPinList().get(i);
                                if(longClickKey.get(pin.key) == null) {
                                    continue;
                                }
                                // The body is checked before the tip, and the loop stops at the
                                // first pin hit.
                                if (isInPin(e, pin, ssiv)) {
                                    longClickTouching = true;
                                    longClickTouchingPinFirst = DevilSSIV.PIN_FIRST_POINT;
                                    touchingPin = pin;
                                    break;
                                } else if (isInPoint(e, pin, ssiv)) {
                                    longClickTouching = true;
                                    longClickTouchingPinFirst = DevilSSIV.PIN_FIRST_PIN;
                                    touchingPin = pin;
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        return false;
                    }
                });
                // DOWN, MOVE and UP are handled here first. Branches that return true keep the
                // event from the gesture detector and the SSIV; everything else falls through to
                // gd.
                getSSIV().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        try {
                            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {

                                touchStartTime = System.currentTimeMillis();
                                if (getMode().equals("new")) {
                                    DevilSSIV ssiv = (DevilSSIV) getSSIV();
                                    DevilSSIV.Pin pin = new DevilSSIV.Pin();
                                    if (pinFirst == DevilSSIV.PIN_FIRST_PIN) {
                                        // The touch is stored in image (source) coordinates, so
                                        // the pin keeps its spot on the image as the view pans or
                                        // zooms.
                                        pin.location = ssiv.viewToSourceCoord(new PointF(event.getX(), event.getY()));
                                        pin.pinFirst = pinFirst;
                                    } else if (pinFirst == DevilSSIV.PIN_FIRST_POINT) {
                                        // Both fields refer to the same PointF instance here.
                                        pin.toLocation = pin.location = ssiv.viewToSourceCoord(new PointF(event.getX(), event.getY()));
                                        pin.pinFirst = pinFirst;
                                    }

                                    // A touch outside the image is consumed: nothing is created
                                    // and the mode stays new, so the next touch tries again.
                                    if (!(pin.location.x < getSSIV().getSWidth() && pin.location.x > 0 && pin.location.y < getSSIV().getSHeight() && pin.location.y > 0)) {
                                        return true;
                                    }

                                    // The fixed key lets SSIV calls such as setPinDirection find
                                    // the inserting pin. The default text is the next number: with
                                    // 3 pins shown, it is "4".
                                    pin.key = "10000";
                                    pin.text = (ssiv.getPinList().size() + 1) + "";
                                    if (param != null && param.has("text")) {
                                        pin.text = param.optString("text");
                                    }

                                    // Without a param color the pin gets an alpha-prefixed ARGB
                                    // default, which Color.parseColor accepts.
                                    pin.roundColor = Color.parseColor(param != null ? param.optString("color", "#90ff0000") : "#90ff0000");
                                    // Marks that no direction has been chosen yet. If the pin is
                                    // completed without a drag, complete() reports this value as
                                    // "degree".
                                    pin.arrowDirectionDegree = Integer.MIN_VALUE;
                                    pin.hideDirection = true;
                                    pin.arrowType = arrowType;
                                    insertingPin = pin;
                                    syncPin();
                                    // Only a cancel button is offered until a direction is set;
                                    // autoComplete shows no popup at all.
                                    if (param == null || !param.optBoolean("autoComplete"))
                                        ssiv.showPopup(insertingPin.location, new String[]{"취소"});
                                    // The param is passed through so its autoComplete flag is
                                    // still set when ACTION_UP arrives.
                                    setMode("new_direction", param);
                                    if (pinCallback != null) {
                                        pinCallback.onComplete(new JSONObject().put("mode", mode));
                                    }
                                    // The pin was just placed under the finger, so the distance is
                                    // about zero and this same DOWN starts a direction drag.
                                    if (ssiv != null) {
                                        if (editingPin != null) touchingPin = editingPin;
                                        else touchingPin = insertingPin;
                                        PointF tp = new PointF(event.getX(), event.getY());
                                        PointF viewLoc = ssiv.sourceToViewCoord(touchingPin.location);
                                        if (distance(viewLoc, tp) < ssiv.getRoundSize() * 2) {
                                            shouldDirectionMove = true;
                                            touchingPin.hideDirection = false;
                                        }
                                    }
                                } else if (getMode().equals("new_direction") || getMode().equals("can_complete") || getMode().equals("edit")) {
                                    DevilSSIV ssiv = (DevilSSIV) getSSIV();
                                    if (ssiv != null) {
                                        if (editingPin != null) touchingPin = editingPin;
                                        else touchingPin = insertingPin;
                                        PointF tp = new PointF(event.getX(), event.getY());
                                        PointF viewLoc = ssiv.sourceToViewCoord(touchingPin.location);
                                        if (distance(viewLoc, tp) < ssiv.getRoundSize() * 2) {
                                            shouldDirectionMove = true;
                                            touchingPin.hideDirection = false;
                                        }
                                    }

                                }
                            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                                // Consuming MOVE keeps the image from panning while a long-pressed
                                // pin is dragged.
                                if (longClickTouching) {
                                    PointF movePoint = new PointF(event.getX(), event.getY());
                                    if (longClickTouchingPinFirst == DevilSSIV.PIN_FIRST_PIN) {
                                        pinMovePoint(touchingPin , movePoint, touchStartTime);
                                    } else if (longClickTouchingPinFirst == DevilSSIV.PIN_FIRST_POINT) {
                                        if (touchingPin.toLocation == null) {
                                            pinMovePinWithoutToXY(touchingPin, movePoint, touchStartTime);
                                        } else {
                                            pinMovePinWithoutToXY(touchingPin, movePoint, touchStartTime);
                                        }
                                    }
                                    return true;
                                }
                                // PIN rotates the arrow around the fixed pin; POINT keeps
                                // toLocation fixed and moves the pin end through pinMovePin.
                                if (shouldDirectionMove && (getMode().equals("new_direction") || getMode().equals("can_complete") || getMode().equals("edit"))) {
                                    PointF movePoint = new PointF(event.getX(), event.getY());
                                    if (pinFirst == DevilSSIV.PIN_FIRST_PIN) {
                                        pinMovePoint(touchingPin , movePoint, touchStartTime);
                                    } else if (pinFirst == DevilSSIV.PIN_FIRST_POINT) {
                                        pinMovePin(touchingPin , movePoint, touchStartTime);
                                    }
                                    return true;
                                }
                            } else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                                // Ending a long-click drag commits it as an edit: editingPin is
                                // set first so complete() takes its edit branch.
                                if(longClickTouching){
                                    editingPin = touchingPin;
                                    complete();
                                    setMode("normal", null);
                                    ((DevilSSIV)getSSIV()).hidePopup();
                                    longClickTouching = false;
                                    touchingPin = null;
                                }
                                // With autoComplete the drag is committed at once and reported as
                                // a 완료 action in normal mode; otherwise the user gets both buttons
                                // and mode can_complete.
                                if (shouldDirectionMove && (getMode().equals("new_direction") || getMode().equals("can_complete") || getMode().equals("edit"))) {
                                    if (param != null && param.optBoolean("autoComplete")) {
                                        complete();
                                        setMode("normal", null);
                                        shouldDirectionMove = false;
                                        ((DevilSSIV) getSSIV()).hidePopup();
                                        if (actionCallback != null) {
                                            actionCallback.onComplete(new JSONObject().put("mode", mode).put("key", "완료"));
                                        }
                                    } else {
                                        setMode("can_complete", null);
                                        shouldDirectionMove = false;
                                        ((DevilSSIV) getSSIV()).showPopup(touchingPin.location, new String[]{"취소", "완료"});
                                        if (directionCallback != null) {
                                            directionCallback.onComplete(new JSONObject().put("mode", mode));
                                        }
                                    }
                                    return true;
                                }
                            }
                        } catch (Exception ec) {
                            DevilExceptionHandler.handle(ec);
                        }
                        // Only events not consumed above reach the detector, which produces the
                        // taps and long presses; its result decides whether the SSIV also handles
                        // the event.
                        return gd.onTouchEvent(event);
                    }
                });
            }
        });
    }

    /**
     * Moves the pin centre to the finger's image position and shifts toLocation by the same
     * offset, keeping the arrow's shape. For example, location (100,100), toLocation (130,100) and
     * a finger at (110,120) give an offset of (10,20) and a toLocation of (140,120).
     */
    public void pinMovePinWithoutToXY(DevilSSIV.Pin pin, PointF movePoint, long touchStartTime) {
        DevilSSIV ssiv = (DevilSSIV) getSSIV();
        PointF movePointDest = ssiv.viewToSourceCoord(movePoint);
        float destOrX = pin.location.x, destOrY = pin.location.y;
        pin.location.x = movePointDest.x;
        pin.location.y = movePointDest.y;
        if(pin.toLocation != null) {
            float offsetX = movePointDest.x - destOrX;
            float offsetY = movePointDest.y - destOrY;
            pin.toLocation.x += offsetX;
            pin.toLocation.y += offsetY;
        }
        // The fields were changed directly rather than through an SSIV method, so a redraw is
        // requested here.
        ssiv.invalidate();
    }

    /**
     * Works in view pixels. The distance from the pin centre to the finger is halved and floored
     * at arrowLength, then passed with both points to moveOnLineDistance, and the result is
     * converted back to image coordinates. For example, with arrowLength 30, a finger 100 px away
     * gives 50, and one 40 px away gives 20, raised to 30.
     */
    public void pinMovePoint(DevilSSIV.Pin pin, PointF movePoint, long touchStartTime) {
        DevilSSIV ssiv = (DevilSSIV) getSSIV();
        PointF touchPoint = ssiv.sourceToViewCoord(pin.location);
        double distance = distance(touchPoint, movePoint) / 2;
        if (distance < ssiv.arrowLength)
            distance = ssiv.arrowLength; //표시될 선의 길이

        PointF middlePoint = new PointF(touchPoint.x, touchPoint.y);

        // True once the finger has been down at least pinModeChangeTime ms (default 1000);
        // setPinDirection receives it as a flag.
        boolean isElapsed = (System.currentTimeMillis() - touchStartTime) >= pinModeChangeTime;

        middlePoint = DevilSSIV.moveOnLineDistance(middlePoint, movePoint, distance);
        middlePoint = ssiv.viewToSourceCoord(middlePoint);

        ssiv.setPinDirection(pin.key, middlePoint, isElapsed);
    }

    /**
     * Same halving and arrowLength floor as pinMovePoint, but measured from toLocation and applied
     * with setPinDirectionReverse. It has no elapsed-time flag and reads pin.toLocation, which
     * POINT-first pins set on creation.
     */
    public void pinMovePin(DevilSSIV.Pin pin, PointF movePoint, long touchStartTime) {
        DevilSSIV ssiv = (DevilSSIV) getSSIV();

        PointF touchPoint = ssiv.sourceToViewCoord(pin.toLocation);
        double distance = distance(touchPoint, movePoint) / 2;

        if (distance < ssiv.arrowLength)
            distance = ssiv.arrowLength; //표시될 선의 길이

        PointF middlePoint = new PointF(touchPoint.x, touchPoint.y);
        middlePoint = DevilSSIV.moveOnLineDistance(middlePoint, movePoint, distance);
        middlePoint = ssiv.viewToSourceCoord(middlePoint);
        ssiv.setPinDirectionReverse(pin.key, middlePoint);
    }

    /**
     * Looks the key up in the SSIV's current Pin objects; on a match it enters edit mode, centres
     * on the pin and highlights it.
     */
    public void relocation(String key) {
        DevilSSIV ssiv = (DevilSSIV) getSSIV();
        List<DevilSSIV.Pin> pinList = ssiv.getPinList();

        for (DevilSSIV.Pin pin : pinList) {
            if (key.equals(pin.key)) {
                editingPin = pin;
                break;
            }
        }

        if (editingPin != null) {
            setMode("edit", null);
            // focus searches pinList rather than the SSIV list, so it throws for a key that exists
            // only on the SSIV side, such as the inserting pin's.
            focus(key);
            ssiv.highlight(key);
        }
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    /**
     * Switching to normal drops both pin references, but a dropped inserting pin stays drawn until
     * the next syncPin rebuilds the list.
     */
    public void setMode(String mode, JSONObject param) {
        if ("normal".equals(mode)) {
            this.insertingPin = null;
            this.editingPin = null;
        }
        this.param = param;
        this.mode = mode;
    }

    public String getMode() {
        return mode;
    }

    /**
     * Unknown names are ignored; passing null empties a slot.
     */
    public void setCallback(String mode, DevilImageMapCallback callback) {
        if (mode.equals("pin")) {
            this.pinCallback = callback;
        } else if (mode.equals("direction")) {
            this.directionCallback = callback;
        } else if (mode.equals("complete")) {
            this.completeCallback = callback;
        } else if (mode.equals("action")) {
            this.actionCallback = callback;
        } else if (mode.equals("click")) {
            this.clickCallback = callback;
        }
    }

    /**
     * pinModeChangeTime falls back to 1000 when absent, while the other keys keep their previous
     * values. Unrecognised arrowType or pinFirst strings change nothing. minPinSizeScale reaches
     * the SSIV only at the next syncPin.
     */
    public void config(JSONObject mode) {

        if (mode.has("pinModeChangeTime")) {
            this.pinModeChangeTime = mode.optInt("pinModeChangeTime");
        } else {
            this.pinModeChangeTime = 1000;
        }

        if (mode.has("minPinSizeScale")) {
            this.minPinSizeScale = mode.optDouble("minPinSizeScale");
        }

        if(mode.has("arrowType")) {
            String arrow_type = mode.optString("arrowType");
            if(arrow_type.equals("arrow")) {
                this.arrowType = DevilSSIV.ARROW_TYPE_ARROW;
            } else if(arrow_type.equals("round")) {
                this.arrowType = DevilSSIV.ARROW_TYPE_ROUND;
            }
        }

        if(mode.has("pinFirst")) {
            String pinf = mode.optString("pinFirst");
            if("pin".equals(pinf)) {
                pinFirst = DevilSSIV.PIN_FIRST_PIN;
            }else if("point".equals(pinf)) {
                pinFirst = DevilSSIV.PIN_FIRST_POINT;
            }
        }

        if(mode.has("longClickToMove")) {
            this.longClickToMove = mode.optBoolean("longClickToMove");
        }

        if(mode.has("longClickKeyList")) {
            this.longClickKeyList = mode.optJSONArray("longClickKeyList");
        }
    }

    /**
     * The inserting pin takes precedence over the editing pin. Coordinates are in image space, and
     * the color is "#" plus the unsigned hex of the ARGB int; for example, 0x90ff0000 gives
     * "#90ff0000".
     */
    public void complete() {
        try {
            if (insertingPin != null) {
                JSONObject insertingPinJson = new JSONObject()
                        .put("x", insertingPin.location.x)
                        .put("y", insertingPin.location.y)
                        .put("degree", insertingPin.arrowDirectionDegree)
                        .put("key", insertingPin.key)
                        .put("text", insertingPin.text)
                        .put("arrowType", insertingPin.arrowType)
                        .put("color", "#" + Integer.toHexString(insertingPin.roundColor));

                if(insertingPin.toLocation != null) {
                    insertingPinJson.put("toX", insertingPin.toLocation.x);
                    insertingPinJson.put("toY", insertingPin.toLocation.y);
                }


                ((DevilSSIV) getSSIV()).hidePopup();

                // State is reset before the callback runs. A later syncPin drops the new pin
                // unless the host puts it into the array given to setPinList.
                this.insertingPin = null;
                setMode("normal", null);

                if (completeCallback != null)
                    completeCallback.onComplete(new JSONObject().put("list", this.pinList)
                            .put("type", "new").put("pin",
                                    insertingPinJson
                            ));
            } else if (this.editingPin != null) {

                // editingPin is the object syncPin bound to the drawn pin, so this reports the
                // position the user actually dragged it to.
                JSONObject editingPinJson = new JSONObject()
                        .put("x", editingPin.location.x)
                        .put("y", editingPin.location.y)
                        .put("degree", editingPin.arrowDirectionDegree)
                        .put("key", editingPin.key)
                        .put("text", editingPin.text)
                        .put("arrowType", editingPin.arrowType)
                        .put("color", "#" + Integer.toHexString(editingPin.roundColor));

                if(editingPin.toLocation != null) {
                    editingPinJson.put("toX", editingPin.toLocation.x);
                    editingPinJson.put("toY", editingPin.toLocation.y);
                }

                ((DevilSSIV) getSSIV()).hidePopup();
                this.editingPin = null;
                setMode("normal", null);

                if (completeCallback != null) {

                    completeCallback.onComplete(new JSONObject().put("list", pinList)
                            .put("type", "edit").put("pin", editingPinJson));
                }
            }
        }catch (Exception ec) {
            // JSON failures are routed to the shared handler, which skips the callback.
            DevilExceptionHandler.handle(ec);
        }
    }

    /**
     * 루프 방식으로 SSIV 핀좌표를 생성한다.
     */
    public void syncPin() {
        // Rebuilds every Pin from pinList on each call, so earlier Pin objects are dropped.
        // Missing degree reads as 0, and a missing arrowType falls back to ARROW.
        DevilSSIV ssiv = (DevilSSIV) getSSIV();
        if (ssiv != null) {
            ssiv.minPinSizeScale = this.minPinSizeScale;
            ssiv.getPinList().clear();
            for (int i = 0; pinList != null && i < pinList.length(); i++) {
                JSONObject p = pinList.optJSONObject(i);
                DevilSSIV.Pin pin = new DevilSSIV.Pin();
                pin.key = p.optString("key");
                pin.selected = p.optBoolean("selected", false);
                // The pin being edited keeps its live location object and is highlighted, so
                // unsaved moves survive a sync instead of snapping back to the JSON x and y.
                if (editingPin != null && pin.key.equals(editingPin.key)) { //edit
                    pin.location = editingPin.location;
                    pin.highlight = true;
                    this.editingPin = pin;
                } else {
                    pin.location = new PointF((float) p.optDouble("x"), (float) p.optDouble("y"));
                }
                pin.text = p.optString("text");
                pin.roundColor = Color.parseColor(p.optString("color"));
                pin.arrowDirectionDegree = p.optInt("degree");
                pin.arrowType = DevilSSIV.ARROW_TYPE_ARROW;
                if(p.has("arrowType")) {
                    pin.arrowType = p.optInt("arrowType");
                }
                if(p.has("toX") && p.has("toY")) {
                    pin.toLocation = new PointF((float) p.optDouble("toX"), (float) p.optDouble("toY"));
                }
                if(p.has("pinFirst")) {
                    pin.pinFirst = p.optInt("pinFirst");
                }

                ssiv.getPinList().add(pin);
            }
            // The inserting pin goes last, after the JSON pins.
            if (insertingPin != null) {
                ssiv.getPinList().add(insertingPin);
            }
            ssiv.invalidate();
        }
    }

    /**
     * The array is kept by reference and returned unchanged as "list" by complete().
     */
    public void setPinList(JSONArray pinList) {
        this.pinList = pinList;
        syncPin();
    }

    /**
     * Plain Euclidean distance; for example, (0,0) and (3,4) give 5.
     */
    public double distance(PointF a, PointF b) {
        double x = a.x - b.x;
        double y = a.y - b.y;

        return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    /**
     * Centres on the x and y stored in pinList JSON, not on the live Pin, and throws a
     * RuntimeException when the key is absent.
     */
    public void focus(String key) {
        JSONObject data = null;
        for (int i = 0; i < pinList.length(); i++) {
            JSONObject p = pinList.optJSONObject(i);
            if (p.optString("key").equals(key)) {
                data = p;
                break;
            }
        }

        if (data == null) {
            throw new RuntimeException("DevilImageMap No Key - " + key);
        }

        PointF p = new PointF((float) data.optDouble("x"), (float) data.optDouble("y"));
        getSSIV().sourceToViewCoord(p);
        // p still holds the image coordinates, and the centring is animated from the current view.
        getSSIV().animateCenter(p).start();
    }

}
