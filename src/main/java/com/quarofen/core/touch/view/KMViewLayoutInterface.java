/*
 * Declares the parent and weak controller accessors that a controller-backed layout exposes.
 */
package com.quarofen.core.touch.view;

import android.view.ViewParent;

public interface KMViewLayoutInterface {
	public ViewParent getParent();
	public KMViewController getViewController();
	public void setViewController(KMViewController viewController);
}
