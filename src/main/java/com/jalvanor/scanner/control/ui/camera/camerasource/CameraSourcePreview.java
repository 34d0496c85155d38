/*
 * Hosts one SurfaceView for the camera preview and starts the camera source only once a start has
 * been requested and the surface exists. start() stores the source, sets the request flag and asks
 * for a layout. onLayout sizes and centres the child, then calls startIfReady, and surfaceCreated
 * calls it too, so whichever of the two comes last performs the start. startIfReady clears the
 * request flag so later layouts do not start the camera again. The child offsets and the
 * view-to-preview scale factors are exposed through getters.
 */
package com.jalvanor.scanner.control.ui.camera.camerasource;

import android.Manifest;
import android.content.Context;
import android.content.res.Configuration;
import android.support.annotation.RequiresPermission;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.jalvanor.scanner.control.util.DebugLog;

import java.io.IOException;

public class CameraSourcePreview extends ViewGroup {
	private static final String TAG = "CameraSourcePreview";

	private CameraSource cameraSource;
	/**
	 * View size divided by preview size, computed in startIfReady when the camera starts; they
	 * stay 0 until then.
	 */
	private double widthScaleFactor, heightScaleFactor;
	/**
	 * Child size divided by the orientation-adjusted preview size, recomputed on every layout that
	 * has a camera source.
	 */
	private double layoutWidthScale, layoutHeightScale;
	
	private Context context;
	private SurfaceView surfaceView;
	private boolean startRequested;
	private boolean surfaceAvailable;
	/**
	 * How far the child is shifted left or up to centre it; only the axis that overflows the view
	 * gets a nonzero value.
	 */
	int childXOffset = 0;
	int childYOffset = 0;

	public CameraSourcePreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		startRequested = false;
		surfaceAvailable = false;

		surfaceView = new SurfaceView(context);
		surfaceView.getHolder().addCallback(new SurfaceHolderCallback());
		addView(surfaceView);
	}

	private class SurfaceHolderCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			DebugLog.log("surfaceCreated");
			// Must be set before startIfReady, which checks it.
			surfaceAvailable = true;
			try {
				DebugLog.log("startIfReady surfaceCreated");
				// Performs a start that start() requested before the surface existed.
				startIfReady();
			} catch (SecurityException se) {
				Log.e(TAG,"Do not have permission to start the camera", se);
			} catch (IOException e) {
				Log.e(TAG, "Could not start camera source.", e);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Cleared so a later layout cannot start the camera on a destroyed surface.
			surfaceAvailable = false;
		}
	}

	/**
	 * Keeps the source and requests a start, which the next layout performs once the surface
	 * exists.
	 */
	public void start(CameraSource cameraSource) {
		this.cameraSource = cameraSource;
		startRequested = true;
		requestLayout();
	}

	@RequiresPermission(Manifest.permission.CAMERA)
	private void startIfReady() throws IOException {
		DebugLog.log("startIfReady: mStartRequested " + startRequested + ", mSurfaceAvailable " + surfaceAvailable);
		if (startRequested && surfaceAvailable) {
			cameraSource.start(surfaceView.getHolder());
			Size size = cameraSource.getPreviewSize();
			// min and max make the result independent of which preview side is longer; in portrait
			// the view width pairs with the short side. Example: a 1280x720 preview in a 1080x1920
			// portrait view gives 1080/720 = 1.5 and 1920/1280 = 1.5.
			int min = Math.min(size.getWidth(),size.getHeight());
			int max = Math.max(size.getWidth(), size.getHeight());
			if (isPortraitMode()) {
				widthScaleFactor = (double) getWidth() / (double) min;
				heightScaleFactor = (double) getHeight() / (double) max;
			} else {
				widthScaleFactor = (double) getWidth() / (double) max;
				heightScaleFactor = (double) getHeight() / (double) min;
			}
			DebugLog.log("startIfReady: mWidthScaleFactor " + widthScaleFactor);
			DebugLog.log("startIfReady: mHeightScaleFactor " + heightScaleFactor);

			// Cleared so the layouts that follow do not start the camera again.
			startRequested = false;
		}
	}

	/**
	 * Square or undefined orientations are treated as landscape.
	 */
	private boolean isPortraitMode() {
		int orientation = context.getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return false;
		}
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			return true;
		}

		Log.d(TAG, "isPortraitMode returning false by default");
		return false;
	}
	public CameraSource getCameraSource() {
		return cameraSource;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (this.cameraSource != null) {
			// These defaults apply while the source has no preview size yet.
			int width = 1280, height = 1024;
			Size size = this.cameraSource.getPreviewSize();
			if (size != null) {
				width = size.getWidth();
				height = size.getHeight();
			}

			// Swap width and height when not in portrait mode.
			if(!isPortraitMode()) {
				int tmp = width;
				width = height;
				height = tmp;
			}

			// After the swap, height is the preview side lying along the view's horizontal axis
			// and width the side along its vertical axis.
			final int layoutWidth = right - left;
			final int layoutHeight = bottom - top;

			// Computes height and width for potentially doing fit width.
			childXOffset = 0;
			childYOffset = 0;
			int childWidth = layoutWidth;
			int childHeight = layoutHeight;

			// The larger ratio wins, so the child covers the whole view and the overflow is
			// cropped. Example: a 1080x2000 portrait view with a 1280x720 preview gives 1080/720 =
			// 1.5 and 2000/1280 = 1.5625. The else branch then makes childWidth 720*1.5625 = 1125
			// and childXOffset (1125-1080)/2 = 22.
			float widthRatio = (float) layoutWidth / (float) height;
			float heightRatio = (float) layoutHeight / (float) width;
			DebugLog.log("onLayout view size: " + layoutWidth + " - " + layoutHeight);
			DebugLog.log("onLayout preview size: " + height + " - " + width);
			DebugLog.log("onLayout widthRatio: " + widthRatio);
			DebugLog.log("onLayout heightRatio: " + heightRatio);

			// If the width ratio is larger, fit width. Otherwise do fit height.
			if (widthRatio > heightRatio) {
				childHeight = (int) ((float) width * widthRatio);
				childYOffset = (childHeight - layoutHeight) / 2;
			} else {
				childWidth = (int) ((float) height * heightRatio);
				childXOffset = (childWidth - layoutWidth) / 2;
			}

			layoutWidthScale = (double) childWidth / (double) height;
			layoutHeightScale = (double) childHeight / (double) width;
			DebugLog.log("onLayout child size: " + childWidth + " - " + childHeight);
			DebugLog.log("onLayout childXOffset: " + childXOffset);
			DebugLog.log("onLayout childYOffset: " + childYOffset);

			// Center current child view.
			for (int i = 0; i < getChildCount(); ++i) {
				// Negative left/top places half the overflow outside each edge of this view.
				getChildAt(i).layout(
						-1 * childXOffset, -1 * childYOffset, childWidth - childXOffset, childHeight - childYOffset);
				DebugLog.log("onLayout child: " + i + " size = " + getChildAt(i).getWidth() + ", " + getChildAt(i).getHeight());
			}

			try {
				DebugLog.log("startIfReady onLayout");
				// Runs after the child is laid out, since startIfReady reads this view's size.
				startIfReady();
			} catch (SecurityException se) {
				Log.e(TAG,"Do not have permission to start the camera", se);
			} catch (IOException e) {
				Log.e(TAG, "Could not start camera source.", e);
			}

		}

	}

	public int getChildXOffset() {
		return childXOffset;
	}

	public int getChildYOffset() {
		return childYOffset;
	}

	/**
	 * Holds 0 until startIfReady has started the camera.
	 */
	public double getSaleXFactor() {
		return this.widthScaleFactor;
	}
	public double getScaleYFactor() {
		return this.heightScaleFactor;
	}

}
