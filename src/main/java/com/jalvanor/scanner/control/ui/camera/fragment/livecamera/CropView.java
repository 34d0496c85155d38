/*
 * Paints either a one-shot translucent rectangle or the outline of four corner points.
 * invalidate(Rect) stores the rectangle and requests a full redraw. onDraw paints that rectangle
 * once and clears it, so the next draw falls back to the corner outline when corners are set. Both
 * paints are built lazily on first use and then reused.
 */
package com.jalvanor.scanner.control.ui.camera.fragment.livecamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.jalvanor.scanner.R;

import java.util.ArrayList;

import org.opencv.core.Point;

public class CropView extends View {
	private Rect dirtyRect;
	Paint defaultPaint;
	Paint strokePaint;
	/**
	 * Only read here; when non-null it must hold at least four points, or onDraw throws on get.
	 */
	ArrayList<Point> corners;

	public CropView(Context context) {
		super(context);
	}

	public CropView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public CropView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private void drawSegment(Canvas canvas, Point point1, Point point2) {
		canvas.drawLine((float) point1.x, (float) point1.y, (float) point2.x, (float) point2.y, getStrokePaint());
	}

	/**
	 * Alpha 70 of 255 is set after the colour, so it overrides the resource colour's own alpha;
	 * the default fill style paints the rectangle solid.
	 */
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
			// Cleared so the rectangle is drawn only on this frame.
			dirtyRect = null;
		} else if (corners != null) {
			// Connect each corner to the next one, closing the quad.
			for (int i = 0; i < 4; i++) {
				Point point1 = corners.get(i);
				// The modulo wraps the last corner back to the first: i = 3 pairs index 3 with
				// index 0.
				Point point2 = corners.get((i + 1) % 4);
				drawSegment(canvas, point1, point2);
			}
		}
	}
}
