/*
 * Supplies a ViewPager from a plain list of views, where each page object is the view itself.
 * Callers insert or remove views and the adapter notifies the pager. Removals and bulk edits
 * detach and reattach the adapter around the change, so the pager rebuilds its pages from the new
 * list.
 */
package com.quarofen.stackpile.controller.page.element;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SPPagerAdapter extends PagerAdapter {

    private List<View> _views = new ArrayList<View>();

    @Override
    public int getItemPosition(Object object) {
        // Returning the list index lets the pager move a page whose index changed. POSITION_NONE
        // tells it to drop a view that is no longer in the list.
        int idx = _views.indexOf(object);

        if(idx == -1) {
            idx = POSITION_NONE;
        }

        return idx;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The list holds the views themselves, so the view is attached to the pager directly.
        View view = _views.get(position);

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Looks the view up by position in the current list, not by the object passed in.
        container.removeView(_views.get(position));
    }

    @Override
    public int getCount() {
        return _views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Works because instantiateItem returns the view itself as the page object.
        return view == o;
    }

    public int addView(View view) {
        return this.addView(view, _views.size());
    }

    public int addView(View view, int position) {

        // A position past the end appends instead. The method returns the requested position, not
        // the actual index: size 1 and position 2 append at index 1 but return 2.
        if(_views.size() >= position) {
            _views.add(position, view);
        }
        else {
            _views.add(view);
        }

        this.notifyDataSetChanged();
        return position;
    }

    public int removeView(ViewPager viewPager, View view) {
        // A view that is not in the list gives index -1, so nothing changes and -1 is returned.
        return this.removeView(viewPager, _views.indexOf(view));
    }

    public int removeView(ViewPager viewPager, int position) {
        int idx = position;

        if(position >= 0 && position < _views.size()) {
            // The adapter is detached while the list changes and then reattached, and the page
            // before the removed one is selected. Removing index 2 selects index 1.
            viewPager.setAdapter(null);
            _views.remove(position);
            viewPager.setAdapter(this);
            viewPager.setCurrentItem(idx - 1, false);
            this.notifyDataSetChanged();
        } else {
            idx = -1;
        }

        return idx;
    }

    /**
     * Keeps the views up to and including the current page and drops the rest. For example, four
     * views with current item 1 keep indices 0 and 1.
     */
    public void cleanUp(ViewPager viewPager) {
        int pos = viewPager.getCurrentItem();
        viewPager.setAdapter(null);
        List<View> copiedArray = new ArrayList<View>(_views);

        // Removing from the end first keeps the lower indices valid while the loop runs.
        for (int idx = _views.size() - 1; idx >= 0; idx--)
        {
            if (idx > pos)
                copiedArray.remove(idx);
        }

        _views = copiedArray;

        viewPager.setAdapter(this);
        viewPager.setCurrentItem(pos, false);
        this.notifyDataSetChanged();
    }

    /**
     * Keeps only the first and last views, so [A, B, C, D] becomes [A, D], and selects index 1,
     * which is the former last view.
     */
    public void moveLastViewToSecondPosition(ViewPager viewPager) {
        viewPager.setAdapter(null);
        List<View> copiedArray = new ArrayList<View>(_views);

        for (int idx = _views.size() - 1; idx >= 0; idx--)
        {
            // remove all but first view and last view
            if (idx != 0 && idx != _views.size() - 1)
                copiedArray.remove(idx);
        }

        _views = copiedArray;
        this.notifyDataSetChanged();

        viewPager.setAdapter(this);
        viewPager.setCurrentItem(1, false);
    }

    public View getView(int position) {
        return _views.get(position);
    }

    /**
     * Returns the live list, so changes made by the caller bypass notifyDataSetChanged.
     */
    public List<View> getViews() {
        return _views;
    }
}
