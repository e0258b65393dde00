/*
 * Slides a panel in from the left, right, top or bottom edge over a black overlay whose opacity
 * follows the panel's position up to 0.8. setContentView wraps the content in a ScrollView and
 * records two margins, from for the hidden position and to for the shown one. uiSet places the
 * panel anywhere between them, while uiUp and uiDown animate to either end and record whether it
 * is open. While open, the touch listener lets the user drag the panel and, on release, opens or
 * closes it by touch time, fling speed or nearest end. setContentView must be called before any of
 * these, since they all use the moving view it sets.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.ani.DevilAlphaAnimation;
import kr.co.ralnodor.devil.core.ani.XMoveAnimation;
import kr.co.ralnodor.devil.core.ani.YMoveAnimation;
import kr.co.ralnodor.devil.extra.FlexScreen;

public class LeftMenuView extends WildCardFrameLayout {

    ScrollView scrollView;
    View contentView;
    View movingView;
    ViewGroup viewModal;
    Activity activity;
    AnimationSet animation;
    /**
     * 0 while closed, 1 while open; set only by uiDown and uiUp, and touch handling runs only at
     * 1.
     */
    int uiStatus = 0;
    /**
     * Margins in pixels on the moving axis: from is the hidden position, to the shown one; for
     * right and bottom panels from is larger than to.
     */
    float from, to;
    /**
     * Only the side matched in setContentView changes these flags, so they start out describing a
     * left panel.
     */
    boolean left = true, horizontal = true, top = true;
    final static float MODAL_ALPHA = 0.8f;

    public LeftMenuView(Context context) {
        this(context, null);
    }

    public LeftMenuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LeftMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setContentView(Activity activity, View contentView, int contentWidth) throws Exception {

        // Shortcut for a left panel as tall as the screen with no margin.
        this.setContentView(activity, contentView, contentWidth, FlexScreen.getInstance().getScreenHeight(), "left", 0);
    }

    /**
     * contentWidth, contentHeight and margin are pixels; margin is how much of a top or bottom
     * panel stays on screen when hidden and is ignored for left and right. An unknown side, "left"
     * included, leaves the flags from earlier calls.
     */
    public void setContentView(Activity activity, View contentView, int contentWidth, int contentHeight, String side, int margin) throws Exception {

        if("right".equals(side)) {
            this.left = false;
            this.horizontal = true;
        }
        else if("top".equals(side)) {
            this.top = true;
            this.horizontal = false;
        }
        else if("bottom".equals(side)) {
            this.top = false;
            this.horizontal = false;
        }
        this.activity = activity;
        this.contentView = contentView;

        // The ScrollView is built only when the content has no parent; otherwise the one from an
        // earlier call is reused, so the first call must pass unattached content.
        if(this.contentView.getParent() == null) {

            scrollView = new ScrollView(activity.getApplicationContext());
            if(horizontal) {
                FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(contentWidth, FrameLayout.LayoutParams.MATCH_PARENT);
                scrollView.setLayoutParams(lp1);
            }
            else {
                FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(contentWidth, contentHeight);
                scrollView.setLayoutParams(lp1);
            }

            // The content's layout params must already be set; their height becomes its minimum
            // height inside the ScrollView.
            contentView.setMinimumHeight(contentView.getLayoutParams().height);
            scrollView.addView(this.contentView);

            this.addView(scrollView);
            movingView = scrollView;
        }

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)scrollView.getLayoutParams();

        // A top panel's topMargin set here is replaced below, so this adjustment only stays for
        // left and right panels.
        if(horizontal || top)
            lp.topMargin = DevilUtil.getAndroidAdjustY(activity);
        if(horizontal) {

            lp.width = contentWidth;

            if(left) {
                // Example: a 600 px left panel has from -600, fully off screen, and to 0; a 600 px
                // right panel on a 1080 px screen has from 1080 and to 480.
                lp.leftMargin = (int)(from = -contentWidth);
                to = 0;
            }

            else {
                lp.leftMargin = (int)(from = FlexScreen.getInstance().getScreenWidth());
                to = FlexScreen.getInstance().getScreenWidth() - contentWidth;
            }
        }
        else {

            if(top) {
                // Example: a top panel 800 px tall with margin 100 hides at -700, leaving 100 px
                // showing; a bottom one on a 1920 px screen with a 60 px status bar hides at 1760
                // and shows at 1060.
                lp.topMargin = (int)(from = -contentHeight + margin);
                to = 0;
            }
            else {
                lp.topMargin = (int)(from = FlexScreen.getInstance().getScreenHeight() - FlexScreen.getInstance().getStatusBarHeight() - margin);
                to = FlexScreen.getInstance().getScreenHeight() - FlexScreen.getInstance().getStatusBarHeight() - contentHeight;
            }
            lp.height = contentHeight;
        }

        movingView.setLayoutParams(lp);
    }

    public View getContentView() {

        return this.contentView;
    }

    void init(Context context) {

        viewModal = new FrameLayout(context);
        viewModal.setAlpha(0f);
        viewModal.setBackgroundColor(Color.BLACK);
        this.addView(viewModal, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.TOP));
        this.setOnTouchListener(new MyOnTouchListener());
    }

    public void uiSet(float x) {

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)this.movingView.getLayoutParams();

        float per;
        // The fraction works in both directions because from and to swap order together: a left
        // panel with from -600, to 0 at x -300 gives 0.5, a right one with from 1080, to 480 at x
        // 780 also gives 0.5, and the overlay alpha becomes 0.4.
        per = (x - from) / (to - from);
        if(per < 0.0f)
            per = 0;
        else if(per > 1.0f)
            per = 1.0f;
        per = per * MODAL_ALPHA;

        viewModal.setAlpha(per);
        // The margin is clamped between from and to; for right and bottom panels from is the
        // larger end, so the comparisons are reversed.
        if(horizontal)
            if(left) {
                if(x < from)
                    lp.leftMargin = (int)from;
                else if(x > to)
                    lp.leftMargin = (int)to;
                else
                    lp.leftMargin = (int)x;
            }
            else {
                if(x > from)
                    lp.leftMargin = (int)from;
                else if(x < to)
                    lp.leftMargin = (int)to;
                else
                    lp.leftMargin = (int)x;
            }
        else
        if(top) {
            if(x < from)
                lp.topMargin = (int)from;
            else if(x > to)
                lp.topMargin = (int)to;
            else
                lp.topMargin = (int)x;
        }
        else {
            if(x > from)
                lp.topMargin = (int)from;
            else if(x < to)
                lp.topMargin = (int)to;
            else
                lp.topMargin = (int)x;
        }

        movingView.setLayoutParams(lp);
    }

    public void uiUp() {

        uiStatus = 1;

        // The overlay is made visible here, while uiDown leaves it visible and fades it to alpha 0
        // instead.
        viewModal.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)movingView.getLayoutParams();

        // The animation starts from the current margin, so opening mid-drag continues from where
        // the finger left the panel.
        if(horizontal)
            move(movingView, lp.leftMargin, (int)to, MODAL_ALPHA);
        else
            move(movingView, lp.topMargin, (int)to, MODAL_ALPHA);

        this.contentView.requestLayout();
    }

    public void uiDown() {

        uiStatus = 0;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)movingView.getLayoutParams();
        if(horizontal)
            move(movingView, lp.leftMargin, (int)from, 0.0f);
        else
            move(movingView, lp.topMargin, (int)from, 0.0f);
    }

    /**
     * Builds an XMoveAnimation or YMoveAnimation with start and end plus an alpha animation of the
     * overlay from its current alpha to the given one, and runs the set on this view; the set is
     * kept so stopMove can cancel it.
     */
    public void move(View target, int start, int end, float alpha) {

        animation = new AnimationSet(true);
        if(horizontal)
            animation.addAnimation(new XMoveAnimation(target, start, end));
        else
            animation.addAnimation(new YMoveAnimation(target, start, end));
        animation.addAnimation(new DevilAlphaAnimation(viewModal, viewModal.getAlpha(), alpha));

        LeftMenuView.this.startAnimation(animation);
    }

    public void stopMove() {

        if(animation != null) {

            animation.cancel();
            animation = null;
        }
    }

    public boolean isOpen() {

        return uiStatus == 1 ? true : false;
    }

    /**
     * Example: with from -600 and to 0, x -250 is 350 away from from and 250 away from to, so the
     * panel opens; an exact tie also opens it.
     */
    public void judge(float x) {

        // snap to whichever end position is closer
        if(Math.abs(from - x) < Math.abs(to - x))
            uiDown();
        else
            uiUp();
    }

    public ScrollView getScrollView() {

        return scrollView;
    }

    public View getMovingView() {

        return movingView;
    }

    class MyOnTouchListener implements OnTouchListener {

        float touchStartXOrigin;
        float touchStartX;
        float touchStartYOrigin;
        float touchStartY;
        float uiMenuStartX, uiMenuStartY;
        int pointerId;
        long touchTime;
        VelocityTracker mVelocityTracker = null;

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Returning false while closed leaves touches unhandled by this listener, so dragging
            // only works on an open panel.
            if(uiStatus != 1)
                return false;

            float x, y;

            if(mVelocityTracker == null)
                mVelocityTracker = VelocityTracker.obtain();

            // Every event is fed to the tracker, the down included, so the release velocity covers
            // the whole gesture.
            mVelocityTracker.addMovement(event);

            if(event.getAction() == MotionEvent.ACTION_DOWN) {

                // The first pointer's id is passed to getX and getY; if that lookup throws,
                // pointerId becomes -1 and later moves and ups are ignored until the next down.
                pointerId = event.getPointerId(0);

                try {

                    x = event.getX(pointerId);
                    touchStartXOrigin = touchStartX = x;
                    y = event.getY(pointerId);
                    touchStartYOrigin = touchStartY = y;

                    // The panel's margins at touch-down are the base the finger's travel is added
                    // to.
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)movingView.getLayoutParams();
                    uiMenuStartX = lp.leftMargin;
                    uiMenuStartY = lp.topMargin;

                    touchTime = System.currentTimeMillis();
                } catch (Exception e) {
                    pointerId = -1;
                }
            } else if(pointerId != -1 && event.getAction() == MotionEvent.ACTION_MOVE) {

                x = event.getX(pointerId);
                y = event.getY(pointerId);

                // The new margin is the start margin plus the finger's travel: starting at 0 and
                // moving the finger from 500 to 350 gives -150.
                float tempX = (uiMenuStartX - (touchStartX - x));
                float tempY = (uiMenuStartY - (touchStartY - y));

                if(horizontal)
                    uiSet(tempX);
                else
                    uiSet(tempY);
                // Any running open or close animation is cancelled once the user drags.
                stopMove();
            } else if((pointerId != -1 && event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {

                // A release, or a cancel even without a tracked pointer, ends the gesture; a touch
                // shorter than 300 ms toggles the state instead of looking at position or speed.
                long now = System.currentTimeMillis();

                // A slow release is judged by where the panel is, not by the finger.
                x = ((FrameLayout.LayoutParams) movingView.getLayoutParams()).leftMargin;
                y = ((FrameLayout.LayoutParams) movingView.getLayoutParams()).topMargin;

                // Velocity is in pixels per second, and the fling threshold is twice the screen
                // width per second, 2160 on a 1080 px screen, on both axes.
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float velocityY = mVelocityTracker.getYVelocity();
                float deltaV = FlexScreen.getInstance().getScreenWidth() * 2;
                if(now - touchTime < 300) {
                    if(isOpen())
                        uiDown();
                    else
                        uiUp();
                } else if(horizontal){
                    // For a left or top panel a fast fling toward its edge, with negative
                    // velocity, closes it and one away opens it; right and bottom panels use the
                    // reverse, and slower releases snap to the nearest end.
                    if(left) {
                        if(velocityX < -deltaV) {
                            uiDown();
                        }
                        else if(velocityX > deltaV) {
                            uiUp();
                        }
                        else {
                            judge(x);
                        }
                    }
                    else if(!left) {
                        if(velocityX < -deltaV) {
                            uiUp();
                        }
                        else if(velocityX > deltaV) {
                            uiDown();
                        }
                        else {
                            judge(x);
                        }
                    }
                } else if(!horizontal) {
                    if(top) {
                        if(velocityY < -deltaV) {
                            uiDown();
                        }
                        else if(velocityY > deltaV) {
                            uiUp();
                        }
                        else {
                            judge(y);
                        }
                    }
                    else if(!top) {
                        if(velocityY < -deltaV) {
                            uiUp();
                        }
                        else if(velocityY > deltaV) {
                            uiDown();
                        }
                        else {
                            judge(y);
                        }
                    }
                }
                // The tracker is returned to the pool and cleared, so the next gesture obtains a
                // fresh one.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                pointerId = -1;
            }

            return true;
        }
    }
}
