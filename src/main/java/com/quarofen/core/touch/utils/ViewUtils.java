package com.quarofen.core.touch.utils;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {
	
	/**
	 * Disables all children of a ViewGroup.
	 * @param viewGroup The view group whose children are disabled.
	 * @param childrensChildren Whether nested children are disabled as well.
	 */
	public static void disableChildren(ViewGroup viewGroup, boolean childrensChildren) {
		int idx;
        // The group itself stays enabled. Nested groups are disabled only when childrensChildren
        // is true.
        for (idx = 0; idx < viewGroup.getChildCount(); idx++) {
            View child = viewGroup.getChildAt(idx);
            child.setEnabled(false);
            
            if (childrensChildren) {
                if (child instanceof ViewGroup) {        
                	// Recursively disable children.
                    ViewUtils.disableChildren((ViewGroup) child, true);
                }
            }
        }
	}
	
	/**
	 * Modifies the visibility to show for each child in the group.
	 * @param viewGroup Children of this will be modified.
	 */
	public static void showChildren(ViewGroup viewGroup) {
		int i;
		 for (i = 0; i<viewGroup.getChildCount(); i++) {
			 View child = viewGroup.getChildAt(i);
			 // Only direct children are shown. viewGroup must not be null.
			 child.setVisibility(View.VISIBLE);
		 }
	}
	
	public static void hideChildren(ViewGroup viewGroup) {
        // A null group is ignored. GONE also frees the space the children took in the layout.
        if (viewGroup != null) {
            int i;
            for (i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                child.setVisibility(View.GONE);
            }   
        }
	}
	
	public static void sendChildToBack(View child) {
		ViewGroup vg = (ViewGroup) child.getParent();
		if (vg != null) {
			int i = 0;
			for (int count = vg.getChildCount(); count > 0; count--) {
				View v = vg.getChildAt(i);
				if (!v.equals(child)) {
					vg.bringChildToFront(v);
				} else {
					i++;
				}
			}
		}
	}

}
