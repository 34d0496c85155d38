/*
 * Draws a set of Graphic objects over the camera view. setCameraInfo records the camera frame
 * size, and onDraw turns it into canvas-per-camera-pixel scales before drawing every graphic. add
 * and setCameraInfo change shared state under the lock that onDraw also holds, then post an
 * invalidate, so they can be called off the UI thread.
 */
package com.jalvanor.scanner.control.ui.camera.camerasource;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
	private final Object lock = new Object();
	private int cameraWidth;
	private int cameraHeight;
	private float widthScale = 1f;
	private float heightScale = 1f;
	private int cameraFacing = 0;
	/**
	 * A HashSet ignores a graphic that is already present and draws graphics in no fixed order.
	 */
	private Set<T> graphics = new HashSet<>();

	public static abstract class Graphic {
		public abstract void draw(Canvas canvas);
	}

	public GraphicOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		synchronized (lock) {
			// A zero size keeps the previous scales, initially 1, and avoids division by zero.
			if ((cameraWidth != 0) && (cameraHeight != 0)) {
				widthScale = (float) canvas.getWidth() / (float) cameraWidth;
				heightScale = (float) canvas.getHeight() / (float) cameraHeight;
			}

			for (T graphic : graphics) {
				graphic.draw(canvas);
			}
		}
	}


	public void add(T graphic) {
		synchronized (lock) {
			graphics.add(graphic);
		}
		// postInvalidate is called outside the lock and schedules the redraw from any thread.
		postInvalidate();
	}

	public void setCameraInfo(int cameraWidth, int cameraHeight, int cameraFacing) {
		synchronized (lock) {
			this.cameraWidth = cameraWidth;
			this.cameraHeight = cameraHeight;
			this.cameraFacing = cameraFacing;
		}
		postInvalidate();
	}



}
