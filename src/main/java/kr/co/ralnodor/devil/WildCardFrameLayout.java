/*
 * Draws decorations under its children in dispatchDraw, using state that the setters only store:
 * per-child shadows first, then a border (with optional fill) or else a gradient, then a polyline
 * path. The path is parsed from JSON lazily, on the first draw after the view has a width, and
 * per-corner round paths are built in onSizeChanged, so their inputs must be set before sizing.
 * onMeasure has two custom modes. With match_parent set, the view fills the space between earlier
 * and later siblings; with meta set and a WRAP_CONTENT dimension, it sizes to its children, with
 * chained children sized through meta. Touch feedback goes to touchEffect, which is fed by
 * drawableStateChanged and onTouchEvent and drawn above the children.
 */
package kr.co.ralnodor.devil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Frame layout that paints, beneath its children, per-child shadows and then either a border with
 * optional fill or a gradient, followed by an optional polyline path. It can mirror everything it
 * draws, and it lays touch feedback from touchEffect over the children.
 */
public class WildCardFrameLayout extends FrameLayout {

    private static final String TAG = WildCardFrameLayout.class.getSimpleName();

    public WildCardMeta meta;
    public boolean match_parent = false;
    /**
     * Vertical bounds computed in the match_parent branch of onMeasure; maxTopY later becomes the
     * top margin.
     */
    int minBottomY, maxTopY = 0;

    /**
     * Created only in setMeta; used as the out-parameter for meta's chain measurement and handed
     * to meta.fireOnLayout.
     */
    Size size;

    /**
     * Width/height pair filled in by meta.getMeasureWidthOfChain, which onMeasure resets to zero
     * before each call.
     */
    class Size {
        int w, h;

        @Override
        public String toString() {
            return w + " / " + h;
        }
    }

    public WildCardFrameLayout(Context context) {
        super(context);
    }

    public WildCardFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WildCardFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Border stroke paint; being non-null selects the border branch in dispatchDraw, and that
     * branch takes precedence over the gradient.
     */
    Paint paint = null;

    /**
     * Has an effect only when a border paint exists and borderRoundCorner is greater than zero.
     */
    boolean borderRound = false;
    float borderRoundCorner = 0;
    /**
     * Half of this is inset from every edge so that the stroke stays inside the view bounds.
     */
    float strokeWidth = 0;
    int borderColor = Color.WHITE;
    /**
     * Stays -1 until setBorderColor is called.
     */
    float borderWidth = -1;


    /**
     * Drawn only inside the border branch, so a fill colour without a border colour paints
     * nothing.
     */
    Paint fillpaint = null;
    int fillcolor = Color.TRANSPARENT;

    /**
     * Built on the first gradient draw from the view size at that time, then reused on later
     * draws.
     */
    Paint gradientPaint = null;
    /**
     * Coordinates are fractions of the view size; for example, fromx 0 and tox 1 on a 300-wide
     * view run the gradient from x 0 to x 300.
     */
    class GradientInfo {
        float fromx;
        float fromy;
        float tox;
        float toy;

        int startColor;
        int endColor;
    }
    GradientInfo gradientInfo = null;


    Paint pathPaint = null;
    Path path = null;
    /**
     * The reserved fields hold the arguments of setPath until dispatchDraw sees a non-zero width
     * and can scale the points.
     */
    JSONArray reservedJsonPath = null;
    int reservedPathFillColor = Color.WHITE;
    int reservedPathBorderColor = Color.WHITE;
    float reservedPathWidth = 0;
    boolean reservedIsClosed = false;


    /**
     * Rounded outline with separate corner radii, rebuilt in onSizeChanged whenever
     * cornerPathRadius is set.
     */
    Path cornerPath = null;
    float[] cornerPathRadius = null;

    /* 그림자 효과 */
    Map<View, Paint> shadowPaint = null;
    /**
     * Filled together with shadowPaint, so every key in one map is also present in the other.
     */
    Map<View, Integer> shadowBorderRoundCorner = null;
    boolean isChildShadow = false;

    /**
     * Each child gets its own white-filled paint carrying a shadow layer; a later call for the
     * same view replaces its entry. The white shape is drawn under the child, so mostly just the
     * shadow stays visible around it.
     */
    public void addShadow(View v, float radius,
                          float dx,
                          float dy,
                          int shadowColor, int borderRoundCorner) {

        if(shadowPaint == null) {
            shadowPaint = new HashMap<>();
            shadowBorderRoundCorner = new HashMap<>();
        }
        isChildShadow = true;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShadowLayer(radius, dx, dy, shadowColor);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        shadowPaint.put(v, paint);
        shadowBorderRoundCorner.put(v, borderRoundCorner);
        // When the constructor's hardware-acceleration flag is off, the whole layout switches to a
        // software layer so that the shadow layer is rendered.
        if (!WildCardConstructor.HARDWARE_ACCELERATION) {
            setLayerType(WildCardFrameLayout.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * -2 is the sentinel for "skip this pass" when the path is drawn; setPathActually overwrites
     * it with whatever colours it is given.
     */
    int pathFillColor = -2;
    int pathBorderColor = -2;
    boolean isReverseVertial = false;
    boolean isReverseHorizontal = false;

    /**
     * Creating the paint is what switches the border on; the width also becomes the inset that the
     * fill, the round rect and cornerPath use.
     */
    public void setBorderColor(int color, float borderWidth) {
        paint = new Paint();

        this.borderColor = color;
        this.borderWidth = borderWidth;

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        this.strokeWidth = borderWidth;
        paint.setStrokeWidth(borderWidth);
        paint.setAntiAlias(true);
    }

    public int getBorderColor() {
        return borderColor;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    /**
     * This is clamped to half the height only in onSizeChanged, so a value set after sizing stays
     * unclamped until the next size change.
     */
    public void setBorderRoundCorner(float borderRoundCorner) {
        this.borderRoundCorner = borderRoundCorner;
    }

    public boolean isBorderRound() {
        return this.borderRound;
    }

    public float getBorderRoundCorner() {
        return borderRoundCorner;
    }

    /**
     * Expands the four radii into x/y pairs in the order Path.addRoundRect expects (top-left,
     * top-right, bottom-right, bottom-left). It takes effect at the next onSizeChanged, and it is
     * drawn only with a border, borderRound on, and a positive borderRoundCorner.
     */
    public void setBorderRoundCorners(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        cornerPathRadius = new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
    }

    public void setFillColor(int fillcolor) {
        fillpaint = new Paint();
        fillpaint.setColor(fillcolor);
        fillpaint.setStyle(Paint.Style.FILL);
        fillpaint.setAntiAlias(true);
        this.fillcolor = fillcolor;
    }

    /**
     * Used only when no border paint is set, because dispatchDraw checks the border first.
     */
    public void setGradientColor(float fromx, float fromy, float tox, float toy, int startColor, int endColor) {
        gradientInfo = new GradientInfo();
        gradientInfo.fromx = fromx;
        gradientInfo.fromy = fromy;
        gradientInfo.tox = tox;
        gradientInfo.toy = toy;
        gradientInfo.startColor = startColor;
        gradientInfo.endColor = endColor;
    }

    public void setBorderRound(boolean borderRound) {
        this.borderRound = borderRound;
    }

    /**
     * Each element's "point" string has its braces stripped, is split at the comma, and is scaled
     * by the current size. For example, "{0.5,0.25}" on a 200x100 view gives (100, 25). The first
     * point starts the path and the rest are joined with lines; pathPaint gets its style and
     * colour at draw time.
     */
    public void setPathActually(JSONArray json, int pathFillColor, int pathBorderColor, float pathStrokeWidth, boolean isClosed) {
        int parentWidth = getWidth();
        int parentHeight = getHeight();

        path = new Path();
        this.pathFillColor = pathFillColor;
        this.pathBorderColor = pathBorderColor;
        for (int i = 0; i < json.length(); i++) {
            String pointString = json.optJSONObject(i).optString("point");

            pointString = pointString.replace("{", "");
            pointString = pointString.replace("}", "");
            String[] r = pointString.split(",");
            float x, y = 0;
            x = Float.parseFloat(r[0]);
            y = Float.parseFloat(r[1]);

            x = x*parentWidth;
            y = y*parentHeight;

            if (i == 0) { // path의 시작 위치
                path.moveTo(x, y);
            } else { // path를 연결한다.
                path.lineTo(x, y);
            }
        }
        if (isClosed) { // path를 닫는다.
            path.close();
        }
        pathPaint = new Paint();
        pathPaint.setStrokeWidth(pathStrokeWidth);

        pathPaint.setPathEffect(null);
        pathPaint.setAntiAlias(true);
    }

    /**
     * Only stores the arguments; the Path is built on a later dispatchDraw once the width is
     * positive, and any earlier path keeps drawing until then.
     */
    public void setPath(JSONArray json, int pathFillColor, int pathBorderColor, float pathStrokeWidth, boolean isClosed) {
        reservedJsonPath = json;
        reservedPathFillColor = pathFillColor;
        reservedPathBorderColor = pathBorderColor;
        reservedPathWidth = pathStrokeWidth;
        reservedIsClosed = isClosed;
    }

    /* matrix 를 이용하여 좌, 우, 상, 하 flip 효과를 설정하는 함수 */
    public void setFlip(boolean isVertical, boolean isHorizontal) {
        isReverseHorizontal = isHorizontal;
        isReverseVertial = isVertical;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int w = getWidth(); // 이 뷰의 넓이이다.
        int h = getHeight(); // 이 뷰의 높이이다.

        // Matrix.setScale replaces whatever getMatrix returned with a pure scale about the canvas
        // centre, not this view's own centre. Because this runs before super.dispatchDraw, the
        // children are mirrored as well.
        if(isReverseVertial && isReverseHorizontal) { // 세로, 가로 역 방향 flip 효과
            Matrix matrix = canvas.getMatrix();
            matrix.setScale(-1, -1, canvas.getWidth()/2, canvas.getHeight()/2);
            canvas.setMatrix(matrix);
        } else if (isReverseVertial) { // 세로 역 방향 flip 효과
            Matrix matrix = canvas.getMatrix();
            matrix.setScale(1, -1, canvas.getWidth()/2, canvas.getHeight()/2);
            canvas.setMatrix(matrix);
        } else if (isReverseHorizontal) { // 가로 역 방향 flip 효과
            Matrix matrix = canvas.getMatrix();
            matrix.setScale(-1, 1, canvas.getWidth()/2, canvas.getHeight()/2);
            canvas.setMatrix(matrix);
        }

        // shadow dispatch 영역이다.
        if(parentVisible) {
            if (isChildShadow) {
                // Shadows use each child's bounds in this layout's coordinates and are drawn
                // before the children, so each child covers its own white rectangle.
                Object[] views = shadowPaint.keySet().toArray();
                for (Object v : views) {
                    View view = (View) v;
                    if (view.getVisibility() == View.VISIBLE) { // shadow 가 표시될 수 있는 조건을 확인하고 shadow를 그린다.
                        Paint shadowPaint = this.shadowPaint.get(v);
                        // Unboxing is safe here because addShadow stores a corner value for every
                        // view it stores a paint for.
                        int shadowBorderRoundCorner = this.shadowBorderRoundCorner.get(view);
                        if (shadowBorderRoundCorner > 0) { // 모서리가 둥근 그림자이다.
                            canvas.drawRoundRect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom(), shadowBorderRoundCorner, shadowBorderRoundCorner, shadowPaint);
                        } else {
                            canvas.drawRect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom(), shadowPaint);
                        }
                    }
                }
            }

            if (paint != null) {
                if (borderRound && borderRoundCorner > 0) {
                    // Below 1/2.4 of either side, a round rectangle is drawn; otherwise a circle
                    // is drawn. For example, with w = h = 100 the limit is about 41.7, so a corner
                    // of 40 gives a round rect, while 50 (the most onSizeChanged allows for h =
                    // 100) gives a circle.
                    if (borderRoundCorner < h / 2.4f || borderRoundCorner < w / 2.4f) { // borderRoundCorner가 너비 또는 세로의 값의 1/2.4 값보다 작다면 일반 사각형의 borderRound radius 효과와 동일하게 처리한다.
                        // The float-argument drawRoundRect needs API 21, so older devices get a
                        // plain rectangle instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // A per-corner path replaces the single radius whenever
                            // setBorderRoundCorners was called before the last size change.
                            if (cornerPath == null) { // 모서리 별 radius 값이 없으면 같은 radius 로 그린다.
                                float strokeWidth = this.strokeWidth;
                                float borderRoundWidth = borderRoundCorner;
                                if (fillpaint != null) {
                                    canvas.drawRoundRect((0 + strokeWidth / 2), (0 + strokeWidth / 2), (w - strokeWidth / 2), (h - strokeWidth / 2), borderRoundWidth, borderRoundWidth, fillpaint);
                                }
                                canvas.drawRoundRect((0 + strokeWidth / 2), (0 + strokeWidth / 2), (w - strokeWidth / 2), (h - strokeWidth / 2), borderRoundWidth, borderRoundWidth, paint);
                            } else if (cornerPath != null) {
                                if (fillpaint != null) {
                                    canvas.drawPath(cornerPath, fillpaint);
                                }
                                canvas.drawPath(cornerPath, paint);
                            }
                        } else {
                            if (fillpaint != null) {
                                float strokeWidth = this.strokeWidth;
                                canvas.drawRect((0 + strokeWidth / 2), (0 + strokeWidth / 2), (w - strokeWidth / 2), (h - strokeWidth / 2), fillpaint);
                            }
                            float strokeWidth = this.strokeWidth;
                            canvas.drawRect((0 + strokeWidth / 2), (0 + strokeWidth / 2), (w - strokeWidth / 2), (h - strokeWidth / 2), paint);
                        }
                    } else {
                        /* w/2 를 반지름으로 원을 그린다. */
                        if(fillpaint != null) {
                            // The centre and radius come from integer halves of the width, and the
                            // radius is reduced by half the stroke so that the ring fits inside.
                            canvas.drawCircle(
                                    w / 2,
                                    h / 2,
                                    (w / 2) - (strokeWidth / 2), fillpaint);
                        }
                        canvas.drawCircle(
                                w / 2,
                                h / 2,
                                (w / 2) - (strokeWidth / 2), paint);
                    }
                } else {
                    if (fillpaint != null) { // 사각 fill 뷰
                        float strokeWidth = this.strokeWidth;
                        canvas.drawRect((0 + strokeWidth / 2), (0 + strokeWidth / 2), (w - strokeWidth / 2), (h - strokeWidth / 2), fillpaint);
                    }
                    float strokeWidth = this.strokeWidth;
                    canvas.drawRect((0 + strokeWidth / 2), (0 + strokeWidth / 2), (w - strokeWidth / 2), (h - strokeWidth / 2), paint);
                }
            } else if (gradientInfo != null) {
                if (gradientPaint == null) {
                    gradientPaint = new Paint();
                    LinearGradient mLinearGradient = new LinearGradient(gradientInfo.fromx * w, gradientInfo.fromy * h, gradientInfo.tox * w, gradientInfo.toy * h, gradientInfo.startColor, gradientInfo.endColor, Shader.TileMode.CLAMP);
                    gradientPaint.setShader(mLinearGradient);
                }
                canvas.drawRect(0, 0, w, h, gradientPaint);
            }

            /* path가 예약만 되어 있는 상태이면 크기가 정해진 뒤 여기서 처리한다. */
            if (reservedJsonPath != null && w > 0) {
                setPathActually(reservedJsonPath, reservedPathFillColor, reservedPathBorderColor, reservedPathWidth, reservedIsClosed);
                reservedJsonPath = null;
            }

            if (path != null) {
                // The one paint is reused with its style and colour switched, so the fill goes
                // down first and the stroke sits on top.
                if (pathFillColor != -2) {
                    pathPaint.setStyle(Paint.Style.FILL);
                    pathPaint.setColor(pathFillColor);
                    canvas.drawPath(path, pathPaint);
                }
                if (pathBorderColor != -2) {
                    pathPaint.setStyle(Paint.Style.STROKE);
                    pathPaint.setColor(pathBorderColor);
                    canvas.drawPath(path, pathPaint);
                }
            }
        }
        // The children are drawn after all the decorations, and the touch effect is drawn after
        // the children.
        super.dispatchDraw(canvas);

        touchEffect.dispatchDraw(canvas);

        // Redrawing every frame while the effect animates drives the animation forward.
        if(touchEffect.isTouchAnimating) {
            invalidate();
        }
    }

    public TouchEffectCore touchEffect = new TouchEffectCore();

    /* 터치 시 효과 설정 */
    public void setEffect(boolean on) {
        touchEffect.isEffectOn = on;
    }

    /* 터치시 효과 */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        for(int i : getDrawableState()) {
            if(i == android.R.attr.state_pressed) {
                touchEffect.touchState(this);
                invalidate();
                return;
            }
        }
        touchEffect.notTouchState();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The size is passed so the effect can place itself; super's return value is kept, so the
        // effect does not consume the event.
        touchEffect.onTouchEvent(event, getWidth(), getHeight());
        return super.onTouchEvent(event);
    }

    @Override
    public String toString() {
        return getTag(StaticConfig.RidwcName) + " / " + super.toString();
    }

    public String getName() {
        return (String) this.getTag(StaticConfig.RidwcName);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // For example, with h = 60 a corner of 40 becomes 30, which keeps the round rect from
        // overlapping itself vertically.
        borderRoundCorner = Math.min(borderRoundCorner, ((float)h) / 2);

        // Each radius is clamped to half the height and the rect is inset by half the stroke, so
        // strokeWidth has to be set before the resize for the inset to match.
        if(cornerPathRadius != null) {
            cornerPath = new Path();
            for(int i = 0; i < cornerPathRadius.length; i ++) {
                cornerPathRadius[i] = Math.min(cornerPathRadius[i], ((float)h) / 2);
            }
            // top left, top left, top right, top right, bottom right, bottom right, bottom left, bottom left
            cornerPath.addRoundRect( new RectF((0 + strokeWidth / 2), (0 + strokeWidth / 2), (w - strokeWidth / 2), (h - strokeWidth / 2)), cornerPathRadius, Path.Direction.CW);
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        WildCardFrameLayout wc;

        // Chain header children are repositioned by meta after the normal frame layout.
        if(meta != null) {
            for(int i= 0; i < getChildCount(); i ++) {
                if(meta.nextChainHeaderNodes.get(getChildAt(i)) != null) { // view cross 동작 수행 한다.
                    meta.fireOnLayout(getChildAt(i), size);
                }
            }
        }

        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);

            if (v instanceof WildCardFrameLayout) {
                wc = (WildCardFrameLayout) v;
                if (wc.match_parent) { // 정렬이 필요한 경우에만 처리한다.
                    // The top margin and height come from the child's own match_parent
                    // measurement, so this relies on that child having been measured first.
                    int childTop = ((LayoutParams) wc.getLayoutParams()).topMargin;
                    int childBottom = childTop + ((LayoutParams) wc.getLayoutParams()).height;
                    wc.layout(wc.getLeft(), childTop, wc.getRight(), childBottom);
                }
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height becomes the smallest top of earlier siblings minus the largest bottom of
        // later siblings, using their positions from the previous layout. For example, with a
        // parent height of 500, an earlier sibling at top 400 and a later one ending at 80, the
        // result is height 320 and topMargin 80.
        if (match_parent) {
            ViewGroup viewGroup = (ViewGroup) super.getParent();

            maxTopY = 0;
            minBottomY = ((LayoutParams) viewGroup.getLayoutParams()).height;

            boolean start = true;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View v = viewGroup.getChildAt(i);
                if (v == this) {
                    start = false;
                    continue;
                }

                if (start) {
                    if (minBottomY > v.getTop()) {
                        minBottomY = v.getTop();
                    }
                } else {
                    if (maxTopY < (v.getTop() + v.getHeight())) {
                        maxTopY = v.getTop() + v.getHeight();
                    }
                }
            }
            // The width is the layout params width taken as is, not resolved against
            // widthMeasureSpec.
            setMeasuredDimension(getLayoutParams().width, minBottomY - maxTopY);
            ((LayoutParams) this.getLayoutParams()).topMargin = maxTopY;
            getLayoutParams().height = (minBottomY - maxTopY);
            // The children are measured with the incoming specs, not the newly computed height.
            for (int i = 0; i < this.getChildCount(); i++) {
                final View child = this.getChildAt(i);
                this.measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
            return;
        }
        else if(meta != null && (getLayoutParams().width == LayoutParams.WRAP_CONTENT || getLayoutParams().height == LayoutParams.WRAP_CONTENT)) {
            ViewGroup.LayoutParams lparams = getLayoutParams();
            for(int i = 0; i < getChildCount(); i ++) {
                View v = getChildAt(i);
                // No space is counted as used, so each child is measured against the full incoming
                // specs.
                measureChildWithMargins(v, widthMeasureSpec, 0, heightMeasureSpec, 0);
            }

            int maxWidth = 0;
            int maxHeight = 0;

            for(int i= 0; i < getChildCount(); i ++) {
                View v = getChildAt(i);
                LayoutParams params = (LayoutParams) v.getLayoutParams();
                // The extent counts only the leading margin, because the trailing margin is not
                // added.
                int w = v.getMeasuredWidth() + params.leftMargin;
                int h = v.getMeasuredHeight() + params.topMargin;
                size.w = 0;
                size.h = 0;
                // A chain header reports the extent of its whole chain; other chain members are
                // skipped so that they are not counted twice.
                if(meta.nextChainHeaderNodes.get(v) != null) { // view cross 동작 수행 한다.
                    meta.getMeasureWidthOfChain(v, params.leftMargin, params.topMargin, size);
                    w = size.w;
                    h = size.h;
                    if(w > maxWidth) {
                        maxWidth = w;
                    }
                    if(h > maxHeight) {
                        maxHeight = h;
                    }
                } else if(meta.nextChainChildNodes.get(v) == null) { // 그렇지 않은 경우에는 체인의 자식 뷰가 아닌 경우만 계산한다.
                    if(w > maxWidth) {
                        maxWidth = w;
                    }
                    if(h > maxHeight) {
                        maxHeight = h;
                    }
                }
            }

            // Only the WRAP_CONTENT dimensions are replaced, and only right/bottom padding is
            // added. For example, children reaching 120 with paddingRight 8 give a width of 128.
            int rw = lparams.width;
            if (lparams.width == LayoutParams.WRAP_CONTENT) {
                rw = maxWidth + getPaddingRight();
            }

            int rh = lparams.height;
            if (lparams.height == LayoutParams.WRAP_CONTENT) {
                rh = maxHeight + getPaddingBottom();
            }

            setMeasuredDimension(rw, rh);
            return;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Also allocates the Size scratch object that the WRAP_CONTENT measuring and onLayout pass to
     * meta.
     */
    void setMeta(WildCardMeta meta) {
        size = new Size();
        this.meta = meta;
    }

    /* false 이면 그림자, 배경, path 를 그리지 않는다. */
    boolean parentVisible = true;

    public float[] getCornerPathRadius() {
        return cornerPathRadius;
    }

    public static interface TouchInterceptCallback {
        public boolean onInterceptTouchEvent(MotionEvent ev);
    }

    TouchInterceptCallback touchInterceptCallback;
    public void setTouchInterceptCallback(TouchInterceptCallback touchInterceptCallback) {
        this.touchInterceptCallback = touchInterceptCallback;
    }

    /**
     * When a callback is set, its answer fully replaces the default interception decision.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(touchInterceptCallback != null) {
            return touchInterceptCallback.onInterceptTouchEvent(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    public int getFillcolor() {
        return fillcolor;
    }
}
