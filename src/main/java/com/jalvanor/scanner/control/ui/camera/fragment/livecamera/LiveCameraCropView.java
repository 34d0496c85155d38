/*
 * Paints either a one-shot translucent rectangle or a four-corner quad, filled translucently and
 * outlined. invalidate(Rect) stores the rectangle and requests a full redraw. onDraw paints that
 * rectangle once and clears it, and otherwise draws the quad from corners. The corners list is
 * read in clockwise order: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left. The fill path
 * and the outline loop therefore trace the same shape. Paints are built lazily and reused.
 */
package com.jalvanor.scanner.control.ui.camera.fragment.livecamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.jalvanor.scanner.R;

import java.util.ArrayList;

import org.opencv.core.Point;

public class LiveCameraCropView extends View {
	/**
	 * One Path is reused across draws, so onDraw allocates none.
	 */
	Path outlinePath = new Path();
	Paint defaultPaint;
	Paint strokePaint;
	Paint fillPaint;
	private Rect dirtyRect;
	/**
	 * When non-null it must hold at least four points in the clockwise order the corner getters
	 * assume.
	 */
	ArrayList<Point> corners;

	public LiveCameraCropView(Context context) {
		super(context);
	}

	public LiveCameraCropView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public LiveCameraCropView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Traces top-left, top-right, bottom-right, bottom-left and back, which keeps the edges from
	 * crossing when the corners are in order.
	 */
	private void drawQuad(Canvas canvas) {
		Point topLeft = getTopLeft();
		Point topRight = getTopRight();
		Point botLeft = getBotLeft();
		Point botRight = getBotRight();

		// Without the reset, each frame would add another contour to the path.
		outlinePath.reset();
		outlinePath.moveTo((float) topLeft.x, (float) topLeft.y);
		outlinePath.lineTo((float) topRight.x, (float) topRight.y);
		outlinePath.lineTo((float) botRight.x, (float) botRight.y);
		outlinePath.lineTo((float) botLeft.x, (float) botLeft.y);
		outlinePath.lineTo((float) topLeft.x, (float) topLeft.y);
		canvas.drawPath(outlinePath, getFillPaint());
	}

	private void drawSegment(Canvas canvas, Point point1, Point point2) {
		canvas.drawLine((float) point1.x, (float) point1.y, (float) point2.x, (float) point2.y, getStrokePaint());
	}

	private Point getTopLeft() {
		return corners.get(0);
	}

	private Point getTopRight() {
		return corners.get(1);
	}

	/**
	 * Index 3, not 2: the list runs clockwise, so bottom-left comes last.
	 */
	private Point getBotLeft() {
		return corners.get(3);
	}

	private Point getBotRight() {
		return corners.get(2);
	}

	private Paint getDefautPaint() {
		if (defaultPaint == null) {
			defaultPaint = new Paint();
			defaultPaint.setColor(ContextCompat.getColor(getContext(), R.color.liveCameraCropView));
			defaultPaint.setAlpha(70);
			defaultPaint.setAntiAlias(true);
			defaultPaint.setStrokeWidth(5);
		}
		return defaultPaint;
	}

	private Paint getFillPaint() {
		if (fillPaint == null) {
			fillPaint = new Paint();
			fillPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorCropFill));
			// Alpha 70 overrides the fill colour's alpha so the preview shows through; no
			// antialiasing is set.
			fillPaint.setAlpha(70);
			fillPaint.setStyle(Paint.Style.FILL);
		}
		return fillPaint;
	}

	private Paint getStrokePaint() {
		if (strokePaint == null) {
			strokePaint = new Paint();
			strokePaint.setColor(ContextCompat.getColor(getContext(), R.color.liveCameraCropView));
			strokePaint.setStrokeWidth(5);
			strokePaint.setAntiAlias(true);
			strokePaint.setStyle(Paint.Style.STROKE);
		}
		return strokePaint;
	}

	@Override
	public void invalidate(Rect dirty) {
		// Keeps the rectangle for onDraw, then invalidates the whole view rather than only that
		// region.
		this.dirtyRect = dirty;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.d("Lumo", "invalidate croppoint size = " + getWidth() + ", " + getHeight());
		if (dirtyRect != null) {
			canvas.drawRect(dirtyRect.left, dirtyRect.top, dirtyRect.right, dirtyRect.bottom,
					getDefautPaint());
			// Cleared so the rectangle is drawn only on this frame and later draws show the quad.
			dirtyRect = null;
		} else if (corners != null) {
			// The fill is drawn first so the outline stays on top of it.
			drawQuad(canvas);
			// Connect each corner to the next one, closing the quad.
			for (int i = 0; i < 4; i++) {
				Point point1 = corners.get(i);
				// The modulo wraps the last corner back to the first: i = 3 pairs bottom-left with
				// top-left.
				Point point2 = corners.get((i + 1) % 4);
				drawSegment(canvas, point1, point2);
			}
		}
	}
}
