/*
 * Provides a full-screen overlay that slides a drawer panel in from the left, right, top or bottom
 * over a black backdrop whose opacity follows the panel's position. setContentView wraps the
 * content in a ScrollView and works out two margins along the sliding axis: `from` (closed) and
 * `to` (open). uiUp and uiDown animate between them. While the drawer is open, the touch listener
 * moves the panel directly with uiSet. On release it decides to open or close from the gesture's
 * duration, its fling velocity or its nearest end (judge). The margin fields and the direction
 * flags are shared state, so setContentView must run before any other method.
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

public class DevilBlockDrawerView extends WildCardFrameLayout {
    Activity activity;
    AnimationSet animation;
    View contentView;

    /**
     * Backdrop alpha at the fully open position. Dragging scales progress into 0..MODAL_ALPHA, and
     * uiUp fades to exactly this value.
     */
    static final float MODAL_ALPHA = 0.8f;
    ScrollView scrollView;
    /**
     * 1 means open and 0 means closed. uiUp and uiDown set it as soon as their animation starts,
     * not when it ends, so isOpen changes at once.
     */
    int uiStatus = 0;
    ViewGroup viewModal;
    /**
     * The view whose margins are moved and animated. It is the wrapping ScrollView, assigned only
     * on the call of setContentView that wraps the content.
     */
    View movingView;
    boolean left = true;
    boolean horizontal = true;
    /**
     * Consulted only when `horizontal` is false. For a horizontal drawer only `left` matters.
     */
    boolean top = true;
    /**
     * Margin along the sliding axis: `from` when closed, `to` when open. For left and top drawers
     * `from` is below `to`. For right and bottom drawers `from` is above `to`.
     */
    float from, to;

    public DevilBlockDrawerView(Context context) {
        this(context, null);
    }

    public DevilBlockDrawerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DevilBlockDrawerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setContentView(Activity activity, View contentView, int width) throws Exception{
        setContentView(activity, contentView, width, FlexScreen.getInstance().getScreenHeight(), "left", 0);
    }

    /**
     * A `show` value other than the four recognised strings leaves the direction flags as they
     * were, which is a left drawer on a fresh view.
     */
    public void setContentView(Activity activity, View contentView, int width, int height, String show, int offset) throws Exception {
        if ("left".equals(show)) {
            left = true;
            horizontal = true;
        } else if ("right".equals(show)) {
            left = false;
            horizontal = true;
        } else if ("top".equals(show)) {
            top = true;
            horizontal = false;
        } else if ("bottom".equals(show)) {
            top = false;
            horizontal = false;
        }

        this.activity = activity;
        this.contentView = contentView;
        // Wrapping happens only when contentView has no parent yet. A later call with the same,
        // now attached, view reuses the existing scrollView and movingView and only recomputes the
        // margins.
        if(contentView.getParent() == null) {
            scrollView = new ScrollView(activity.getApplicationContext());
            if (horizontal) {
                FrameLayout.LayoutParams scrollViewLayoutParams = new FrameLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
                scrollView.setLayoutParams(scrollViewLayoutParams);
            } else {
                FrameLayout.LayoutParams scrollViewLayoutParams = new FrameLayout.LayoutParams(width, height);
                scrollView.setLayoutParams(scrollViewLayoutParams);
            }
            // Copies the declared layout height into the minimum height before the ScrollView
            // adopts the view. This needs contentView to already carry layout params, or
            // getLayoutParams() returns null here.
            contentView.setMinimumHeight(contentView.getLayoutParams().height);
            scrollView.addView(this.contentView);
            addView(scrollView);

            this.movingView = scrollView;
        }
        LayoutParams layoutParams = (LayoutParams) scrollView.getLayoutParams();
        // This status-bar adjustment lasts only for horizontal drawers. A top drawer overwrites
        // topMargin below, and a bottom drawer sets its own.
        if (horizontal || top) {
            layoutParams.topMargin = DevilUtil.getAndroidAdjustY(activity);
        }
        if (horizontal) {
            layoutParams.width = width;
            if (left) {
                // The panel starts fully off the left edge. With width 300 the drawer is closed at
                // margin -300 and open at 0.
                layoutParams.leftMargin = -width;
                from = layoutParams.leftMargin;
                to = 0;
            } else {
                // The panel starts just past the right edge. With a 1080 px screen and width 300,
                // `from` is 1080 and `to` is 780.
                layoutParams.leftMargin = FlexScreen.getInstance().getScreenWidth(); //menu가 list 끝에 오도록
                from = layoutParams.leftMargin;
                to = FlexScreen.getInstance().getScreenWidth() - width;
            }
        } else {
            if (top) {
                // `offset` pixels of the panel stay visible while closed. With height 500 and
                // offset 50 the drawer is closed at -450 and open at 0.
                layoutParams.topMargin = -height+offset;
                from = layoutParams.topMargin;
                to = 0;
            } else {
                // With screen height 2000, status bar 80, offset 0 and height 600, `from` is 1920
                // and `to` is 1320, so the panel's bottom edge sits at 1920 when open.
                layoutParams.topMargin = FlexScreen.getInstance().getScreenHeight() - FlexScreen.getInstance().getStatusBarHeight() - offset; //menu가 list 끝에 오도록
                from = layoutParams.topMargin;
                to = FlexScreen.getInstance().getScreenHeight() - FlexScreen.getInstance().getStatusBarHeight() - height;
            }
            layoutParams.height = height;
        }

        movingView.setLayoutParams(layoutParams);
    }
    public View getContentView() {
        return contentView;
    }

    void init(Context context) {
        viewModal = new FrameLayout(context);
        viewModal.setAlpha(0);
        viewModal.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.LEFT);
        addView(viewModal, layoutParams);

        this.setOnTouchListener(new MyOnTouchListener());
    }

    /**
     * Moves the drawer to a margin, clamped between from and to, and fades the modal by progress.
     * A vertical drawer passes its top margin here.
     */
    public void uiSet(float offset) {
        FrameLayout.LayoutParams layoutParams = (LayoutParams) movingView.getLayoutParams();
        // Progress from closed (0) to open (1). With from -300 and to 0, a margin of -150 gives
        // 0.5, which becomes alpha 0.4. After the clamp and the scaling, drag alpha never exceeds
        // MODAL_ALPHA.
        float alpha = (offset - from) / (to - from);
        float min = 0, max = 1;
        if (alpha < min) {
            alpha = min;
        } else if (alpha > max) {
            alpha = max;
        }
        alpha = alpha * MODAL_ALPHA;
        viewModal.setAlpha(alpha);

        // For right and bottom drawers `from` is greater than `to`, so the clamp comparisons are
        // mirrored. The progress formula above still holds: from 1080, to 780 and offset 930 give
        // (930-1080)/(780-1080) = 0.5.
        if (horizontal) {
            if (left) {
                if (offset < from) {
                    layoutParams.leftMargin = (int) from;
                } else if (offset > to) {
                    layoutParams.leftMargin = (int) to;
                } else {
                    layoutParams.leftMargin = (int) offset;
                }
            } else {
                if (offset > from) {
                    layoutParams.leftMargin = (int) from;
                } else if (offset < to) {
                    layoutParams.leftMargin = (int) to;
                } else {
                    layoutParams.leftMargin = (int) offset;
                }
            }
        } else {
            if (top) {
                if (offset < from) {
                    layoutParams.topMargin = (int) from;
                } else if (offset > to) {
                    layoutParams.topMargin = (int) to;
                } else {
                    layoutParams.topMargin = (int) offset;
                }
            } else {
                if (offset > from) {
                    layoutParams.topMargin = (int) from;
                } else if (offset < to) {
                    layoutParams.topMargin = (int) to;
                } else {
                    layoutParams.topMargin = (int) offset;
                }
            }

        }
        movingView.setLayoutParams(layoutParams);
    }

    /**
     * Marks the drawer open before animating, so the touch listener starts handling touches at
     * once. The backdrop is made visible and fades from its current alpha to MODAL_ALPHA while the
     * panel moves from its current margin to `to`.
     */
    public void uiUp() {
        uiStatus = 1;
        viewModal.setVisibility(VISIBLE);
        LayoutParams layoutParams = (LayoutParams)movingView.getLayoutParams();
        if (horizontal) {
            move(movingView, layoutParams.leftMargin, (int) to, MODAL_ALPHA);
        } else {
            move(movingView, layoutParams.topMargin, (int) to, MODAL_ALPHA);
        }
        contentView.requestLayout();
    }

    /**
     * Animates back to `from` and fades the backdrop to 0. The backdrop stays VISIBLE at alpha 0,
     * and the touch listener ignores touches from this point.
     */
    public void uiDown() {
        uiStatus = 0;
        LayoutParams layoutParams = (LayoutParams)movingView.getLayoutParams();

        if (horizontal) {
            move(movingView, layoutParams.leftMargin, (int) from, 0);
        } else {
            move(movingView, layoutParams.topMargin, (int) from, 0);
        }
    }

    /**
     * The AnimationSet shares one interpolator between the margin move and the backdrop fade, so
     * both run in step. It starts on this container and is kept in `animation` so stopMove can
     * cancel it.
     */
    public void move(View v, int f, int t, float modalAlphaTo) {
        animation = new AnimationSet(true);
        if (horizontal) {
            animation.addAnimation(new XMoveAnimation(v, f, t));
        } else {
            animation.addAnimation(new YMoveAnimation(v, f, t));
        }
        animation.addAnimation(new DevilAlphaAnimation(viewModal, viewModal.getAlpha(), modalAlphaTo));

        startAnimation(animation);
    }

    /**
     * Called during a drag so a running open or close animation does not fight the finger-driven
     * margin.
     */
    public void stopMove() {
        if (animation != null) {
            animation.cancel();
            animation = null;
        }
    }

    public boolean isOpen() {
        return uiStatus == 1;
    }

    /**
     * Holds one gesture's state from down to up or cancel. The start positions stay fixed for the
     * whole gesture, so every move applies the total displacement since the down event.
     */
    class MyOnTouchListener implements OnTouchListener {
        float uiMenuStartX;
        float uiMenuStartY;
        float touchStartXOrigin;
        float touchStartYOrigin;
        float touchStartX;
        float touchStartY;
        VelocityTracker mVelocityTracker;
        long touchTime;
        int pointerId;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A closed drawer returns false and leaves the touch unhandled. An open drawer
            // consumes every touch, including touches on the backdrop.
            if (!isOpen()) {
                return false;
            }
            if (mVelocityTracker == null) {
                // Retrieve a new VelocityTracker object to watch the velocity of a motion.
                mVelocityTracker = VelocityTracker.obtain();
            }

            // Add a user's movement to the tracker.
            mVelocityTracker.addMovement(event);

            switch(event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // If reading the start coordinates throws, pointerId becomes -1, and the move
                    // and release branches then ignore the gesture.
                    pointerId = event.getPointerId(0);
                    try {
                        touchStartXOrigin = touchStartX = event.getX(pointerId);
                        touchStartYOrigin = touchStartY = event.getY(pointerId);
                        LayoutParams layoutParams = (LayoutParams)movingView.getLayoutParams();
                        uiMenuStartX = layoutParams.leftMargin;
                        uiMenuStartY = layoutParams.topMargin;
                        touchTime = System.currentTimeMillis();
                    } catch (Exception e) {
                        pointerId = -1;
                    }
                    break;
                // New margin = margin at touch-down + finger displacement along the sliding axis.
                // A 120 px rightward drag of a left drawer at 0 asks for 120, which uiSet clamps
                // to `to`.
                case MotionEvent.ACTION_MOVE:
                    if (pointerId != -1) {
                        float x = event.getX(pointerId);
                        float y = event.getY(pointerId);
                        float offsetX_now = -(touchStartX - x);
                        float offsetY_now = -(touchStartY - y);

                        float uiMenuEndX, uiMenuEndY;

                        uiMenuEndX = uiMenuStartX + offsetX_now;
                        uiMenuEndY = uiMenuStartY + offsetY_now;
                        if (horizontal) {
                            uiSet(uiMenuEndX);
                        } else {
                            uiSet(uiMenuEndY);
                        }
                        stopMove();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                // Cancel is handled exactly like a finger lift.
                case MotionEvent.ACTION_UP:
                    if (pointerId != -1) {
                        long touchEndTime = System.currentTimeMillis();
                        float x = event.getX(pointerId);
                        float y = event.getY(pointerId);

                        // 1000 provides pixels per second
                        mVelocityTracker.computeCurrentVelocity(1000);
                        float vX = mVelocityTracker.getXVelocity();
                        float vY = mVelocityTracker.getYVelocity();
                        // The fling threshold is twice the screen width per second, for example
                        // 2160 px/s on a 1080 px screen, and it is used for vertical drawers too.
                        float minVelocity = FlexScreen.getInstance().getScreenWidth() * 2;

                        // A gesture shorter than 300 ms toggles the drawer. Touches are handled
                        // only while open, so this branch normally closes it.
                        if (touchEndTime - touchTime < 300) {
                            if (isOpen()) {
                                uiDown();
                            } else {
                                uiUp();
                            }
                        } else {
                            // A fling toward the closed side closes and a fling the other way
                            // opens: leftward closes a left drawer and upward closes a top drawer,
                            // mirrored for right and bottom. Slower releases fall back to judge
                            // with the finger coordinate.
                            if (horizontal) {
                                if (left) {
                                    if (vX < -minVelocity) {
                                        uiDown();
                                    } else if (vX > minVelocity) {
                                        uiUp();
                                    } else {
                                        judge(x);
                                    }
                                } else if (!left) {
                                    if (vX < -minVelocity) {
                                        uiUp();
                                    } else if (vX > minVelocity) {
                                        uiDown();
                                    } else {
                                        judge(x);
                                    }
                                }
                            } else if (!horizontal) {
                                if (top) {
                                    if (vY < -minVelocity) {
                                        uiDown();
                                    } else if (vY > minVelocity) {
                                        uiUp();
                                    } else {
                                        judge(y);
                                    }
                                } else if (!top) {
                                    if (vY < -minVelocity) {
                                        uiUp();
                                    } else if (vY > minVelocity) {
                                        uiDown();
                                    } else {
                                        judge(y);
                                    }
                                }
                            }
                        }

                        // Return a VelocityTracker object back to be re-used by others.
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                        pointerId = -1;
                    }
                    break;
            }

            return true;
        }
    }

    /**
     * Picks whichever end is nearer to `value`, and a tie opens. For a left drawer with from -300
     * and to 0, a value of 100 gives distances 400 and 100, so it opens.
     */
    public void judge(float value) {
        if (Math.abs(from - value) < Math.abs(to - value)) {
            uiDown();
        } else {
            uiUp();
        }
    }

    public ScrollView getScrollView() {
        return scrollView;
    }
    public View getMovingView() {
        return movingView;
    }
}
