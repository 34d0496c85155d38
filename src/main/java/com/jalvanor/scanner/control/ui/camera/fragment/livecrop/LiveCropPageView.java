/*
 * A custom Android view that draws a four-corner crop quadrilateral over a display bitmap centered
 * in the view, lets the user drag the corners, and shows a circular lens of the bitmap around the
 * corner being dragged. Corners are kept in view coordinates, which are bitmap coordinates plus
 * the centering offset; getPoints subtracts that offset again. setPoints stores the corner list
 * and saves a copy that restorePoints returns to. onDraw reads the corners by index, and
 * onTouchEvent picks a corner on press, moves it inside a boundary while dragging, and drops it on
 * release, telling the listener on grab and release.
 */
package com.jalvanor.scanner.control.ui.camera.fragment.livecrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.jalvanor.scanner.R;
import com.jalvanor.scanner.control.util.DebugLog;

import org.opencv.core.Point;

import java.util.ArrayList;

public class LiveCropPageView extends View {

    /**
     * Each paint is created lazily by its getter on first use; dotPaint's alpha is changed on
     * every getAlphaPaint call.
     */
    Paint defaultPaint;
    Paint strokePaint;
    Paint fillPaint;
    Paint dotPaint;

    Path cropPath = new Path();
    /**
     * Holds exactly four corners in view coordinates: index 0 top-left, 1 top-right, 2
     * bottom-right, 3 bottom-left. setPoints keeps the caller's list itself, so dragging changes
     * the caller's Point objects.
     */
    ArrayList<Point> cropPoints;
    ArrayList<Point> drawPoints;
    /**
     * Independent copy made in setPoints, so drags on cropPoints never alter it.
     */
    ArrayList<Point> originalPoints; // points to restore

    /**
     * Set to 8dp in pixels by the constructors; when it is 0, onDraw derives a radius from the
     * canvas size instead.
     */
    float handleRadius;

    /**
     * A reference to one of the cropPoints entries, not a copy, so writing its x and y moves that
     * corner directly; null while nothing is being dragged.
     */
    Point activePoint;

    CropTouchListener touchListener;

    /**
     * Built once, on the first onDraw, because the lens size depends on the canvas width.
     */
    int magnifierRadius;
    Bitmap magnifierBitmap;
    Paint magnifierPaint;
    Canvas magnifierCanvas;

    /**
     * Treated as centered in the view: every conversion uses offsets of (view size - bitmap size)
     * / 2 on each axis.
     */
    Bitmap displayBitmap;

    /**
     * Edges are inclusive, so a point lying exactly on top, bottom, left or right counts as
     * inside.
     */
    private class Boundary {
        public int top;
        public int bottom;
        public int left;
        public int right;

        Boundary(int top, int bottom, int left, int right) {
            this.top = top;
            this.bottom = bottom;
            this.left = left;
            this.right = right;
        }

        boolean contains(Point point) {
            return !(point.y < top
                    || point.y > bottom
                    || point.x < left
                    || point.x > right);
        }
    }
    Boundary customBoundary;

    /**
     * Without a custom boundary a fresh whole-view boundary is built from the current size on each
     * call.
     */
    private Boundary getBoundary() {
        return customBoundary == null ?
                new Boundary(0, getHeight(), 0, getWidth()) : customBoundary;
    }

    public LiveCropPageView(Context context) {
        super(context);

        initHandleRadius(context);

    }

    public LiveCropPageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initHandleRadius(context);
    }

    public LiveCropPageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);

        initHandleRadius(context);
    }

    private double distance(Point point1, Point point2) {
        double dA = point1.x - point2.x;
        double dB = point1.y - point2.y;
        return Math.sqrt(dA * dA + dB * dB);
    }

    /**
     * One shared paint whose alpha is overwritten on each call, so a returned paint must be used
     * before the next call with another alpha.
     */
    private Paint getAlphaPaint(int alpha) {
        if (dotPaint == null) {
            dotPaint = new Paint();
            dotPaint.setColor(ContextCompat.getColor(getContext(), R.color.cropview));
            dotPaint.setStrokeWidth(3);
            dotPaint.setAntiAlias(true);
        }

        dotPaint.setAlpha(alpha);

        return dotPaint;
    }

    /**
     * Converts 8dp to pixels, for example 16 px at density 2. A failure leaves 0, which makes
     * onDraw compute a fallback radius.
     */
    private void initHandleRadius(Context context) {
        try {
            handleRadius = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        } catch (Exception ex) {
            handleRadius = 0;
        }
    }

    /**
     * The lens radius is one eighth of the canvas width, e.g. 1080 gives 135 and a 270x270 bitmap.
     * An opaque grey disc is painted first; switching the paint to SRC_IN afterwards means later
     * bitmap draws with magnifierPaint only keep pixels where that disc is, which gives the round
     * lens shape.
     */
    private void initMagnifier(Canvas canvas) {
        magnifierRadius = canvas.getWidth() / 8;
        magnifierBitmap = Bitmap.createBitmap(
                magnifierRadius * 2, magnifierRadius * 2, Bitmap.Config.ARGB_8888);
        magnifierCanvas = new Canvas(magnifierBitmap);
        magnifierPaint = new Paint();
        magnifierPaint.setAntiAlias(true);

        // Clears to fully transparent so the area outside the disc stays empty under SRC_IN.
        magnifierCanvas.drawARGB(0, 0, 0, 0);
        magnifierPaint.setColor(0xFF424242);
        magnifierCanvas.drawCircle(
                magnifierRadius, magnifierRadius, magnifierRadius, magnifierPaint);

        magnifierPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    private static final int MAGNIFIER_PADDING = 4;

    private void drawMagnifier(Canvas canvas, float touchX, float touchY) {
        if (activePoint == null || displayBitmap == null) {
            return;
        }

        // Offsets that turn the view coordinates of activePoint into bitmap coordinates.
        int offsetX = (getWidth() - displayBitmap.getWidth()) / 2;
        int offsetY = (getHeight() - displayBitmap.getHeight()) / 2;

        int pointX = (int)(activePoint.x - offsetX);
        int pointY = (int)(activePoint.y - offsetY);

        // The source square is 2r on each side, centered on the corner in bitmap space, and it is
        // drawn into a 2r destination, so the lens copies pixels at 1:1 scale.
        int leftBound = pointX - magnifierRadius;
        int topBound = pointY - magnifierRadius;
        int rightBound = pointX + magnifierRadius;
        int bottomBound = pointY + magnifierRadius;
        Rect srcBound = new Rect(leftBound, topBound, rightBound, bottomBound);

        Rect magnifierBound = new Rect(0, 0, magnifierRadius * 2, magnifierRadius * 2);

        // When the source square runs past any bitmap edge, the lens is cleared and the grey disc
        // redrawn first, so the lens starts from a fresh disc.
        if (leftBound < 0 || topBound < 0
                || rightBound >= displayBitmap.getWidth()
                || bottomBound >= displayBitmap.getHeight()) {

            magnifierCanvas.drawARGB(0, 0, 0, 0);
            magnifierCanvas.drawCircle(
                    magnifierRadius, magnifierRadius, magnifierRadius, magnifierPaint);
        }

        magnifierCanvas.drawBitmap(displayBitmap, srcBound, magnifierBound, magnifierPaint);

        // draw magnifier on left or right
        Point displayCenter = new Point(touchX + magnifierRadius + MAGNIFIER_PADDING, touchY + magnifierRadius + MAGNIFIER_PADDING);

        // move the magnifier to the opposite side when the handle is underneath it
        if (isWithinDistance(activePoint, displayCenter, magnifierRadius * 3 / 2)) {
            // Mirrors the lens horizontally. With touchX 0, width 1080, r 135 and padding 4, it is
            // drawn at x = 1080 - 270 - 1 - 4 = 805, and its center becomes 1080 - 135 - 4 = 941.
            canvas.drawBitmap(magnifierBitmap, canvas.getWidth() - touchX - magnifierRadius * 2 - 1 - MAGNIFIER_PADDING, touchY + MAGNIFIER_PADDING, getDefautPaint());
            displayCenter = new Point(canvas.getWidth() - touchX - magnifierRadius - MAGNIFIER_PADDING, touchY + magnifierRadius + MAGNIFIER_PADDING);
        } else {
            canvas.drawBitmap(magnifierBitmap, touchX + MAGNIFIER_PADDING, touchY + MAGNIFIER_PADDING, getDefautPaint());
        }

        // An outline ring and a crosshair one third of the lens radius long (45 px for r = 135)
        // mark the lens center.
        drawHandle(canvas, displayCenter, magnifierRadius, false);

        int crossHandleRadius = magnifierRadius / 3;
        canvas.drawLine((float)displayCenter.x, (float)(displayCenter.y - crossHandleRadius),
                (float)displayCenter.x, (float)(displayCenter.y + crossHandleRadius), getStrokePaint());
        canvas.drawLine((float)(displayCenter.x - crossHandleRadius), (float)displayCenter.y,
                (float)(displayCenter.x + crossHandleRadius), (float)displayCenter.y, getStrokePaint());
    }

    private void drawHandleWithAlpha(Canvas canvas, Point point, float handleRadius_, int alpha) {
        canvas.drawCircle((float)point.x, (float)point.y, handleRadius_, getAlphaPaint(alpha));
    }

    private void drawHandle(Canvas canvas, Point point, float handleRadius_, boolean isFill) {
        canvas.drawCircle((float)point.x, (float)point.y, handleRadius_, isFill ? getDefautPaint() : getStrokePaint());
    }

    private void drawEdge(Canvas canvas, Point fromPoint, Point toPoint) {
        canvas.drawLine((float)fromPoint.x, (float)fromPoint.y, (float)toPoint.x, (float)toPoint.y, getStrokePaint());
    }

    private boolean isWithinDistance(Point point1, Point point2, float dist) {
        return distance(point1, point2) <= dist;
    }

    /**
     * Closes a path through the corners in the order top-left, top-right, bottom-right,
     * bottom-left and fills it with the translucent fill paint (alpha 70).
     */
    private void drawCropArea(Canvas canvas) {
        Point topLeft = getTopLeft();
        Point topRight = getTopRight();
        Point botRight = getBotRight();
        Point botLeft = getBotLeft();

        cropPath.reset();
        cropPath.moveTo((float)topLeft.x, (float)topLeft.y);
        cropPath.lineTo((float)topRight.x, (float)topRight.y);
        cropPath.lineTo((float)botRight.x, (float)botRight.y);
        cropPath.lineTo((float)botLeft.x, (float)botLeft.y);
        cropPath.lineTo((float)topLeft.x, (float)topLeft.y);

        canvas.drawPath(cropPath, getFillPaint());
    }

    private Point getBotLeft() {
        return cropPoints.get(3);
    }

    private Point getBotRight() {
        return cropPoints.get(2);
    }

    private Paint getDefautPaint() {
        if (defaultPaint == null) {
            defaultPaint = new Paint();
            defaultPaint.setColor(ContextCompat.getColor(getContext(), R.color.cropview));
            defaultPaint.setAntiAlias(true);
            defaultPaint.setStrokeWidth(3);
        }

        return defaultPaint;
    }

    private Paint getFillPaint() {
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.cropview));
            fillPaint.setAlpha(70);
            fillPaint.setStyle(Paint.Style.FILL);
        }

        return fillPaint;
    }

    private Paint getStrokePaint() {
        if (strokePaint == null) {
            strokePaint = new Paint();
            strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.cropview));
            strokePaint.setStrokeWidth(3);
            strokePaint.setAntiAlias(true);
            strokePaint.setStyle(Paint.Style.STROKE);
        }
        return strokePaint;
    }

    private Point getTopLeft() {
        return cropPoints.get(0);
    }

    private Point getTopRight() {
        return cropPoints.get(1);
    }

    /**
     * Places the corners on the bitmap's own corners shifted into view space. With a 1080x1920
     * view and a 1000x1500 bitmap the offset is (40, 210), giving (40,210), (1040,210),
     * (1040,1710), (40,1710). originalPoints is left unchanged. Nothing happens before a bitmap is
     * set.
     */
    public void resetPoints() {
        if (displayBitmap == null) {
            return;
        }

        int offsetX = (getWidth() - displayBitmap.getWidth()) / 2;
        int offsetY = (getHeight() - displayBitmap.getHeight()) / 2;

        this.cropPoints = new ArrayList<>();
        cropPoints.add(new Point(0, 0));
        cropPoints.add(new Point(displayBitmap.getWidth(), 0));
        cropPoints.add(new Point(displayBitmap.getWidth(), displayBitmap.getHeight()));
        cropPoints.add(new Point(0, displayBitmap.getHeight()));

        for (Point point : cropPoints) {
            point.x += offsetX;
            point.y += offsetY;
        }

        invalidate();
    }

    /**
     * Centers a width x height rectangle in the view and clamps it to the view. For a 1080x1920
     * view, 1000x1500 gives top 210, bottom 1710, left 40, right 1040; a width of 1200 gives left
     * -60 clamped to 0 and right 1200 clamped to 1080. It reads the current view size, so the
     * result depends on layout having happened.
     */
    public void setBoundary(int width, int height) {
        int topBound = (getHeight() - height) / 2;
        if (topBound < 0) {
            topBound = 0;
        }

        int botBound = topBound + height;
        if (botBound > getHeight()) {
            botBound = getHeight();
        }

        int leftBound = (getWidth() - width) / 2;
        if (leftBound < 0) {
            leftBound = 0;
        }

        int rightBound = leftBound + width;
        if (rightBound > getWidth()) {
            rightBound = getWidth();
        }

        customBoundary = new Boundary(topBound, botBound, leftBound, rightBound);
    }

    /**
     * Goes through setPoints, so the saved restore copy is replaced as well, then repaints.
     */
    public void updatePoints(ArrayList<Point> newPoints) {
        setPoints(newPoints);

        invalidate();
    }

    /**
     * Builds new Point objects from the saved copy, so later drags cannot change the saved set.
     */
    public void restorePoints() {
        if (originalPoints == null) {
            return;
        }

        this.cropPoints = new ArrayList<>();
        for (Point point : originalPoints) {
            cropPoints.add(new Point(point.x, point.y));
        }

        invalidate();
    }

    /**
     * Reverses the centering offset to give bitmap coordinates, e.g. (40,210) becomes (0,0) in the
     * example above. Needs displayBitmap and cropPoints to be set.
     */
    public ArrayList<Point> getPoints() {
        ArrayList<Point> actualPoints = new ArrayList<>();
        int offsetX = (getWidth() - displayBitmap.getWidth()) / 2;
        int offsetY = (getHeight() - displayBitmap.getHeight()) / 2;

        for (Point point : cropPoints) {
            actualPoints.add(new Point(point.x - offsetX, point.y - offsetY));
        }

        return actualPoints;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The lens is set up before the empty-points check, so it is ready even while no corners
        // exist.
        if (magnifierBitmap == null) {
            initMagnifier(canvas);
        }

        if (drawPoints == null) {
            drawPoints = new ArrayList<>();
        }

        if (cropPoints == null || cropPoints.isEmpty()) {
            return;
        }

        drawCropArea(canvas);

        // Fallback radius of sqrt(width * height / 1400) using integer division: 1080x1920 gives
        // 2073600 / 1400 = 1481, and a radius of about 38.5.
        if (handleRadius <= 0) {
           handleRadius = (canvas.getWidth() * canvas.getHeight()) / 1400;
            handleRadius = (float) Math.sqrt(handleRadius);
        }

        Point topLeft = getTopLeft();
        Point topRight = getTopRight();
        Point botRight = getBotRight();
        Point botLeft = getBotLeft();

        drawEdge(canvas, topLeft, topRight);
        drawEdge(canvas, topLeft, botLeft);
        drawEdge(canvas, topRight, botRight);
        drawEdge(canvas, botLeft, botRight);

        // Each corner gets a translucent filled disc here and then an opaque stroked ring drawn
        // over it.
        drawHandleWithAlpha(canvas, topLeft, handleRadius, 70);
        drawHandleWithAlpha(canvas, topRight, handleRadius, 70);
        drawHandleWithAlpha(canvas, botLeft, handleRadius, 70);
        drawHandleWithAlpha(canvas, botRight, handleRadius, 70);

        drawHandle(canvas, topLeft, handleRadius, false);
        drawHandle(canvas, topRight, handleRadius, false);
        drawHandle(canvas, botLeft, handleRadius, false);
        drawHandle(canvas, botRight, handleRadius, false);

        // Passing touch position (0, 0) puts the lens at the top-left, or mirrored to the
        // top-right when the dragged corner lies under it.
        drawMagnifier(canvas, 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        // Touch coordinates are truncated to whole pixels before any hit test or clamping.
        Point touchPoint = new Point((int)event.getX(), (int)event.getY());
        DebugLog.log("Touch: [" + touchPoint.x + ", " + touchPoint.y + "]");

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (cropPoints == null || cropPoints.isEmpty()) {
                    return true;
                }

                // The hit area is five handle radii, e.g. 80 px for a 16 px radius. When several
                // corners are in range, the first in the order top-left, top-right, bottom-left,
                // bottom-right wins.
                boolean isActive = false;
                if (isWithinDistance(touchPoint, getTopLeft(), handleRadius * 5)) {
                    activePoint = getTopLeft();
                    isActive = true;
                } else if (isWithinDistance(touchPoint, getTopRight(), handleRadius * 5)) {
                    activePoint = getTopRight();
                    isActive = true;
                } else if (isWithinDistance(touchPoint, getBotLeft(), handleRadius * 5)) {
                    activePoint = getBotLeft();
                    isActive = true;
                } else if (isWithinDistance(touchPoint, getBotRight(), handleRadius * 5)) {
                    activePoint = getBotRight();
                    isActive = true;
                }

                // The listener is told only when a corner was actually hit.
                if (isActive && touchListener != null) {
                    touchListener.onHandleGrabbed();
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (activePoint == null) {
                    return true;
                }

                // Inside the boundary both coordinates follow the touch, and y is set below.
                // Touches past two edges at once snap the corner to that boundary corner, e.g.
                // (10,100) with left 40 and top 210 gives (40,210). Touches past only the top or
                // bottom clamp y there and keep x.
                Boundary boundary = getBoundary();
                if (boundary.contains(touchPoint)) {
                    activePoint.x = touchPoint.x;
                } else {
                    if (touchPoint.x < boundary.left && touchPoint.y < boundary.top) {
                        activePoint.x = boundary.left;
                        activePoint.y = boundary.top;
                        break;
                    }
                    if (touchPoint.x > boundary.right && touchPoint.y < boundary.top) {
                        activePoint.x = boundary.right;
                        activePoint.y = boundary.top;
                        break;
                    }

                    if (touchPoint.x > boundary.right && touchPoint.y > boundary.bottom) {
                        activePoint.x = boundary.right;
                        activePoint.y = boundary.bottom;
                        break;
                    }

                    if (touchPoint.x < boundary.left && touchPoint.y > boundary.bottom) {
                        activePoint.x = boundary.left;
                        activePoint.y = boundary.bottom;
                        break;
                    }

                    // Past only the left or right edge, x is clamped and control falls through to
                    // copy y from the touch. The diagonal cases above make sure y is in range
                    // here, e.g. (10,300) becomes (40,300).
                    if (touchPoint.x < boundary.left) {
                        activePoint.x = boundary.left;
                    } else if (touchPoint.y < boundary.top) {
                        activePoint.x = touchPoint.x;
                        activePoint.y = boundary.top;
                        break;
                    } else if (touchPoint.x > boundary.right) {
                        activePoint.x = boundary.right;
                    } else if (touchPoint.y > boundary.bottom) {
                        activePoint.x = touchPoint.x;
                        activePoint.y = boundary.bottom;
                        break;
                    } else {
                        break;
                    }
                }

                // Shared y update for in-bounds touches and left/right clamping.
                activePoint.y = touchPoint.y;
                break;

            // Releasing, or a cancelled gesture, ends the drag so later moves change nothing until
            // a new grab.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (touchListener != null) {
                    touchListener.onHandleReleased();
                }

                activePoint = null;
                break;

            default:
                return true;
        }

        // Reached after move, up and cancel; press returns earlier without a repaint.
        invalidate();
        return true;
    }

    /**
     * Neither resets the corners nor repaints; resetPoints or setPoints must follow for the
     * corners to match the new bitmap.
     */
    public void setDisplayBitmap(Bitmap displayBitmap) {
        this.displayBitmap = displayBitmap;
    }

    public void setPageFragment(CropTouchListener fragment) {
        this.touchListener = fragment;
    }

    /**
     * Keeps the given list by reference, then stores a copy of its values for restorePoints. The
     * list must hold four points, since drawing and hit tests read indexes 0 to 3.
     */
    public void setPoints(ArrayList<Point> cropPoints) {
        this.cropPoints = cropPoints;

        this.originalPoints = new ArrayList<>();
        for (Point point : this.cropPoints) {
            originalPoints.add(new Point(point.x, point.y));
        }
    }
}
