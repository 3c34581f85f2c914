/*
 * Serves a list of views as ViewPager pages, held in a Stack that is used as an indexed list. Each
 * add or remove calls notifyDataSetChanged, and because getItemPosition returns POSITION_NONE, the
 * pager then destroys and re-instantiates every page. _viewCount mirrors the list size, and
 * getCount reports it. No page state is saved or restored.
 */
package com.quarofen.core.touch.view;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.Stack;

public class KMViewPageAdapter extends PagerAdapter {
	private Stack<View> _views = new Stack<View>();
	
	private int _viewCount;
	
	/**
	 * Appends at the end and returns the new page index, the old count.
	 */
	public int addView(View view) {
		_views.push(view);
		_viewCount++;
		this.notifyDataSetChanged();
		return _viewCount-1;
	}
	
	public int removeAllViews() {
		_views.clear();
		_viewCount = 0;
		this.notifyDataSetChanged();
		return 0;
	}
	
	/**
	 * Inserts at index 0, shifting every existing page index up by one.
	 */
	public int addViewAtBegin(View view) {
		_views.add(0, view);
		_viewCount++;
		this.notifyDataSetChanged();
		return 0;
	}
	
	/**
	 * Keeps the last equal match and removes one instance. An unknown view leaves the count alone
	 * but still notifies. Returns the last page index: with 3 pages, removing one returns 1, and
	 * an emptied adapter returns -1.
	 */
	public int removeView(View view) {
		View foundView = null;
		for(View inView : _views)
		{
			if(inView.equals(view))
			{
				foundView = inView;
			}
		}
		
		if(foundView != null)
		{
			_views.remove(foundView);		
			_viewCount--;
		}
		this.notifyDataSetChanged();
		return _viewCount-1;
	}
	
	public KMViewPageAdapter() {
		
	}

	@Override
	public int getCount() {
		return _viewCount;
	}
	
	@Override
	public int getItemPosition(Object object){
	    return PagerAdapter.POSITION_NONE;
	}

	/**
	 * The view is added at child index 0 of the pager, which positions its pages itself.
	 */
	@Override
	public Object instantiateItem(View collection, int position) {
		((ViewPager) collection).addView(_views.get(position), 0);

		return _views.get(position);
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}
	
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	    ((ViewPager)container).removeView((View)object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Each page object is the view itself.
		return view == ((View) object);
	}

	@Override
	public void finishUpdate(View container) {
		super.finishUpdate(container);
	}
	
	@Override
	public void finishUpdate(ViewGroup container) {
	    super.finishUpdate(container);
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}
}
