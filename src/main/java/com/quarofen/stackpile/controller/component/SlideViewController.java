/*
 * Stores per-slide values for a web view controller that SlideInViewController stacks; its bottom
 * visibility decides how much of a hidden slide stays on screen and how far slides are offset when
 * the stack is re-laid out.
 */
package com.quarofen.stackpile.controller.component;

import com.quarofen.web.webview.WCWebViewController;

/**
 * Slide window controller.
 */
public class SlideViewController extends WCWebViewController {

    /**
     * Minimum visibility from the bottom
     */
    private float _bottomVisibility;

    /**
     * Space on top.
     */
    private float _topVisibility;

    /**
     * Root URL.
     */
    private String _rootLocation;

    /**
     * Creates an instance of SlideViewController.
     */
    public SlideViewController() {
        super(false);
    }

    /**
     * Used directly against view heights: with a container height of 1000 and a value of 80,
     * hide() sets the top to 920, and re-layout adds 80 to the next slide's margin.
     */
    public float getBottomVisibility() {
        return _bottomVisibility;
    }

    public void setBottomVisibility(float bottomVisibility) {
        _bottomVisibility = bottomVisibility;
    }

    public float getTopVisibility() {
        return _topVisibility;
    }

    public void setTopVisibility(float topVisibility) {
        _topVisibility = topVisibility;
    }

    public String getRootLocation() {
        return _rootLocation;
    }

    public void setRootLocation(String rootLocation) {
        _rootLocation = rootLocation;
    }

}
