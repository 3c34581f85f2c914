package com.quarofen.core.gallery;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter that keeps a list of views to show as pages.
 */
public class GalleryPagerAdapter extends PagerAdapter {

  private List<View> _views = new ArrayList<View>();


  //------------------------------------------------- LISTENERS --------------------------------------------------------------

  @Override
  public int getItemPosition(Object object) {
    // Returning the current index instead of POSITION_UNCHANGED lets ViewPager move pages whose
    // index changed. POSITION_NONE makes it drop pages no longer in the list on
    // notifyDataSetChanged.
    int index = _views.indexOf(object);

    if (index == -1) {
      index = POSITION_NONE;
    }

    return index;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    View v = _views.get(position);
    container.addView(v);

    return v;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView(_views.get(position));
  }

  @Override
  public int getCount() {
    return _views.size();
  }

  @Override
  public boolean isViewFromObject(View v, Object o) {
    // Each page object is the view itself, so a reference comparison is enough.
    return v == o;
  }


  //------------------------------------------------- PUBLIC METHODS --------------------------------------------------------------

  public int addView(View view) {
    return addView(view, _views.size());
  }

  public int addView(View view, int position) {
    // A position past the end appends instead of throwing, and the position it got is returned.
    // A negative position still throws IndexOutOfBoundsException.
    if (_views.size() >= position) {
      _views.add(position, view);
    } else {
      position = _views.size();
      _views.add(view);
    }

    notifyDataSetChanged();

    return position;
  }

  public int removeView(ViewPager pager, View view) {
    return removeView(pager, _views.indexOf(view));
  }

  public int removeView(ViewPager pager, int position) {
    if (position >= 0 && position < _views.size()) {
      // Resetting the adapter around the removal makes the pager rebuild every page from the
      // updated list.
      pager.setAdapter(null);
      _views.remove(position);
      pager.setAdapter(this);
      // Selects the page before the removed one. For position 0 this is -1, which ViewPager clamps
      // to the first page.
      pager.setCurrentItem(position-1, false);

      notifyDataSetChanged();
    } else {
      position = -1;
    }

    return position;
  }

  /**
   * Keeps the views up to and including the current page and drops the ones after it. For example,
   * with 5 views and current page 2, views 0 to 2 remain.
   */
  public void cleanUp(ViewPager pager) {
    int currentPosition = pager.getCurrentItem();

    pager.setAdapter(null);

    //Create a copy of the original array to avoid ConcurrentModificationException:
    List<View> copiedArray = new ArrayList<View>(_views);

    //Reverse iteration to avoid problems on removing:
    for (int idx = _views.size()-1; idx >=0; idx--) {
      if (idx <= currentPosition) {
        continue;
      }

      copiedArray.remove(idx);
    }

    _views = copiedArray;

    pager.setAdapter(this);
    pager.setCurrentItem(currentPosition, false);

    notifyDataSetChanged();
  }

  public void moveLastViewToSecondPosition(ViewPager pager) {
    pager.setAdapter(null);

    //Create a copy of the original array to avoid ConcurrentModificationException:
    List<View> copiedArray = new ArrayList<View>(_views);

    //Reverse iteration to avoid problems on removing:
    for (int idx = _views.size()-1; idx >=0; idx--) {
      if (idx == 0 || idx == _views.size()-1) {
        //Don't remove the views at positions 0 and size-1:
        continue;
      }

      copiedArray.remove(idx);
    }

    _views = copiedArray;

    notifyDataSetChanged();

    pager.setAdapter(this);
    pager.setCurrentItem(1, false);
  }

  public View getView(int position) {
    return _views.get(position);
  }

  public List<View> getViews() {
    // This is the live list, so callers that change it must call notifyDataSetChanged themselves.
    return _views;
  }

}
