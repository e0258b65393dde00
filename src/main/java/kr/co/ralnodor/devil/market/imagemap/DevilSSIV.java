/*
 * Draws interactive map pins over a zoomable, tiled image, plus a small column of buttons beside a
 * chosen point. Pins are kept in a shared list in source-image coordinates. Mutators change the
 * pins and call invalidate, and onDraw converts each pin to view coordinates, scales it with the
 * zoom, and draws a circle, a label and a direction arrow. A pin's arrow either points at a stored
 * target point or runs a fixed length in its stored direction. showPopup stores the popup anchor
 * and labels; drawPopupIfShould renders them and getPopupClickKey hit-tests them with the same
 * layout arithmetic, so the two must change together.
 */
package kr.co.ralnodor.devil.market.imagemap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.Animation;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;
import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.DevilUtil;

public class DevilSSIV extends SubsamplingScaleImageView {

    /**
     * These sizes are given in sp and the constructor overwrites them with pixel values, so they
     * hold pixels once construction is done.
     */
    int roundSize = 11;
    int arrowLength = 25;
    int button_size;
    int button_image_size;

    public static int ARROW_TYPE_ARROW = 0;
    public static int ARROW_TYPE_ROUND = 1;

    public static int PIN_FIRST_PIN = 0;
    public static int PIN_FIRST_POINT = 1;

    int arrow_radius = 13;
    int border_width = 3;

    int textSize = 13;

    /**
     * Zoom scale above which pins grow; onDraw shows how zoom maps to pin size.
     */
    double minPinSizeScale;

    /**
     * Scratch points reused every frame to hold view coordinates, so onDraw does not allocate them
     * per pin.
     */
    private final PointF vPin = new PointF();
    private final PointF vPinTo = new PointF();
    Paint circleBorderPaint = new Paint();
    Paint circleInnerPaint = new Paint();
    Paint textPaint = new Paint();
    Paint arrowPaint = new Paint();
    Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG); //화이트버튼에 그림자

    Paint popupTextPaint = new Paint();

    Bitmap bitmapOk;
    Bitmap bitmapCancel;

    /**
     * Popup state set by showPopup; the anchor is in source coordinates, so the popup follows pans
     * and zooms.
     */
    PointF popupLocationSourcePoint;
    int popupWidth;
    String[] popupSelections;
    int popupRowHeightDp;
    /**
     * True while a pin-move animation runs; drawPopupIfShould skips the popup during that time.
     */
    boolean animating = false;

    int popupGap;

    public static class Pin {
        public int roundColor;
        public String text;
        public String key;
        public PointF location;
        public boolean selected;
        public boolean hideDirection;
        /**
         * Target in source coordinates; when null, the arrow is drawn at a fixed length along
         * arrowDirectionDegree instead.
         */
        public PointF toLocation;
        public int arrowDirectionDegree; //원이 기준이다.
        public int arrowType = ARROW_TYPE_ARROW;
        public int pinFirst = PIN_FIRST_PIN;
        public boolean highlight = false;
    }

    /**
     * Pins are drawn in list order, so later pins paint over earlier ones.
     */
    private List<Pin> pinList = new ArrayList<Pin>();

    public void addPin(Pin pin) {
        this.pinList.add(pin);
        this.invalidate();
    }

    public List<Pin> getPinList() {
        return this.pinList;
    }

    /**
     * Animates the first pin whose key equals pinId toward location; an unknown id does nothing.
     * Each pin's key must be non-null, since equals is called on it.
     */
    public void syncPinWithAnimation(String pinId, PointF location) {
        Pin targetPin = null;
        for (Pin p : this.pinList) {
            if (p.key.equals(pinId)) {
                targetPin = p;
                break;
            }
        }
        if (targetPin != null) {
            DevilSSIVPinMoveAnimation animation = new DevilSSIVPinMoveAnimation(this, targetPin, location);
            // Set before the animation starts, so the popup stays hidden for the whole move and is
            // drawn again after onAnimationEnd clears the flag.
            animating = true;
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {

                }

                @Override public void onAnimationEnd(Animation animation) {
                    animating = false;
                }

                @Override public void onAnimationRepeat(Animation animation) {

                }
            });
            startAnimation(animation);
        }
    }

    /**
     * 모두 해제하고 하나만 켠다. 
     * 파라메터로 주지 않는다면 모두 해제만.
     *
     */
    public void highlight(String key) {
        // Passing null or an unknown key leaves every pin cleared, because equals never matches.
        // Only the flags change here; they show up on the next redraw.
        for (Pin p : this.pinList) {
            p.highlight = false;
            if (p.key.equals(key)) {
                p.highlight = true;
            }
        }
    }

    public void setPinDirection(String pinId, PointF location, boolean withTo) {
        Pin targetPin = null;
        for (Pin p : this.pinList) {
            if (p.key.equals(pinId)) {
                targetPin = p;
                break;
            }
        }
        // atan2 gives the target's angle from the pin, with 0 pointing right in y-down
        // coordinates; adding 90 makes 0 mean straight up. Example: a target directly right of the
        // pin gives atan2 0, which is stored as 90, and onDraw subtracts 90 again to draw the
        // arrow to the right. A pin with this id must exist.
        targetPin.arrowDirectionDegree = (int) (Math.atan2(location.y - targetPin.location.y, location.x - targetPin.location.x) * 180 / Math.PI) + 90;
        // With withTo the point is kept as the arrow's end; otherwise only the angle is kept and
        // the arrow uses its fixed length.
        if (withTo) {
            targetPin.toLocation = new PointF(location.x, location.y);
        } else {
            targetPin.toLocation = null;
        }
        this.invalidate();
    }

    public void setPinDirectionReverse(String pinId, PointF location) {
        Pin targetPin = null;
        for (Pin p : this.pinList) {
            if (p.key.equals(pinId)) {
                targetPin = p;
                break;
            }
        }
        // Uses the same angle rule as setPinDirection, but measures from the new pin location to
        // the existing target. The pin must therefore already have a non-null toLocation; the pin
        // moves while the target stays put.
        targetPin.arrowDirectionDegree = (int) (Math.atan2(targetPin.toLocation.y - location.y, targetPin.toLocation.x - location.x) * 180 / Math.PI) + 90;
        targetPin.location = new PointF(location.x, location.y);

        this.invalidate();
    }

    public DevilSSIV(Context context) {
        this(context, null);
    }

    /**
     * Converts the sp defaults to pixels for the current display, then derives the button sizes
     * and styles the paints.
     */
    public DevilSSIV(Context context, AttributeSet attr) {
        super(context, attr);

        //이미지맵 펜 설정
        border_width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, border_width, getContext().getResources().getDisplayMetrics());
        roundSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this.roundSize, getContext().getResources().getDisplayMetrics());
        arrowLength = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this.arrowLength, getContext().getResources().getDisplayMetrics());
        textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getContext().getResources().getDisplayMetrics());
        arrow_radius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, arrow_radius, getContext().getResources().getDisplayMetrics());

        // This must follow the roundSize conversion so that buttons are sized in pixels. The white
        // button circle's radius equals roundSize, and its icon is 1.3 times that wide.
        button_size = (int) (roundSize * 1.0f);
        button_image_size = (int) (roundSize * 1.3f);

        textPaint.setARGB(255, 50, 50, 50);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);

        popupTextPaint.setARGB(255, 50, 50, 50);
        popupTextPaint.setTextAlign(Paint.Align.CENTER);
        popupTextPaint.setTextSize(textSize);

        circleInnerPaint.setStyle(Paint.Style.FILL); // 채움
        circleInnerPaint.setColor(Color.WHITE);
        circleInnerPaint.setAntiAlias(true); // 테두리 부드럽게

        circleBorderPaint.setStyle(Paint.Style.STROKE);
        circleBorderPaint.setStrokeWidth(border_width);
        circleBorderPaint.setAntiAlias(true); // 테두리 부드럽게

        arrowPaint.setStyle(Paint.Style.FILL); // 채움
        arrowPaint.setStrokeWidth(border_width);
        arrowPaint.setAntiAlias(true); // 테두리 부드럽게

        whitePaint.setStyle(Paint.Style.FILL); // 채움
        whitePaint.setColor(Color.WHITE);
        whitePaint.setAntiAlias(true); // 테두리 부드럽게
        // Soft offset shadow drawn under the white popup buttons.
        whitePaint.setShadowLayer(6.0f, 3.0f, 3.0f, Color.parseColor("#05000000"));

        //비트맵 리소스 
        bitmapOk = BitmapFactory.decodeResource(context.getResources(), R.drawable.devil_imagemap_ok);
        bitmapCancel = BitmapFactory.decodeResource(context.getResources(), R.drawable.devil_imagemap_cancel);
        // Icons are scaled to a button_image_size square, so drawPopupIfShould can centre them by
        // subtracting half that size.
        bitmapOk = DevilUtil.getResizedBitmap(bitmapOk, button_image_size, button_image_size);
        bitmapCancel = DevilUtil.getResizedBitmap(bitmapCancel, button_image_size, button_image_size);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Until the image is ready there is nothing to map source coordinates against, so no pins
        // or popup are drawn.
        if (!isReady()) {
            return;
        }

        float pinScale = 1;
        if (this.getScale() > minPinSizeScale) {
            // At or below minPinSizeScale, pinScale stays 1; above it, pinScale grows linearly.
            // Example: with minPinSizeScale 0.5 and scale 1.0, (1.0-0.5)/(1-0.5)+1 = 2, which
            // doubles every pin size and stroke.
            pinScale = (float) ((this.getScale() - minPinSizeScale) / (1 - minPinSizeScale) + 1);
        }

        for (Pin p : this.pinList) {
            sourceToViewCoord(p.location, vPin);

            //컬러세팅
            circleBorderPaint.setColor(p.roundColor);
            circleBorderPaint.setStrokeWidth(border_width * pinScale);
            arrowPaint.setColor(p.roundColor);
            arrowPaint.setStrokeWidth(border_width * pinScale);
            // theta points from the pin in its arrow direction, and theta2 points the opposite
            // way; theta2 is used to step back from the target toward the pin.
            double theta = (Math.toRadians(p.arrowDirectionDegree - 90));
            double theta2 = (Math.toRadians(p.arrowDirectionDegree - 90 + 180));


            float sx, sy, dx, dy, toX, toY, toX2, toY2;
            // sx,sy is where the circle edge meets the arrow direction, and dx,dy lies arrowLength
            // out from the centre; together they form the default arrow segment.
            sx = (float) (vPin.x + Math.cos(theta) * (roundSize) * pinScale);
            sy = (float) (vPin.y + Math.sin(theta) * (roundSize) * pinScale);
            dx = (float) (vPin.x + Math.cos(theta) * (arrowLength) * pinScale);
            dy = (float) (vPin.y + Math.sin(theta) * (arrowLength) * pinScale);

            // Gets the arrow end in source coordinates, either toLocation or the fixed-length
            // point, then converts it to view coordinates.
            getToPointOf(p, drawPoint);
            sourceToViewCoord(drawPoint, vPinTo);

            // Points arrowLength and arrowLength minus roundSize back from the target along the
            // arrow. They are used when the circle is moved next to the target: the first is the
            // circle's centre, the second its edge facing the target.
            toX = (float) (vPinTo.x + Math.cos(theta2) * (arrowLength) * pinScale);
            toY = (float) (vPinTo.y + Math.sin(theta2) * (arrowLength) * pinScale);
            toX2 = (float) (vPinTo.x + Math.cos(theta2) * (arrowLength - roundSize) * pinScale);
            toY2 = (float) (vPinTo.y + Math.sin(theta2) * (arrowLength - roundSize) * pinScale);


            // Length of the default stem from the circle edge to dx,dy, multiplied by pinScale
            // once more. With pinScale 1, roundSize 11 and arrowLength 25 in pixels, it is 14.
            double distance = distance(sx, sy, dx, dy) * pinScale;

            float roundDrawToX = vPin.x, roundDrawToY = vPin.y;
            float arrowEndToX = vPinTo.x, arrowEndToY = vPinTo.y;


            // Both pinFirst values use the same test. With no target, or a target closer to the
            // circle edge than the stem length, the branch below picks the layout; otherwise the
            // circle stays on the pin and the arrow runs to the target.
            if ((p.toLocation == null) || (p.pinFirst == PIN_FIRST_PIN && distance(sx, sy, vPinTo.x, vPinTo.y) < distance)
                    || (p.pinFirst == PIN_FIRST_POINT && distance(sx, sy, vPinTo.x, vPinTo.y) < distance)) {

                if (p.toLocation == null) {
                    // With no target, the arrow is just the default stem.
                    arrowEndToX = dx;
                    arrowEndToY = dy;
                } else {
                    // 핀과 목표점이 가까우면 원을 목표점 쪽으로 옮긴다.
                    sx = toX2;
                    sy = toY2;
                    dx = arrowEndToX;
                    dy = arrowEndToY;
                    roundDrawToX = toX;
                    roundDrawToY = toY;
                }
            } else {
                roundDrawToX = vPin.x;
                roundDrawToY = vPin.y;
                dx = arrowEndToX;
                dy = arrowEndToY;
            }

            // Selected or highlighted pins are filled with their colour and labelled in white;
            // other pins are filled white with coloured text. The border is drawn over either
            // fill.
            if (p.selected || p.highlight) {
                //선택 뒤집기
                circleInnerPaint.setColor(p.roundColor);
                canvas.drawCircle(roundDrawToX, roundDrawToY, roundSize * pinScale, circleInnerPaint);
            } else {
                circleInnerPaint.setColor(Color.WHITE);
                canvas.drawCircle(roundDrawToX, roundDrawToY, roundSize * pinScale, circleInnerPaint);
            }

            // 원그리기
            canvas.drawCircle(roundDrawToX, roundDrawToY, roundSize * pinScale, circleBorderPaint);

            // 글자 그리기
            textPaint.setTextSize(textSize * pinScale);
            if (p.selected || p.highlight) {
                textPaint.setColor(Color.WHITE);
                // Subtracting half of descent plus ascent moves the baseline so the text is
                // centred vertically on the circle, since ascent is negative.
                canvas.drawText(p.text, roundDrawToX, roundDrawToY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
            } else {
                textPaint.setColor(p.roundColor);
                canvas.drawText(p.text, roundDrawToX, roundDrawToY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
            }


            // hideDirection hides only the arrow; the circle and label are still drawn.
            if (!p.hideDirection) {
                if (p.arrowType == ARROW_TYPE_ROUND) {
                    drawRoundArrow(arrowPaint, canvas, sx, sy, dx, dy, pinScale);
                } else {
                    drawArrow(arrowPaint, canvas, sx, sy, dx, dy, pinScale);
                }
            }
        } // end loop
        // Drawn after the loop, so the popup sits above every pin.
        drawPopupIfShould(canvas);
    }

    PointF drawPoint = new PointF();
    /**
     * Writes into contain instead of allocating. Without a target, the point is arrowLength source
     * pixels from the pin along arrowDirectionDegree, using the same minus-90 convention as
     * onDraw.
     */
    public void getToPointOf(Pin pin, PointF contain) {
        if (pin.toLocation == null) {
            double degree = (pin.arrowDirectionDegree - 90.f) * Math.PI / 180;
            float x0 = pin.location.x;
            float y0 = pin.location.y;
            contain.x = (float) (x0 + Math.cos(degree) * arrowLength);
            contain.y = (float) (y0 + Math.sin(degree) * arrowLength);
        } else {
            contain.x = pin.toLocation.x;
            contain.y = pin.toLocation.y;
        }
    }

    /**
     * Returns the point that lies distance along the ray from f toward g; a negative distance goes
     * the other way. If f equals g, atan2 gives angle 0, so the point lies to the right of f.
     */
    public static PointF moveOnLineDistance(PointF f, PointF g, double distance) {
        double angle = Math.atan2(g.y - f.y, g.x - f.x);
        PointF outer = new PointF();
        outer.x = (float) (f.x + Math.cos(angle) * distance);
        outer.y = (float) (f.y + Math.sin(angle) * distance);
        return outer;
    }

    /**
     * Angle of b from a in degrees, in the range (-180, 180], without the +90 pin offset.
     */
    public static double getDegree(PointF a, PointF b) {
        return Math.atan2(b.y - a.y, b.x - a.x) * 180 / Math.PI;
    }

    public static double distance(float x1, float y1, float x2, float y2) {
        return Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
    }

    public double degreeToRadian(int theta) {
        return theta * (Math.PI / 180);
    }

    /**
     * Draws the stem at the scaled border width, then a filled dot with a radius of 1.5 border
     * widths at the end in place of an arrowhead.
     */
    private void drawRoundArrow(Paint arrowPaint, Canvas canvas, float sx, float sy, float dx, float dy, float extraScale) {

        // draw line
        arrowPaint.setStrokeWidth(border_width * extraScale);
        canvas.drawLine(sx, sy, dx, dy, arrowPaint);

        //draw round arrow.
        arrowPaint.setStrokeWidth(1);

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(dx, dy);
        canvas.drawPath(path, arrowPaint);

        canvas.drawPath(path, arrowPaint);
        canvas.drawCircle(dx, dy, border_width * extraScale * 1.5f, arrowPaint);
        arrowPaint.setStrokeWidth(border_width * extraScale);
    }

    /**
     * The head is a filled dart: the tip is at dx,dy, two barbs sit arrow_radius back at 30
     * degrees either side of the shaft, and a notch sits half that length back on the axis.
     */
    private void drawArrow(Paint arrowPaint, Canvas canvas, float sx, float sy, float dx, float dy, float extraScale) {
        float arrowDegree = (float) (60 * Math.PI / 180); // 화살 촉의 각도
        float radian = (float) Math.atan2(dy - sy, dx - sx);

        // draw line
        arrowPaint.setStrokeWidth(border_width * extraScale);
        // The shaft stops a third of arrow_radius short of the tip, which is inside the notch at
        // one half, so the thick stroke's end stays hidden under the head.
        canvas.drawLine(sx, sy, (float) (dx - (arrow_radius * extraScale / 3) * Math.cos(radian)), (float) (dy - (arrow_radius * extraScale / 3)
                * Math.sin(radian)), arrowPaint);

        //draw angle arrow.
        arrowPaint.setStrokeWidth(1);

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(dx, dy);
        path.lineTo((float) (dx - (arrow_radius * extraScale) * Math.cos(radian - arrowDegree / 2.0)), (float) (dy
                - (arrow_radius * extraScale) * Math.sin(radian - arrowDegree / 2.0)));
        path.lineTo((float) (dx
                - (arrow_radius * extraScale / 2)
                * Math.cos(radian)),
                (float) (dy - (arrow_radius * extraScale / 2) * Math.sin(radian)));
        path.lineTo((float) (dx - (arrow_radius * extraScale) * Math.cos(radian + arrowDegree / 2.0)), (float) (dy
                - (arrow_radius * extraScale)
                * Math.sin(radian + arrowDegree / 2.0)));
        path.close();
        canvas.drawPath(path, arrowPaint);
        // Restores the scaled width for the next stroke drawn with this paint.
        arrowPaint.setStrokeWidth(border_width * extraScale);
    }

    public int getRoundSize() {
        return roundSize;
    }

    /**
     * Shows one button row per entry in btnText beside popupSource, given in source coordinates,
     * then redraws.
     */
    public void showPopup(PointF popupSource, String[] btnText) {
        shouldShowPopup = true;
        this.popupLocationSourcePoint = popupSource;
        this.popupSelections = btnText;
        // Tablets get a wider but shorter row than phones; every value is converted from sp to
        // pixels.
        if (WildCardConstructor.IS_TABLET) {
            popupWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 50, getContext().getResources().getDisplayMetrics());
            popupRowHeightDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, getContext().getResources().getDisplayMetrics());
        } else {
            popupWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 35, getContext().getResources().getDisplayMetrics());
            popupRowHeightDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 35, getContext().getResources().getDisplayMetrics());
        }

        // Horizontal gap between the anchor and the button column.
        popupGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, getContext().getResources().getDisplayMetrics());
        this.invalidate();
    }

    public void hidePopup() {
        shouldShowPopup = false;
        this.invalidate();
    }

    boolean shouldShowPopup = false;

    public void drawPopupIfShould(Canvas canvas) {
        // Not drawn while a pin-move animation is running.
        if (shouldShowPopup && !animating) {
            PointF p = sourceToViewCoord(popupLocationSourcePoint);
            float x = p.x;
            float y = p.y;

            // The button column is centred popupGap plus half a popup width to the right of the
            // anchor.
            float centerX = x + popupGap + popupWidth / 2;
            // popupRowHeightDp*2/2 equals one row height, so the first button centre sits one row
            // above the anchor, lowered by one and a half button radii. Integer division drops the
            // half pixel when button_size is odd.
            float centerY = y - popupRowHeightDp * 2 / 2 + button_size + button_size / 2;

            // Each entry takes a row, but only the two labels matched below draw a button; any
            // other label leaves an empty row.
            for (String selection : popupSelections) {
                if ("취소".equals(selection)) {
                    canvas.drawCircle(centerX, centerY, button_size, whitePaint);
                    canvas.drawBitmap(bitmapCancel, centerX - button_image_size / 2, centerY - button_image_size / 2, null);

                } else if ("완료".equals(selection)) {
                    canvas.drawCircle(centerX, centerY, button_size, whitePaint);
                    canvas.drawBitmap(bitmapOk, centerX - button_image_size / 2, centerY - button_image_size / 2, null);
                }

                // Rows step downward by one row height, matching getPopupClickKey.
                centerY += popupRowHeightDp;
            }
        }
    }

    /**
     * 팝업이 화면에 보이고 있는지.
     */
    public boolean isPopupShow() {
        return shouldShowPopup;
    }

    /**
     * Maps a click in view coordinates to the label of the popup row that contains it, or returns
     * null if none does. It repeats drawPopupIfShould's layout and needs showPopup to have run
     * first, but it does not check whether the popup is showing.
     */
    public String getPopupClickKey(float clickX, float clickY) {
        PointF p = sourceToViewCoord(popupLocationSourcePoint);
        float x = p.x;
        float y = p.y;

        float left = x + popupGap;
        float centerY = y - popupRowHeightDp * 2 / 2 + button_size + button_size / 2;

        float maxX = left + popupWidth;
        for (int i = 0; i < popupSelections.length; i++) {
            String selection = popupSelections[i];

            // The horizontal band runs from one button radius left of the column's left edge to
            // one radius short of its right edge.
            if (left - button_size < clickX && clickX < maxX - button_size) {
                // Each row's band starts one radius above its button centre and spans one row
                // height, so neighbouring rows do not overlap and the first match is returned.
                if (centerY - button_size < clickY && clickY < centerY + popupRowHeightDp - button_size) {
                    return selection;
                }
            }
            centerY += popupRowHeightDp;
        }
        return null;
    }
}
