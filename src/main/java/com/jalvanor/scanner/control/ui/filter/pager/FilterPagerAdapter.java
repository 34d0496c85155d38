/*
 * Feeds the pager one FilterPageFragment per PreviewPage and keeps a map from position to each
 * fragment currently instantiated, so the screen can reach a page's live fragment. Since
 * getItemPosition always answers POSITION_NONE, each notifyDataSetChanged rebuilds all fragments
 * from the current list.
 */
package com.jalvanor.scanner.control.ui.filter.pager;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.jalvanor.scanner.control.ui.camera.PreviewPage;
import com.jalvanor.scanner.control.ui.filter.FilterFragment;

import java.util.ArrayList;

/**
 * A FilterPageFragment per page; the fragments that the pager holds can be looked up by position.
 */
public class FilterPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Holds only positions that the pager has instantiated and not yet destroyed.
     */
    private final SparseArray<FilterPageFragment> registered = new SparseArray<>();
    private ArrayList<PreviewPage> pages;

    public FilterPagerAdapter(FragmentManager manager, FilterFragment filterFragment, Activity activity, ArrayList<PreviewPage> pages) {
        super(manager);
        this.pages = pages;
    }

    public void setPages(ArrayList<PreviewPage> pages) {
        // Keeps the list itself, not a copy; the notify call makes the pager drop and recreate its
        // fragments.
        this.pages = pages;
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        FilterPageFragment fragment = new FilterPageFragment();
        // The page is attached before the view is created so onCreateView can load it.
        fragment.page = pages.get(position);
        return fragment;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    /** Pages move and go on reorder and delete, so every fragment is made again. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FilterPageFragment fragment = (FilterPageFragment) super.instantiateItem(container, position);
        registered.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registered.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        // Null for any position that is not currently instantiated.
        return registered.get(position);
    }
}
