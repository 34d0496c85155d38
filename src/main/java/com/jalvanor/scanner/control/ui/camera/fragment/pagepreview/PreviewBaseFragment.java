/*
 * Defines an abstract camera fragment that previews scanned pages in a pager, and the adapter that
 * feeds it. The adapter builds one PreviewPageFragment per CameraPage on request and hands it the
 * owning fragment, so each page can call back into it. Subclasses supply page storage, editing,
 * undo, saving and the loading state.
 */
package com.jalvanor.scanner.control.ui.camera.fragment.pagepreview;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.jalvanor.scanner.R;
import com.jalvanor.scanner.control.util.DebugLog;
import com.jalvanor.scanner.control.ui.camera.CameraPage;
import com.jalvanor.scanner.control.ui.camera.fragment.CameraBaseFragment;

import java.util.ArrayList;

import org.opencv.core.Point;

public abstract class PreviewBaseFragment extends CameraBaseFragment {

	
	public static class PreviewPagerAdapter extends FragmentPagerBase {
		ArrayList<CameraPage> pages = new ArrayList<CameraPage>();
		Activity activity;
		PreviewBaseFragment previewFragment;
		/**
		 * Holds only the most recently built page fragment, since each getItem call overwrites it.
		 */
		PreviewPageFragment page;

		public PreviewPagerAdapter(FragmentManager fm, PreviewBaseFragment previewFragment, Activity activity, ArrayList<CameraPage> pages) {
			super(fm);
			this.activity = activity;
			// Replaces the initial empty list with the caller's list; if that is null, getCount
			// reports zero pages.
			this.pages = pages;
			this.previewFragment = previewFragment;
		}

		@Override
		public int getCount() {
			return pages == null ? 0 : pages.size();
		}

		@Override
		public Fragment getItem(int position) {
			DebugLog.log("getItem: " + position);
			// Position must be below getCount, or the list lookup throws.
			page = PreviewPageFragment.newInstance(activity, previewFragment, pages.get(position));
			return page;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// For position 0 of three pages, the page_num string gets the arguments "1" and "3".
			return activity.getString(R.string.page_num, String.valueOf(position +1), String.valueOf(getCount()));
		}
	}


	protected LivePreviewViewPager viewPager;
	protected PreviewPagerAdapter adapter;

	/**
	 * Showing and hiding need no work at this level.
	 */
	@Override
	public void onShow() {

	}

	@Override
	public void onHide() {

	}

	protected abstract void refreshPages();

	protected abstract void save();

	public abstract void finishEdit();

	protected abstract ArrayList<Point> getPages();

	protected abstract void undo();

	protected abstract void resetEdits();

	protected abstract void confirmEdit();

	protected abstract EDIT_MODE getEditMode();

	protected abstract void setPages(ArrayList<Point> pagesMats);
	protected abstract void setCurrentPage(int currentPage);

	/**
	 * The edit operations that getEditMode can report.
	 */
	public enum EDIT_MODE {
		FLIP_HORIZONTAL,
		FLIP_VERTICAL,
		ROTATE
	}
	
	protected abstract void setLoading(boolean b);

}
